/*
 * Shows a loaded web page inside a BrowserView and turns touch and key input into scrolling, page
 * actions and menu actions. loadUrl starts a request, and the layout engine reports back through
 * logNode with the built page, logEvent with progress and logError with failures. The pointer and
 * key handlers mostly record positions and flags. tick, which startScrollAnimation schedules
 * through the controller, turns them into scrollOffset by drag tracking, paged snapping, a bounce
 * above the top or a decaying fling, and paint passes the change on to the view. While
 * pendingScroll is above zero after a page load, every input handler returns at once until tick
 * has slid the page into place.
 */
package com.calvonix.application;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pki.CertificateException;

import unnamed.BrowserView;
import unnamed.Container;
import unnamed.ContentWidget;
import unnamed.WidgetCommandListener;
import unnamed.Flow;
import unnamed.HistoryEntry;
import unnamed.ItemChangeListener;
import unnamed.LayoutContext;
import unnamed.Logger;
import unnamed.MenuCommand;
import unnamed.MenuScreen;
import unnamed.ScheduledTask;
import unnamed.ScreenView;
import unnamed.Screen;
import unnamed.ThemeFile;
import unnamed.Strings;
import unnamed.Tickable;
import unnamed.Theme;
import unnamed.Viewport;
import unnamed.Widget;

public final class WebPageScreen extends LayoutContext implements Screen,
		Tickable, ItemChangeListener, WidgetCommandListener, Logger, Viewport {
	/**
	 * The number of older pointer samples the fling speed is averaged over.
	 */
	private static final int MAX_VELOCITY_SAMPLES = 3;

	private AppController controller;

	private BrowserView view;

	private String currentUrl;

	/**
	 * Static, so every instance shares it; keyPressed skips arrow and number-key page actions
	 * while it is false.
	 */
	private static boolean inputEnabled = true;

	/**
	 * Scroll position computed by this screen, in pixels; positive values are down into the page
	 * and negative values are an overscroll above the top, which tick bounces back.
	 */
	private int scrollOffset = 0;

	/**
	 * The offset the view was last scrolled to; paint scrolls the view by the difference to
	 * scrollOffset.
	 */
	private int lastScrollOffset = 0;

	private boolean dragging;

	/**
	 * Pointer samples, newest at index 0 and up to MAX_VELOCITY_SAMPLES older ones, so four slots. Before
	 * a drag starts, index 0 holds the press position.
	 */
	private int[] dragYHistory = new int[MAX_VELOCITY_SAMPLES + 1];

	/**
	 * Horizontal twin of dragYHistory, shifted in step with it.
	 */
	private int[] dragXHistory = new int[MAX_VELOCITY_SAMPLES + 1];

	private int pointerX;

	private int pointerY;

	/**
	 * The y position at the press; pointerReleased takes the swipe direction from it and tick
	 * measures drag travel from it.
	 */
	private int pressY;

	/**
	 * tick adds the drag travel to this, so the page follows the finger.
	 */
	private int scrollAtPress;

	private int scrollVelocity = 0;

	/**
	 * Set while pointerY holds a remaining snap distance rather than a pointer position.
	 */
	private boolean snapping;

	/**
	 * How many older history slots are valid, from 0 to MAX_VELOCITY_SAMPLES.
	 */
	private int velocitySamples = 0;

	private long pressTime;

	/**
	 * The repeating task that drives tick, or null; at most one exists at a time.
	 */
	private ScheduledTask animation = null;

	/**
	 * Action chosen at the press and run at release: 0 sends input to the page, 6 toggles the
	 * menu, 8 removes this screen and 7 pages down.
	 */
	private int pointerAction = 0;

	/**
	 * Remaining slide-in offset of a new page, counted down by tick.
	 */
	private int pendingScroll = 0;

	/**
	 * Last size seen by sizeChanged, so repeated calls with the same size do nothing.
	 */
	private int width;

	private int height;

	/**
	 * Loads saved cookies under a name built from the app name; an IOException from the load is
	 * caught and the screen is built anyway.
	 */
	WebPageScreen(MIDlet midlet, AppController controller, BrowserView view) {
		super(Strings.htmlEntities);
		this.controller = controller;
		this.view = view;
		try {
			this.cookieStore().load(Theme.appName + "_cookies");
		} catch (IOException ex) {
		}
	}

	/**
	 * Does nothing when no load is running. stopRequested makes logError skip its generic status
	 * message for the stopped request.
	 */
	public final void cancelLoad() {
		if (loading) {
			loading = false;
			stopRequested = true;
			cookieStore().cancel();
			stopLoading();
		}
	}

	/**
	 * With a load running, the same URL only shows a notice and the running load goes on; a
	 * different URL shows a notice, cancels the running load and starts the new one.
	 */
	final void loadUrl(String url) {
		String target = url.trim();
		stopRequested = false;
		if (loading) {
			if (currentUrl.equals(target)) {
				MenuScreen dialog = new MenuScreen();
				dialog.addItem("Info",
						"Loading on background. Webpage is shown when ready.");
				dialog.addItemFor("OK", "newscloud://ok", dialog);
				dialog.show();
				return;
			}
			MenuScreen dialog = new MenuScreen();
			dialog.addItem("Info",
					"Loading on background. Previous webpage loading was cancelled.");
			dialog.addItemFor("OK", "newscloud://ok", dialog);
			dialog.show();
			cancelLoad();
		}
		currentUrl = target;
		// The own server is told the screen size
		if (target.startsWith("http://content-host.example")) {
			// For example, a URL without a query gets "?w=240&h=320" appended, and one that
			// already has "?a=1" gets "&w=240&h=320".
			String sep = "?";
			if (target.indexOf("?") >= 0) {
				sep = "&";
			}
			target = target + sep + "w=" + view.getWidth() + "&h="
					+ view.getHeight();
		}
		inputEnabled = true;
		try {
			// request marks the load as running; a failed start resets it below.
			request(target, "GET", null, null);
			return;
		} catch (OutOfMemoryError ex) {
			controller.setBusy(true);
			loading = false;
			return;
		} catch (Throwable ex) {
			controller.showStatus(Strings.msgNetworkError);
			loading = false;
			return;
		}
	}

	public final void onCommand(Command command, Widget widget) {
		// Widgets of kind 6 pass the command to the command's own handler instead of loading its
		// URL.
		if (widget instanceof ContentWidget
				&& ((ContentWidget) widget).getKind() == 6) {
			((MenuCommand) command).getHandler().activate((ContentWidget) widget);
			return;
		}
		if (command instanceof MenuCommand) {
			request(((MenuCommand) command).getUrl(), "GET", null, null);
		}
	}

	/**
	 * With a flow that has a root and has not failed, this resets scrolling and pushes a history
	 * entry that routes commands and changes back here, then starts the slide-in. A root-less or
	 * failed flow shows an error status without a repaint, and a null flow only repaints.
	 */
	public final void logNode(String url, Flow flow) {
		try {
			loading = false;
			if (flow != null) {
				scrollOffset = 0;
				lastScrollOffset = 0;
				BrowserView.getLayout().offset = 0;
				Container container;
				if ((container = flow.getRoot()) != null && !flow.isFailed()) {
					HistoryEntry entry = new HistoryEntry(
							container, 0, true, this);
					try {
						BrowserView.getHistory().push(entry);
						entry.setCommandListener(this);
						entry.setChangeListener(this);
						entry.setInteractive(false);
						view.current().scrollTo(0, 0);
						try {
							// Wait until the view has finished its pending work
							while (this.view.hasPending()) {
							}
						} catch (Throwable ex) {
						}
						// The slide-in starts one screen width away. With width 240 and lineHeight
						// 16, tick sets 120, 60, 30, 15 and then 0.
						pendingScroll = Theme.screenWidth;
						view.current().setScroll(pendingScroll);
						controller.showScreen(this);
						inputEnabled = true;
						// Starting the task is what makes tick run the slide-in.
						startScrollAnimation();
						System.gc();
						controller.repaintScreen(this);
					} catch (OutOfMemoryError ex) {
						controller.setBusy(true);
					} catch (Throwable ex) {
						controller.showStatus(Strings.msgUnknownResponse
								+ " (1)");
					}
					controller.repaintScreen(this);
					return;
				}
				controller.showStatus(Strings.msgError);
				return;
			}
		} catch (OutOfMemoryError ex) {
			controller.setBusy(true);
		} catch (Throwable ex) {
			controller.showStatus(Strings.msgUnknownResponse + " (2)");
		}
		controller.repaintScreen(this);
	}

	/**
	 * When superseded() is true the report is dropped without touching loading. Out-of-memory sets
	 * busy to false, and a certificate failure shows a dialog and a status line. Other errors show
	 * the generic status unless the user stopped the load. Every non-null error also goes to the
	 * base class.
	 */
	public final void logError(String url, String method, Hashtable headers,
			Throwable error) {
		if (superseded()) {
			return;
		}
		try {
			loading = false;
			if (error != null && (error instanceof OutOfMemoryError)) {
				controller.setBusy(false);
			} else if (error != null
					&& (error instanceof CertificateException)) {
				MenuScreen dialog = new MenuScreen();
				dialog.addItem("Problem",
						"Too bad, can't open website due incompatible certificate.");
				dialog.addItemFor("OK", "newscloud://ok", dialog);
				dialog.show();
				controller.showStatus("Certificate error");
			} else if (!stopRequested) {
				controller.showStatus(Strings.msgUnknownResponse);
			}
			if (error != null) {
				super.logError(url, method, headers, error);
			}
		} catch (OutOfMemoryError ex) {
			controller.setBusy(false);
		} catch (Throwable ex) {
			controller.showStatus(Strings.msgUnknownResponse + " (4)");
		}
		controller.repaintScreen(this);
	}

	/**
	 * A progress of -1 is ignored. At 100 the status is cleared and msgReady is shown only if a
	 * load was still marked as running. Any other value shows msgLoading followed by, for example,
	 * " (42%)".
	 */
	public final void logEvent(String url, byte severity, int progress) {
		if (progress != -1) {
			if (progress == 100) {
				controller.showStatus(null);
				if (loading) {
					controller.showStatus(Strings.msgReady);
				}
				loading = false;
			} else {
				controller.showStatus(Strings.msgLoading + " (" + progress
						+ "%)");
			}
		}
	}

	private void startScrollAnimation() {
		// One animation task at most; the sample count restarts, also while the task runs, so old
		// drag samples stay out of the velocity.
		velocitySamples = 0;
		if (animation == null) {
			animation = controller.scheduleTask(this, 50, 50);
		}
	}

	private boolean stopScrollAnimation() {
		if (animation != null) {
			controller.cancelTask(animation);
			animation = null;
		}
		// Always returns true.
		return true;
	}

	public final void pointerDragged(int x, int y) {
		if (pendingScroll > 0) {
			return;
		}
		try {
			pointerY = y;
			pointerX = x;
			// A drag starts once the pointer moved past the threshold
			if (!dragging) {
				int dy = pointerY - dragYHistory[0];
				int dx = pointerX - dragXHistory[0];
				// The threshold is one plain font height on either axis; with a 12 px font, 13 px
				// of movement starts a drag and 12 px does not. Only zone 0 starts the animation
				// task here.
				if (Math.abs(dy) > Theme.plainFontHeight
						|| Math.abs(dx) > Theme.plainFontHeight) {
					dragging = true;
					if (pointerAction == 0) {
						startScrollAnimation();
					}
				}
			}
			view.drag(x, y);
			return;
		} catch (OutOfMemoryError ex) {
			controller.setBusy(false);
			return;
		} catch (Throwable ex) {
			controller.showStatus(Strings.msgUnknownResponse + " (5)");
			return;
		}
	}

	/**
	 * A drag that ended within 200 ms of the press becomes a page snap of contentHeight minus
	 * plainFontHeight, for example 300 - 12 = 288. A finger that moved down snaps back by that
	 * much and one that moved up snaps forward. Slower drags keep the velocity tick measured, so
	 * they fling.
	 */
	public final void pointerReleased(int x, int y) {
		if (pendingScroll > 0) {
			return;
		}
		try {
			if (dragging) {
				long elapsed = System.currentTimeMillis() - pressTime;
				// A quick swipe scrolls by a page
				if (elapsed <= 200) {
					if (pressY - y < 0) {
						startSnap(-(Theme.contentHeight - Theme.plainFontHeight));
					} else {
						startSnap(Theme.contentHeight - Theme.plainFontHeight);
					}
				}
				dragging = false;
				return;
			}
			// Without a drag, the press action decides; any value other than 6, 7 and 8 passes the
			// release to the view.
			if (pointerAction == 6) {
				controller.toggleMenu();
				return;
			}
			if (pointerAction == 8) {
				controller.removeScreen(this);
				return;
			}
			if (pointerAction == 7) {
				startSnap(Theme.contentHeight - Theme.plainFontHeight);
				return;
			}
			view.release(x, y);
			return;
		} catch (OutOfMemoryError ex) {
			controller.setBusy(false);
			return;
		} catch (Throwable ex) {
			controller.showStatus(Strings.msgUnknownResponse + " (6)");
			return;
		}
	}

	/**
	 * Only zone 0 sends the press to the page. Resetting the drag and snap state and recording the
	 * position, scroll and time gives tick and pointerReleased their baseline.
	 */
	public final void pointerPressed(int x, int y) {
		if (pendingScroll > 0) {
			return;
		}
		try {
			pointerAction = ScreenView.zoneFor(x, y);
			if (pointerAction == 0) {
				try {
					view.press(x, y);
				} catch (Throwable e) {
				}
			}
			snapping = false;
			dragging = false;
			dragXHistory[0] = pointerX = x;
			dragYHistory[0] = pointerY = y;
			pressY = y;
			scrollAtPress = scrollOffset;
			pressTime = System.currentTimeMillis();
			return;
		} catch (OutOfMemoryError ex) {
			controller.setBusy(false);
			return;
		} catch (Throwable ex) {
			controller.showStatus(Strings.msgUnknownResponse + " (7)");
			return;
		}
	}

	/**
	 * Reuses pointerY as the remaining distance: tick halves it and adds each half to
	 * scrollOffset. With 288 and a 12 px font it adds 144, 72, 36, 18, 9 and 4, then stops once
	 * the half is at most 6, about 283 px in all.
	 */
	private void startSnap(int target) {
		snapping = true;
		pointerY = target;
		dragging = false;
		startScrollAnimation();
	}

	/**
	 * Passes the change in scrollOffset to the view as a relative scroll, then takes over the
	 * view's own position if it ended elsewhere, so later ticks continue from where the view
	 * really is.
	 */
	public final void paint(Graphics graphics) {
		try {
			if (view.current() != null) {
				if (lastScrollOffset != scrollOffset) {
					view.current().scrollBy(0, scrollOffset
							- lastScrollOffset);
					lastScrollOffset = scrollOffset;
				}
				if (scrollOffset != view.current()
						.scrollPosition()) {
					lastScrollOffset = scrollOffset = view.current().scrollPosition();
				}
				view.paint(graphics);
			}
			if (scrollOffset <= 0) {
				if (view.current() != null) {
					view.current().viewHeight = Theme.contentHeight
							- Theme.plainFontHeight;
				}
			} else {
				if (view.current() == null) {
					return;
				}
				view.current().viewHeight = Theme.contentHeight
						- Theme.plainFontHeight;
			}
		} catch (OutOfMemoryError ex) {
			controller.setBusy(true);
			return;
		} catch (Throwable ex) {
		}
	}

	public final void tick() {
		try {
			// Scroll a freshly loaded page into place
			if (pendingScroll > 0) {
				if (view.current() == null) {
					pendingScroll = 0;
					return;
				}
				if (pendingScroll > Theme.lineHeight) {
					pendingScroll /= 2;
				} else {
					pendingScroll = 0;
				}
				view.current().setScroll(pendingScroll);
				controller.repaintScreen(this);
				return;
			}
			// delta is the finger travel since the press; moving the finger down makes it negative
			// and scrolls back up.
			int delta = pressY - pointerY;
			if (dragging) {
				scrollVelocity = dragYHistory[0] - pointerY;
				scrollOffset = scrollAtPress + delta;
				for (int idx = velocitySamples; idx > 0; --idx) {
					dragYHistory[idx] = dragYHistory[idx - 1];
					dragXHistory[idx] = dragXHistory[idx - 1];
				}
				// Velocity is the oldest kept y minus the current y, divided by the number of
				// samples plus one. For example, 3 samples, an oldest y of 400 and a current y of
				// 340 give 60 / 4 = 15.
				scrollVelocity = (dragYHistory[velocitySamples] - pointerY)
						/ (velocitySamples + 1);
				if (velocitySamples < MAX_VELOCITY_SAMPLES) {
					++velocitySamples;
				}
				dragYHistory[0] = pointerY;
				dragXHistory[0] = pointerX;
			} else if (snapping) {
				pointerY /= 2;
				scrollOffset += pointerY;
				// The step ends; the next ticks bounce a page pushed above the top back, with no
				// kinetic scroll left from the swipe.
				if (Math.abs(pointerY) <= Theme.plainFontHeight / 2) {
					snapping = false;
					scrollVelocity = 0;
				}
			} else if (scrollOffset < 0) {
				// Bounce back above the top
				scrollOffset -= scrollOffset / 2;
				// With a 12 px font an offset of -40 goes to -20, -10 and -5, then is set to 0 and
				// the task stops.
				if (Math.abs(scrollOffset) <= Theme.plainFontHeight / 2) {
					scrollOffset = 0;
					stopScrollAnimation();
				}
			} else if (Math.abs(scrollVelocity) >= Theme.plainFontHeight / 2) {
				// Kinetic scrolling slows down each tick
				scrollVelocity = scrollVelocity * 80 / 100;
				scrollOffset += scrollVelocity;
			} else {
				stopScrollAnimation();
			}
			controller.repaintScreen(this);
			return;
		} catch (OutOfMemoryError ex) {
			controller.setBusy(true);
			return;
		} catch (Throwable ex) {
			return;
		}
	}

	/**
	 * The view always gets Theme.contentHeight rather than newHeight. The size is recorded before
	 * the update, so if the update throws, a later call with the same size is not retried.
	 */
	public final void sizeChanged(int newWidth, int newHeight) {
		if (newWidth == width && newHeight == height) {
			return;
		}
		width = newWidth;
		height = newHeight;
		int themeHeight = Theme.contentHeight;
		try {
			if (view.current() != null) {
				view.current().setWidth(newWidth);
				view.current().setHeight(themeHeight);
				view.current().setBounds(newWidth, themeHeight);
				view.resize(newWidth, themeHeight);
				view.current().invalidate();
			}
			return;
		} catch (OutOfMemoryError ex) {
			controller.setBusy(true);
			return;
		} catch (Throwable ex) {
			return;
		}
	}

	public final Displayable getDisplayable() {
		return controller.getDisplayable();
	}

	public final void repaint() {
		controller.repaintScreen(this);
	}

	public final void refresh() {
		Display.getDisplay(controller.getMidlet()).setCurrent(
				controller.getDisplayable());
	}

	/**
	 * Reports the theme's content height, not the canvas height; getWidth likewise reports the
	 * theme's screen width.
	 */
	public final int getHeight() {
		return Theme.contentHeight;
	}

	public final int getWidth() {
		return Theme.screenWidth;
	}

	/**
	 * Runs the action keyPressed chose: 6 toggles the menu and 8 removes the screen. Otherwise up
	 * and down snap by a page, and left, right and fire release the view's up, down and fire keys.
	 * pointerAction is cleared at the end, even after a failure.
	 */
	public final void keyReleased(int keyCode) {
		if (pendingScroll > 0) {
			return;
		}
		try {
			if (pointerAction == 6) {
				controller.toggleMenu();
			} else if (pointerAction == 8) {
				controller.removeScreen(this);
			} else {
				int gameAction;
				try {
					gameAction = controller.getCanvas().getGameAction(keyCode);
				} catch (Exception ex) {
					// A failed lookup counts as no game action, so the key code switch below
					// decides.
					gameAction = -1;
				}
				switch (gameAction) {
				case Canvas.UP:
					startSnap(-(Theme.contentHeight - Theme.plainFontHeight));
					break;

				case Canvas.LEFT:
					view.releaseKey(Canvas.UP);
					break;

				case Canvas.RIGHT:
					view.releaseKey(Canvas.DOWN);
					break;

				case Canvas.DOWN:
					startSnap(Theme.contentHeight - Theme.plainFontHeight);
					break;

				case Canvas.FIRE:
					view.releaseKey(gameAction);
					break;

				// Number keys reach this switch only when getGameAction gives them no arrow or
				// fire action.
				default:
					switch (keyCode) {
					case Canvas.KEY_NUM0:
					case Canvas.KEY_NUM8:
						startSnap(Theme.contentHeight - Theme.plainFontHeight);
						break;

					case Canvas.KEY_NUM2:
						startSnap(-(Theme.contentHeight - Theme.plainFontHeight));
						break;

					case Canvas.KEY_NUM4:
						view.releaseKey(Canvas.UP);
						break;

					case Canvas.KEY_NUM5:
						view.releaseKey(Canvas.FIRE);
						break;

					case Canvas.KEY_NUM6:
						view.releaseKey(Canvas.DOWN);
						break;

					default:
						break;
					}
					break;
				}
			}
		} catch (OutOfMemoryError ex) {
			controller.setBusy(true);
		} catch (Throwable ex) {
		}
		pointerAction = 0;
	}

	/**
	 * Left and right press the view's up and down keys, and down presses right. Up presses left
	 * unless the page is at or above the top, where it arms the menu toggle instead. Menu and
	 * removal actions only take effect in keyReleased.
	 */
	public final void keyPressed(int keyCode) {
		if (pendingScroll > 0) {
			return;
		}
		try {
			// Cleared first, so a key that sets no action leaves none from an earlier press for
			// keyReleased.
			pointerAction = 0;
			int gameAction;
			switch (gameAction = controller.getCanvas().getGameAction(keyCode)) {
			case Canvas.UP:
				if (inputEnabled) {
					if (scrollOffset <= 0) {
						pointerAction = 6;
					} else {
						view.pressKey(Canvas.LEFT);
					}
				}
				break;

			case Canvas.LEFT:
				if (inputEnabled) {
					view.pressKey(Canvas.UP);
				}
				break;

			case Canvas.RIGHT:
				if (inputEnabled) {
					view.pressKey(Canvas.DOWN);
				}
				break;

			case Canvas.DOWN:
				if (inputEnabled) {
					view.pressKey(Canvas.RIGHT);
				}
				break;

			case Canvas.FIRE:
				if (inputEnabled) {
					view.pressKey(gameAction);
				}
				break;

			default:
				switch (keyCode) {
				case Canvas.KEY_POUND:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM9:
					pointerAction = 8;
					break;

				case Canvas.KEY_STAR:
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM7:
					pointerAction = 6;
					break;

				case Canvas.KEY_NUM0:
				case Canvas.KEY_NUM8:
					if (inputEnabled) {
						view.pressKey(Canvas.RIGHT);
					}
					break;

				case Canvas.KEY_NUM2:
					if (inputEnabled) {
						if (scrollOffset <= 0) {
							pointerAction = 6;
						} else {
							view.pressKey(Canvas.LEFT);
						}
					}
					break;

				case Canvas.KEY_NUM4:
					if (inputEnabled) {
						view.pressKey(Canvas.UP);
					}
					break;

				case Canvas.KEY_NUM5:
					if (inputEnabled) {
						view.pressKey(Canvas.FIRE);
					}
					break;

				case Canvas.KEY_NUM6:
					if (inputEnabled) {
						view.pressKey(Canvas.DOWN);
					}
					break;

				default:
					// Soft keys
					if (keyCode == -7) {
						pointerAction = 8;
					} else if (keyCode == -6) {
						pointerAction = 6;
					}
					break;
				}
				break;
			}
		} catch (OutOfMemoryError ex) {
			controller.setBusy(true);
			return;
		} catch (Throwable ex) {
		}
	}

	/**
	 * Repeats go to the view without keyPressed's remapping: arrows pass through unchanged, 2, 4,
	 * 5 and 8 map to up, left, fire and down, and 0 and 6 map to right. No snap or menu action is
	 * armed.
	 */
	public final void keyRepeated(int keyCode) {
		if (pendingScroll > 0) {
			return;
		}
		try {
			int gameAction;
			switch (gameAction = controller.getCanvas().getGameAction(keyCode)) {
			case Canvas.UP:
				view.repeatKey(gameAction);
				return;

			case Canvas.LEFT:
				view.repeatKey(gameAction);
				return;

			case Canvas.RIGHT:
				view.repeatKey(gameAction);
				return;

			case Canvas.DOWN:
				view.repeatKey(gameAction);
				return;

			case Canvas.FIRE:
				view.repeatKey(gameAction);
				return;

			default:
				switch (keyCode) {
				case Canvas.KEY_NUM0:
				case Canvas.KEY_NUM6:
					view.repeatKey(Canvas.RIGHT);
					return;

				case Canvas.KEY_NUM2:
					view.repeatKey(Canvas.UP);
					return;

				case Canvas.KEY_NUM4:
					view.repeatKey(Canvas.LEFT);
					return;

				case Canvas.KEY_NUM5:
					view.repeatKey(Canvas.FIRE);
					return;

				case Canvas.KEY_NUM8:
					view.repeatKey(Canvas.DOWN);
					return;

				default:
					return;
				}
			}
		} catch (OutOfMemoryError ex) {
			controller.setBusy(true);
			return;
		} catch (Throwable ex) {
			return;
		}
	}

	public final int getTop() {
		return 0;
	}

	public final boolean isScrollable() {
		return false;
	}

	public final String getType() {
		return "fire";
	}

	public final boolean handleUrl(String url, String contentType) {
		return this.controller.handleUrl(url, contentType);
	}

	public final String getUserAgent() {
		return Theme.getUserAgent();
	}

	public final void setActive(boolean active) {
	}

	/**
	 * Saves cookies under the name the constructor loads them from, then saves the history; an
	 * IOException from the cookie save skips the history save.
	 */
	public final void storeSession() {
		try {
			this.cookieStore().save(Theme.appName + "_cookies");
			BrowserView.getHistory().save();
		} catch (IOException ex) {
		}
	}

	public final void clearCookies() {
		this.cookieStore().clear();
	}

	/**
	 * Draws one-pixel lines in the colours ThemeFile.gradientColors returns: one line per column
	 * for "horizontal" and one per row for any other direction, including null.
	 */
	public static Image createGradientImage(int width, int height,
			int startColor, int endColor, String direction) {
		Image image;
		Graphics graphics = (image = Image.createImage(width, height))
				.getGraphics();
		if ("horizontal".equals(direction)) {
			int[] colors = ThemeFile.gradientColors(startColor, endColor, width);
			for (int n = 0; n < width; ++n) {
				graphics.setColor(colors[n]);
				graphics.drawLine(n, 0, n, height);
			}
		} else {
			int[] colors = ThemeFile.gradientColors(startColor, endColor, height);
			for (int n = 0; n < height; ++n) {
				graphics.setColor(colors[n]);
				graphics.drawLine(0, n, width, n);
			}
		}
		return image;
	}
}
