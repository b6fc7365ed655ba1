package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base class of the toolkit's elements: position, size, colours, style and the command that
 * runs when the widget is selected.
 */
public class Widget {

	/** The container holding this widget */
	protected Widget parent;

	/** True once the widget is laid out */
	protected boolean laidOut;

	protected boolean visible = true;

	/** True draws a border */
	protected boolean borderShown;

	/** Box painted instead of the widget */
	protected BlockBox container;

	protected int x, y, width, height;

	/** 0xFF000000 means no background */
	protected int bgColor = 0xFF000000;

	protected int fgColor;

	protected Font font;

	/** Alignment bits: 1 h-centre, 2 right, 4 left, 8 top, 0x10 bottom, 0x20 v-centre */
	protected int style;

	protected WidgetCommandListener commandListener;

	protected Command selectCommand;

	protected Command secondaryCommand;

	/** Size set by setSize, or null */
	private int[] fixedSize;

	public void paint(Graphics g) {
	}

	/** Takes the fixed size, or the preferred size, and marks the widget laid out */
	public void invalidate() {
		int[] size = getFixedSize();
		if (size == null) {
			size = getPreferredSize();
		}
		width = size[0];
		height = size[1];
		laidOut = true;
	}

	public void repaint() {
		if (parent != null) {
			parent.repaint();
		} else {
			BrowserView.getInstance().repaint();
		}
	}

	/** Tests the rectangle against this widget's bounds, both in the parent's coordinates */
	public boolean overlaps(int cx, int cy, int cw, int ch) {
		return x < cx + cw && cx < x + width && y < cy + ch && cy < y + height;
	}

	/** Tests a point relative to this widget */
	public boolean containsPoint(int px, int py) {
		return px >= 0 && py >= 0 && px < width && py < height;
	}

	public boolean hasHandlers() {
		return commandListener != null && selectCommand != null;
	}

	protected void onPress(int px, int py) {
		if (hasHandlers()) {
			BrowserView.getInstance().setFocus(this);
		}
	}

	protected void onDrag(int px, int py) {
	}

	protected void onRelease(int px, int py) {
		if (hasHandlers()) {
			new DataLoaderThread(BrowserView.getInstance(), this).start();
		}
	}

	/** Runs the command on FIRE; direction keys are left to the containers */
	protected void fireSelected(int key) {
		if (BrowserView.keyToAction(key) == Canvas.FIRE && hasHandlers()) {
			new DataLoaderThread(BrowserView.getInstance(), this).start();
		}
	}

	public int[] getPreferredSize() {
		return new int[] {width, height};
	}

	public int[] getFixedSize() {
		return fixedSize;
	}

	public void setSize(int w, int h) {
		fixedSize = new int[] {w, h};
	}

	public Widget getParent() {
		return parent;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int w) {
		width = w;
	}

	public void setHeight(int h) {
		height = h;
	}

	public int getContentHeight() {
		return height;
	}

	/** Element ids are never looked up, so the label is not kept */
	public void setLabel(String label) {
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setFgColor(int c) {
		fgColor = c;
	}

	public void setBgColor(int c) {
		bgColor = c;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public void showBorder(boolean b) {
		borderShown = b;
	}

	public void setMenuCommand(MenuCommand command) {
		selectCommand = command;
	}

	public void setWidgetCommandListener(WidgetCommandListener listener) {
		commandListener = listener;
	}
}
