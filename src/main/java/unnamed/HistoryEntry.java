package unnamed;

/**
 * A page on screen: holds the page root as its only child and scrolls it by moving that child,
 * so the content sits at (-scrollX, -scrollY).
 */
public class HistoryEntry extends Container {

	/** Height of the visible part, used for the bottom edge of scrolling */
	public int viewHeight;

	/** Size handed to the page root as its preferred size */
	public int entryWidth, entryHeight;

	/** Key scroll steps */
	public int upOffset, downOffset, leftOffset;

	private Container content;

	private int flags;

	private int scrollX, scrollY;

	public HistoryEntry(Container content, int flags, boolean b, Viewport host) {
		this.content = content;
		this.flags = flags;
		add(content);
		bgColor = 0xFFFFFF;
		BrowserView view = BrowserView.getInstance();
		entryWidth = view.getWidth();
		entryHeight = viewHeight = view.getHeight();
		upOffset = downOffset = leftOffset = Theme.lineHeight;
	}

	public int getFlags() {
		return flags;
	}

	/** The page's links and fields carry their own listeners, so the entry keeps none */
	public void setCommandListener(WidgetCommandListener listener) {
	}

	public void setChangeListener(ItemChangeListener listener) {
	}

	public void setInteractive(boolean interactive) {
	}

	/** Scrolls to a position; only the bottom edge holds it, so a bounce may go above the top */
	public void scrollTo(int sx, int sy) {
		int max = content.height - viewHeight;
		if (max < 0) {
			max = 0;
		}
		if (sy > max) {
			sy = max;
		}
		scrollX = sx;
		scrollY = sy;
		content.x = -sx;
		content.y = -sy;
	}

	public void scrollBy(int dx, int dy) {
		scrollTo(scrollX + dx, scrollY + dy);
	}

	public int scrollPosition() {
		return scrollY;
	}

	/** Slides the entry sideways */
	public void setScroll(int x) {
		this.x = x;
	}

	public void setBounds(int w, int h) {
		entryWidth = w;
		entryHeight = h;
	}
}
