package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Display manager of the widget toolkit: holds the page on screen (a one-slot history), the
 * focus and the style sheet, paints the page and routes pointer and key input to it.
 */
public final class BrowserView {

	/** The screen the toolkit draws on and calls back */
	public static Viewport activeScreen;

	private static BrowserView instance;

	private static ThemeFile theme;

	/** Layout offset of the view */
	public int offset;

	private HistoryEntry current;

	private Widget focus;

	private int width, height;

	private BrowserView() {
	}

	/** NewsCloud passes its display, which the toolkit does not need */
	public static BrowserView create(Display display) {
		instance = new BrowserView();
		return instance;
	}

	public static BrowserView getInstance() {
		return instance;
	}

	public static void configure(ThemeFile themeFile) {
		theme = themeFile;
	}

	public static ThemeFile getTheme() {
		return theme;
	}

	public static Viewport getViewport() {
		return activeScreen;
	}

	public static BrowserView getLayout() {
		return instance;
	}

	public static BrowserView getHistory() {
		return instance;
	}

	/** The codes passed in are already game actions */
	public static int keyToAction(int key) {
		return key;
	}

	/** Nothing here depends on being active, busy or animated, so these keep no state */
	public void setActive(boolean active) {
	}

	public void setBusy(boolean busy) {
	}

	public void setAnimationsEnabled(boolean enabled) {
	}

	/** Until the first resize the size comes from Theme */
	public int getWidth() {
		if (width > 0) {
			return width;
		}
		return Theme.screenWidth;
	}

	public int getHeight() {
		if (height > 0) {
			return height;
		}
		return Theme.contentHeight;
	}

	public void resize(int w, int h) {
		width = w;
		height = h;
	}

	public HistoryEntry current() {
		return current;
	}

	/** Makes the entry the page on screen */
	public void push(HistoryEntry entry) {
		current = entry;
		focus = null;
	}

	/** Nothing is kept beyond the page on screen */
	public void save() {
	}

	public boolean hasPending() {
		return false;
	}

	public void setFocus(Widget w) {
		focus = w;
		if (activeScreen != null) {
			activeScreen.repaint();
		}
	}

	public Widget getCurrentItem() {
		return focus;
	}

	public void releaseContainer(BlockBox box) {
	}

	public Image getScreenImage(boolean b) {
		Image image = Image.createImage(getWidth(), getHeight());
		paint(image.getGraphics());
		return image;
	}

	/** Marks the page for layout and asks the screen to paint */
	public void repaint() {
		if (current != null) {
			current.laidOut = false;
		}
		if (activeScreen != null) {
			activeScreen.repaint();
		}
	}

	public void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		HistoryEntry entry = current;
		if (entry == null) {
			return;
		}
		if (!entry.laidOut) {
			entry.invalidate();
		}
		int ex = entry.x;
		int ey = entry.y;
		g.translate(ex, ey);
		entry.paint(g);
		g.translate(-ex, -ey);
		Widget w = focus;
		if (w != null && w.hasHandlers()) {
			int[] pos = Container.getAbsolutePosition(w, null);
			g.setColor(w.fgColor);
			// One pixel outside the widget, so that a field's own border does not hide it
			g.drawRect(pos[0] - 1, pos[1] - 1, w.width + 1, w.height + 1);
		}
	}

	public void press(int x, int y) {
		if (current != null) {
			current.onPress(x - current.x, y - current.y);
		}
	}

	public void drag(int x, int y) {
		if (current != null) {
			current.onDrag(x - current.x, y - current.y);
		}
	}

	public void release(int x, int y) {
		if (current != null) {
			current.onRelease(x - current.x, y - current.y);
		}
	}

	/** Direction keys step the focus through the page root, which scrolls the entry at either end */
	public void pressKey(int key) {
		HistoryEntry entry = current;
		if (entry == null || entry.getChildCount() == 0 || keyToAction(key) == Canvas.FIRE) {
			return;
		}
		Widget old = focus;
		entry.getChild(0).fireSelected(key);
		Widget w = focus;
		if (w != null && w != old) {
			// Scroll the newly focused widget into view
			int[] pos = Container.getAbsolutePosition(w, entry);
			if (pos[1] < 0) {
				entry.scrollBy(0, pos[1]);
			} else if (pos[1] + w.height > entry.viewHeight) {
				entry.scrollBy(0, pos[1] + w.height - entry.viewHeight);
			}
		}
		if (activeScreen != null) {
			activeScreen.repaint();
		}
	}

	/** FIRE runs the focused widget's command while some of it is on screen (a page step may have moved it away) */
	public void releaseKey(int key) {
		Widget w = focus;
		if (w != null && keyToAction(key) == Canvas.FIRE) {
			int[] pos = Container.getAbsolutePosition(w, current);
			if (pos[1] + w.height > 0 && pos[1] < getHeight()) {
				w.fireSelected(key);
			}
		}
	}

	public void repeatKey(int key) {
		pressKey(key);
	}
}
