/*
 * Vertically stacked list of items scrolled by offset, driven by a 50 ms task that calls tick.
 * pointerPressed records the start, pointerDragged turns a move into a drag and starts the task,
 * and tick makes offset follow the finger, coast on velocity, or ease toward lastY when
 * scrollPending is set. lastY holds the finger position while dragging and the scroll target
 * otherwise. pointerReleased treats a drag under 200 ms as a flick.
 */
package unnamed;

import java.util.Vector;

public abstract class ScrollableView extends ScreenView implements Tickable,
		EventListener {

	protected Vector items = new Vector();
	/**
	 * Non-null while the scroll task is scheduled.
	 */
	ScheduledTask animation = null;

	/**
	 * velocityCount is the number of extra samples in pressY, 0 to 3; velocity is pixels per tick.
	 */
	private int velocityCount, pressStartY, startOffset, velocity = 0;

	/**
	 * When set, tick eases offset toward lastY instead of following the finger.
	 */
	private boolean scrollPending;

	int offset = 0;

	private long pressTime;
	TickHandler scrollController;
	NewsItem currentItem = null;
	boolean itemChanged = false;
	NewsItem pendingItem;
	boolean toggled = false;
	protected int subIndex =0;

	ScrollableView() {
		offset = 0;
		scrollController = new TickHandler(navigator, this);
	}

	public void onItemChanged(NewsItem item) {
	}

	final void selectItem(NewsItem item) {
		pendingItem = item;
		scrollPending = true;
		lastY = item.top;
		dragging = false;
		startAnimation();
	}

	/**
	 * If the target lies above the view, offset is first pulled back by the old item's totalHeight
	 * - contentTop; with no current item and an empty list nothing changes.
	 */
	void setCurrentItem(NewsItem item) {
		itemChanged = false;
		activeItem = null;
		if (item == currentItem) {
			return;
		} else if (item == null) {
			navigator.repaintScreen(this);
			currentItem = null;
		} else {
			if (currentItem == null) {
				if (items.isEmpty())
					return;
				currentItem = (NewsItem) items.firstElement();
			}
			currentItem.laidOut = false;
			scrollPending = true;
			lastY = item.top;
			if (lastY < offset)
				offset -= (currentItem.totalHeight - currentItem.contentTop);
			dragging = false;
			currentItem = item;
			currentItem.laidOut = false;
			startAnimation();
			navigator.repaintScreen(this);
		}

	}

	/**
	 * In list space yy = y + offset and items stack from scrollOffset: offset 100, y 50, heights
	 * 120 and 80 put yy 150 in the second item (top 120). Above its contentTop is zone 1; within
	 * Theme.spacing of its bottom the screen thirds give 3, 2, 4; else 2.
	 */
	public final int hitTest(int x, int y) {
		int zone = 0;

		if ((zone = zoneFor(x, y)) == 0) {
			if (items.isEmpty()) {
				activeItem = null;
				return zone;
			}
			int yy = y + offset;

			int itemTop = scrollOffset;
			if (yy < itemTop) {
				activeItem = null;
				return 0;
			}

			for (int i = 0; i < items.size(); i++) {
				NewsItem item = (NewsItem) items.elementAt(i);
				int itemheight = item.totalHeight;
				if (yy < itemTop + itemheight) {
					if (yy < itemTop + item.contentTop)
						zone = 1;
					else if (yy > itemTop + item.totalHeight - Theme.spacing) {
						int thirdw = Theme.screenWidth / 3;
						if (x < thirdw)
							zone = 3;
						else if (x > thirdw * 2)
							zone = 4;
						else
							zone = 2;
					} else
						zone = 2;
					activeItem = item;
					navigator.repaintScreen(this);
					return zone;
				}
				itemTop += itemheight;
			}
		}
		return zone;
	}

	public void pointerPressed(int x, int y) {
		activeItem = null;
		state = hitTest(x, y);
		scrollPending = false;
		dragging = false;
		pressX[0] = lastX = x;
		pressY[0] = lastY = y;
		pressStartY = y;
		startOffset = offset;
		pressTime = System.currentTimeMillis();
		navigator.repaintScreen(this);
	}

	public void pointerDragged(int x, int y) {
		items.isEmpty();
		lastY = y;
		lastX = x;
		if (!dragging) {
			int deltaY = lastY - pressY[0];
			int deltaX = lastX - pressX[0];
			if (Math.abs(deltaY) > Theme.boldFontHeight
					|| Math.abs(deltaX) > Theme.boldFontHeight) {
				dragging = true;
				state = 0;
				activeItem = null;
				// State was just cleared, so only an empty list repaints; otherwise the scroll
				// task starts.
				if (state != 0 || items.isEmpty())
					navigator.repaintScreen(this);
				else
					startAnimation();
			}
		}
	}

	void onFling() {
	}

	/**
	 * A downward flick scrolls to the first item, or at the top flips toggled or resets subIndex;
	 * an upward one scrolls to the first item whose header lies below the visible area. A slow
	 * downward drag at the top returns early.
	 */
	public void pointerReleased(int x, int y) {
		if (dragging) {
			long currentTime = System.currentTimeMillis();
			// A slower drag that runs the scroll task ends here, so tick's momentum branch brings the
			// list to rest (a flick ends through selectItem or below); one without a task (an empty
			// list) stays marked for the subclasses' rules.
			if (animation != null && currentTime - pressTime >= 200)
				dragging = false;
			if (currentTime - pressTime < 200) {
				if (pressStartY - y < 0) {
					if (!items.isEmpty()) {
						if (offset > 0) {
							selectItem((NewsItem) items.firstElement());
							onFling();
						} else {
							if (subIndex == 0) {
								toggled = !toggled;
								if (currentItem != null)
									currentItem.laidOut = false;
							} else {
								subIndex = 0;
								if (currentItem != null)
									currentItem.laidOut = false;
							}
						}
					}
				} else {
					for (int i = 0; i < items.size(); i++) {
						NewsItem item = (NewsItem) items.elementAt(i);
						if (item.top + item.contentTop > offset
								+ Theme.contentHeight) {
							selectItem(item);
							return;
						}
					}
				}
				// A flick that selected no item (the toggle at the top, or no header below the
				// screen) ends here too, so the list comes to rest.
				if (animation != null)
					dragging = false;
			} else if (pressStartY - y < 0 && offset <= 0) {
				return;
			}
		} else if (zoneFor(x, y) == state) {
			dispatchAction();
		}
	}

	/**
	 * No task runs for an empty list, and at most one is scheduled.
	 */
	private void startAnimation() {
		if (items.isEmpty())
			return;
		if (animation == null) {
			velocityCount = 0;
			animation = navigator.scheduleTask(this, 0, 50);
		}
	}

	public void tick() {
		try {
			int deltaY = pressStartY - lastY;

			if (dragging) {
				offset = startOffset + deltaY;
				// Samples shift one slot each tick; velocity averages the span: pressY[3] 300 and
				// lastY 240 with count 3 give 60/4 = 15.
				for (int i = velocityCount; i > 0; --i) {
					pressY[i] = pressY[i - 1];
					pressX[i] = pressX[i - 1];
				}
				velocity = (pressY[velocityCount] - lastY)
						/ (velocityCount + 1);

				if (velocityCount < 3) {
					velocityCount++;
				}
				pressY[0] = lastY;
				pressX[0] = lastX;
			} else {
				if (scrollPending) {
					int toTarget;
					// Easing halves the gap per tick: target 400 from 0 gives 200, 300, 350, then
					// snaps within half plainFontHeight.
					if (Math.abs(toTarget = lastY - offset) <= Theme.plainFontHeight / 2) {
						offset = lastY;
						velocity = 0;
						stopAnimation();
						lastY = 0;
						onFling();
					} else {
						offset += toTarget / 2;
					}
				} else if (offset < 0) {
					offset -= offset / 2;
					if (Math.abs(offset) <= Theme.plainFontHeight / 2) {
						offset = 0;
						stopAnimation();
					}
				} else if (Math.abs(velocity) >= Theme.plainFontHeight / 2) {
					// Momentum keeps 80% per tick (20, 16, 12) until it drops below half
					// plainFontHeight.
					velocity = (velocity * 80) / 100;
					offset += velocity;
				} else {
					stopAnimation();
				}
			}

			if (offset < 0)
				offset = 0;

			navigator.repaintScreen(this);
		} catch (Throwable t) {
		}
	}

	/**
	 * Clearing animation lets startAnimation schedule a new task.
	 */
	public void stopAnimation() {
		if (animation != null) {
			navigator.cancelTask(animation);
			animation = null;
		}
	}

	public void onDataChanged(Object newContent) {
	}

}
