/*
 * A form field widget whose kind decides its size and behaviour. A text input (kind 1) carries a
 * menu command with itself as listener, so choosing it opens a full-screen TextBox. OK there
 * copies the edited string into value, refreshes the viewport and repaints. A submit (kind 6) is
 * sized to its label and centres it; other kinds keep their default size.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A form field: kind 6 is a submit button, 0 a hidden value, 1 a text input that is edited in a
 * TextBox.
 */
public final class ContentWidget extends Widget implements WidgetCommandListener, CommandListener {
	private final int kind;
	final String name;
	String value;

	public ContentWidget(int kind, String name, String value, Font font) {
		this.kind = kind;
		this.name = name;
		this.value = value;
		this.font = font;
		if (kind == 1) {
			String label = "";
			if (name != null) {
				label = name;
			}
			setMenuCommand(new MenuCommand(label, Command.ITEM, 0, null));
			setWidgetCommandListener(this);
			// Room for twelve 'x' characters plus 2 pixels on each side: with charWidth 6 and font
			// height 12 this gives 76 by 16.
			setSize(font.charWidth('x') * 12 + 4, font.getHeight() + 4);
		} else if (kind == 6) {
			setSize(font.stringWidth(value) + 8, font.getHeight() + 4);
		}
	}

	public int getKind() {
		return kind;
	}

	/** Opens the text input for editing. */
	public void onCommand(Command command, Widget widget) {
		String label = "";
		if (name != null) {
			label = name;
		}
		TextBox box = new TextBox(label, value, 1024, TextField.ANY);
		box.addCommand(new Command("OK", Command.OK, 1));
		box.setCommandListener(this);
		ScreenView.navigator.getDisplay().setCurrent(box);
	}

	/** Takes the edited text and returns to the page. */
	public void commandAction(Command command, Displayable d) {
		// The box holds only the OK command, so any command arriving here means the edit is
		// accepted.
		value = ((TextBox) d).getString();
		BrowserView.getViewport().refresh();
		repaint();
	}

	public void paint(Graphics g) {
		g.setFont(font);
		g.setColor(fgColor);
		g.drawRect(0, 0, width - 1, height - 1);
		int x = 2;
		if (kind == 6) {
			// Centres the label: with width 60 and a 44-pixel label, x is 8.
			x = (width - font.stringWidth(value)) / 2;
		}
		g.drawString(value, x, 2, Graphics.TOP | Graphics.LEFT);
	}
}
