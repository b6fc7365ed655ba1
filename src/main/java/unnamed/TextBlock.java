package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A run of text wrapped at word breaks into lines of at most lineWidth pixels. The first line
 * starts at indent, the rest at 0; any whitespace is a break.
 */
public final class TextBlock extends Widget {
	private final String text;
	private final int lineWidth;
	private final int indent;
	private final Vector lines = new Vector();
	private int topPadding;

	public TextBlock(String text, int lineWidth, int indent) {
		this.text = text;
		this.lineWidth = lineWidth;
		this.indent = indent;
	}

	/** Wraps the text in the current font, then takes the size. */
	public void invalidate() {
		lines.removeAllElements();
		if (text.trim().length() > 0) {
			StringBuffer line = new StringBuffer();
			int start = indent;
			for (int i = 0; i < text.length();) {
				int j = i;
				while (j < text.length() && text.charAt(j) <= ' ') {
					j++;
				}
				int k = j;
				while (k < text.length() && text.charAt(k) > ' ') {
					k++;
				}
				String piece = text.substring(j, k);
				if (j > i) {
					piece = " " + piece;
				}
				if (k > j && start + font.stringWidth(line + piece) > lineWidth && (line.length() > 0 || start > 0)) {
					// A word that does not fit goes to the next line without its leading space.
					lines.addElement(line.toString());
					line.setLength(0);
					start = 0;
					piece = text.substring(j, k);
				}
				line.append(piece);
				i = k;
			}
			lines.addElement(line.toString());
		}
		super.invalidate();
	}

	/** The lines without the top padding; growing lines adds the padding to the fixed size. */
	public int[] getPreferredSize() {
		return new int[] { lineWidth, lines.size() * font.getHeight() };
	}

	public Vector getLines() {
		return lines;
	}

	/** The width of the text on the last line. */
	public int getLastLineWidth() {
		if (lines.isEmpty()) {
			return 0;
		}
		return font.stringWidth((String) lines.lastElement());
	}

	public int getLastLineHeight() {
		return font.getHeight();
	}

	/** Top padding plus the height of all lines. */
	public int getContentHeight() {
		return topPadding + lines.size() * font.getHeight();
	}

	public int getTopPadding() {
		return topPadding;
	}

	public void setTopPadding(int topPadding) {
		this.topPadding = topPadding;
	}

	/** The part of the first line left of indent belongs to the boxes before this text. */
	public boolean containsPoint(int px, int py) {
		return super.containsPoint(px, py) && (px >= indent || py >= topPadding + font.getHeight());
	}

	public void paint(Graphics g) {
		int h = font.getHeight();
		g.setFont(font);
		g.setColor(fgColor);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int x = 0;
			if (i == 0) {
				x = indent;
			}
			// Style bit 1 centres a line in the room left on it, bit 2 puts it on the right
			if ((style & 1) != 0) {
				x += (lineWidth - x - font.stringWidth(line)) / 2;
			} else if ((style & 2) != 0) {
				x += lineWidth - x - font.stringWidth(line);
			}
			g.drawString(line, x, topPadding + i * h, Graphics.TOP | Graphics.LEFT);
		}
	}
}
