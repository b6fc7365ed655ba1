/*
 * Draws a single line of text in the navigation-bar font, centred vertically in the box. The first
 * call to isSelectable switches the colours to inverted, and the label hides itself after the
 * third call.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class NavBarLabel extends BlockBox {
    private String labelText;
    private Font labelFont;

    private int tapCount = 0; //number of times this element was selected
    private boolean labelVisible = true;

    private ThemeFile theme;

    public final boolean isVisible() {
        return this.labelVisible;
    }

    public final void paint (Graphics canvas) {
        Font font = labelFont;
        int fontHeight = font.getHeight();
        // Subtracting half the font height from half the box height places the text band in the
        // middle of the box.
        int top = getHeight() / 2 - fontHeight / 2;

        // paint background
        if (tapCount == 0) {
            // A bgColor of exactly 0xff000000 skips the background fill, so whatever is underneath
            // shows through.
            if (bgColor != 0xff000000) {
                canvas.setColor(bgColor);
                canvas.fillRect (0, top,  getWidth(), fontHeight);
            }

            canvas.setColor(fgColor);
        } else {
            // After any tap the colours are swapped, with a foreground-coloured band and the text
            // drawn in bgColor.
            canvas.setColor(fgColor);
            canvas.fillRect (0, top,  getWidth(), fontHeight);
            canvas.setColor(bgColor);
        }

        // paint text
        canvas.setFont(font);
        canvas.drawString (labelText, 0, top,  Graphics.LEFT|Graphics.TOP);
    }

    public NavBarLabel(String s) {
        this.labelText = s;

        theme = BrowserView.getTheme();
        this.labelFont = theme.getFont("navbar.font");

    }

    public final boolean isSelectable () {
        // Each call counts as a tap, so only the first call reports the label as selectable.
        tapCount++;

        if (tapCount >= 3) {
            // hide after the third tap
            labelVisible = false;
        }

        return (tapCount == 1);
    }
}
