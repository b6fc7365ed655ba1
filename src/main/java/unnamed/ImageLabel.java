/*
 * Draws an image in a fixed-size box, placed by its style bits, or without an image just the text
 * at the top left.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A fixed-size box showing an image placed by the style bits, or its text when there is none. */
public final class ImageLabel extends Widget {
	private final Image image;
	private final String text;

	public ImageLabel(Image image, int w, int h, Font font, String text) {
		this.image = image;
		this.text = text;
		this.font = font;
		setSize(w, h);
	}

	public void paint(Graphics g) {
		if (image == null) {
			g.setFont(font);
			g.setColor(fgColor);
			g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int ix = 0;
		// Bits 1 and 2 centre or right-align; with width 50 and a 30-pixel image, centring gives
		// ix 10.
		if ((style & 1) != 0) {
			ix = (width - image.getWidth()) / 2;
		} else if ((style & 2) != 0) {
			ix = width - image.getWidth();
		}
		int iy = 0;
		// Bit 0x20 centres vertically and 0x10 aligns to the bottom; with neither the image stays
		// at the top.
		if ((style & 0x20) != 0) {
			iy = (height - image.getHeight()) / 2;
		} else if ((style & 0x10) != 0) {
			iy = height - image.getHeight();
		}
		g.drawImage(image, ix, iy, Graphics.TOP | Graphics.LEFT);
	}
}
