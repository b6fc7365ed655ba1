package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Style sheet of the widget toolkit. No theme file ships with the application, so every key
 * takes its default: the plain font of Theme and black.
 */
public final class ThemeFile {

	public int mode, quality, depth;

	/** The path names the theme file; with none shipped it is not read */
	public ThemeFile(String path) {
	}

	public Font getFont(String key) {
		if (Theme.plainFont != null) {
			return Theme.plainFont;
		}
		return Font.getDefaultFont();
	}

	public int getColor(String key) {
		return 0;
	}

	/** A linear RGB ramp of n colours from one colour to the other */
	public static int[] gradientColors(int from, int to, int n) {
		int[] colors = new int[n];
		int steps = 1;
		if (n > 1) {
			steps = n - 1;
		}
		for (int i = 0; i < n; i++) {
			int r = ((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * i / steps;
			int g = ((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * i / steps;
			int b = (from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * i / steps;
			colors[i] = (r << 16) | (g << 8) | b;
		}
		return colors;
	}
}
