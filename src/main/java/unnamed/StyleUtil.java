package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/** Reads alignment, colour names and inline CSS for the layout elements. */
public final class StyleUtil {

	/** Colour names to Integer RGB values; only names are looked up, never #rrggbb. */
	public static final Hashtable colorNames = new Hashtable();

	static {
		String[] names = { "black", "silver", "gray", "grey", "white", "maroon", "red", "purple",
				"fuchsia", "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua" };
		int[] colors = { 0x000000, 0xC0C0C0, 0x808080, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000,
				0x800080, 0xFF00FF, 0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF,
				0x008080, 0x00FFFF };
		for (int i = 0; i < names.length; i++) {
			colorNames.put(names[i], new Integer(colors[i]));
		}
	}

	/** Horizontal alignment bits: 1 centre, 2 right, 4 left. */
	public static int parseAlign(String s) {
		s = s.toLowerCase();
		if ("center".equals(s)) {
			return 1;
		} else if ("right".equals(s)) {
			return 2;
		} else if ("left".equals(s)) {
			return 4;
		}
		return 0;
	}

	/** Vertical alignment bits: 8 top, 0x10 bottom, 0x20 middle. */
	public static int parseValign(String s) {
		s = s.toLowerCase();
		if ("top".equals(s)) {
			return 8;
		} else if ("bottom".equals(s)) {
			return 0x10;
		} else if ("middle".equals(s)) {
			return 0x20;
		}
		return 0;
	}

	/**
	 * Applies the color, background-color, text-align and font-weight properties of a style
	 * attribute.
	 */
	public static void applyStyle(StyledElement e, String css) {
		int start = 0;
		while (start < css.length()) {
			int end = css.indexOf(';', start);
			if (end < 0) {
				end = css.length();
			}
			String decl = css.substring(start, end);
			start = end + 1;
			int colon = decl.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String name = decl.substring(0, colon).trim().toLowerCase();
			String value = decl.substring(colon + 1).trim().toLowerCase();
			Integer c = (Integer) colorNames.get(value);
			if ("color".equals(name) && c != null) {
				e.setTextColor(c.intValue());
			} else if ("background-color".equals(name) && c != null) {
				e.setBackgroundColor(c.intValue());
			} else if ("text-align".equals(name)) {
				e.align |= parseAlign(value);
			} else if ("font-weight".equals(name) && "bold".equals(value)) {
				Font f = e.getFont();
				e.setFont(Font.getFont(f.getFace(), f.getStyle() | Font.STYLE_BOLD, f.getSize()));
			}
		}
	}
}
