/*
 * Hosts a stack of screens on one full-screen canvas: key and pointer events go to the top screen
 * of the ScreenStack, and visibility events go to the AppHost, unless suspended is set. Drawing is
 * incremental. queueScreen, refreshScreens and sizeChanged fill three pending slots: the title
 * bar, the topmost non-scrollable base screen and a scrollable overlay. paint draws each filled
 * slot, empties it and shades the area behind an overlay. On pointer devices paint then adds a
 * bottom bar with soft-key arrows whose coordinates sizeChanged computes; the slots are shared by
 * these synchronized methods.
 */
package com.calvonix.application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AppHost;
import unnamed.MessagePopup;
import unnamed.Screen;
import unnamed.ScreenStack;
import unnamed.ScreenView;
import unnamed.Theme;

public final class SoftKeyCanvas extends GameCanvas {
	private AppHost midlet;
	private ScreenStack screens;
	private MessagePopup titleBar;

	private int canvasWidth = 0;
	private int canvasHeight = 0;
	private boolean needsClear = false;

	/**
	 * Arrow vertices: X runs from the left edge, Y is measured up from the bottom, so paint draws
	 * each point at canvasHeight minus Y.
	 */
	private int[] leftArrowX = new int[3];
	private int[] leftArrowY = new int[3];

	private int[] rightArrowX = new int[3];
	private int[] rightArrowY = new int[3];

	private int[] feedArrowX = new int[3];
	private int[] feedArrowY = new int[3];

	/**
	 * Built by sizeChanged only on pointer devices, and paint draws it only under the same
	 * condition.
	 */
	private static Image barGradient;

	/**
	 * While true, the input and visibility callbacks and sizeChanged return at once.
	 */
	public boolean suspended = false;

	/**
	 * Screens waiting for the next paint; paint draws each one and sets its slot back to null, so
	 * a screen is drawn once per queueing.
	 */
	private Screen pendingTop;
	private Screen pendingBase;
	private Screen pendingOverlay;

	/**
	 * One-pixel-high, half-transparent dark row, drawn once per row to shade a band of the canvas.
	 */
	public static Image shadowRow;

	/**
	 * Set when the band behind the overlay must be shaded again; paint clears it after drawing the
	 * shade.
	 */
	private boolean redrawBackground = false;

	/*
	 * Constructor
	 *
	 * The SoftKeyCanvas forwards key and pointer input to the top screen
	 * and draws the lower bar with its gradient and arrows
	 *
	 */
	public SoftKeyCanvas(AppHost midlet, ScreenStack screens) {
		// false leaves key events delivered to keyPressed and the other key callbacks.
		super(false);
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.screens = screens;
		this.titleBar = new MessagePopup(midlet, this);
		this.titleBar.sizeChanged(this.getWidth(), this.getHeight());

		// canvasWidth and canvasHeight start at 0, so unless the canvas reports 0 by 0 this runs
		// the full layout.
		this.sizeChanged(this.getWidth(), this.getHeight());
	}
	
	public final synchronized void paint(Graphics g) {
		if (!midlet.isShown()) {
			return;
		}
		// A zero size means sizeChanged has not laid out yet or last got 0 by 0, so only shade is
		// drawn.
		if (g == null || canvasWidth == 0 || canvasHeight == 0) {
			// The shadow row exists only once a real size has arrived.
			if (g != null && shadowRow != null) {
				for (int y = 0; y < Theme.contentHeight; y++) {
					g.drawImage(shadowRow, 0, y, 0);
				}
			}
			return;
		}
		try {
		    Screen front = screens.peek();
		    // With no screen, or a screen of type j2me on top, this canvas draws nothing.
		    if (front==null || front.getType().equals("j2me")) {
		        return;
		    }
		    
			// Set by sizeChanged so the first paint after a resize wipes the whole canvas white
			// before any layer is drawn.
			if (needsClear) {
				g.setClip(0, 0, getWidth(), getHeight());
				needsClear = false;
				g.setColor(0xffffff);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			
			// Layers go title bar, base, shade, overlay, bottom bar; each later one is drawn over
			// the earlier ones.
			if (pendingTop != null) {
				pendingTop.sizeChanged(canvasWidth, canvasHeight);

				int top = titleBar.getHeight();

				g.setClip(0, 0, canvasWidth, top);
				pendingTop.paint(g);

				pendingTop = null;
			}

			if (pendingBase != null) {
				int top = titleBar.getHeight();
				// Example: base height 300, title bar 20 and a scrollable front of height 100 give
				// a clip 180 rows tall from row 20, leaving the overlay's rows to the overlay.
				int baseHeight = pendingBase.getHeight() - top;

				// Repainting the base wipes the shade, so the shade is redrawn when an overlay is
				// on top or waiting.
				if (front.isScrollable() || pendingOverlay != null) {
					if (pendingOverlay != null) {
					    pendingOverlay.sizeChanged(canvasWidth, canvasHeight);
					}
					
					redrawBackground = true;
				}

				if (front.isScrollable()) {
				    front.sizeChanged(canvasWidth, canvasHeight);
				    baseHeight -= front.getHeight();
				}
				
				pendingBase.sizeChanged(canvasWidth, canvasHeight);
				g.setClip(0, top, canvasWidth, baseHeight);
				pendingBase.paint(g);

				pendingBase = null;
			}

			if (redrawBackground && front.isScrollable()) {
				redrawBackground = false;
				// Shadow rows run from the bottom of the title bar to front.getTop() plus one
				// Theme.lineHeight.
				for (int y = titleBar.getHeight(), end = front.getTop() + Theme.lineHeight; y < end; y++) {
					g.drawImage(shadowRow, 0, y, 0);
				}
			}

			if (pendingOverlay != null) {
			    int top = pendingOverlay.getTop();
			    int h = pendingOverlay.getHeight();
			    
			    g.setClip(0, top, canvasWidth, h);
			    pendingOverlay.paint(g);
			    
			    pendingOverlay = null;
			}

			// The bottom bar and arrows appear only on pointer devices, matching sizeChanged,
			// which builds barGradient only then.
			if (!hasPointerEvents()) {
				return;
			}

			g.setClip(0, canvasHeight - Theme.bottomOffset, getWidth(), Theme.bottomOffset);
			g.drawImage(barGradient, 0, canvasHeight - Theme.bottomOffset, 0);

			Screen screen = screens.peek();
			// The left arrow shows on every screen type except menu and option; its color changes
			// when ScreenView.state is 6.
			if (!screen.getType().equals("menu") && !screen.getType().equals("option")) {
				if (ScreenView.state == 6) {
					g.setColor(0x9898fb);
				} else {
					g.setColor(0x228b22);
				}

				g.setClip(leftArrowX[0], canvasHeight - leftArrowY[2], leftArrowX[1], canvasHeight - leftArrowY[0]);
				g.fillTriangle(
				    leftArrowX[0], canvasHeight - leftArrowY[0],
				    leftArrowX[1], canvasHeight - leftArrowY[1],
				    leftArrowX[2], canvasHeight - leftArrowY[2]);
			}
			
			// The right slot shows a triangle on option and most other types, a square on main
			// once isFeedLoaded is true, and nothing on main before that.
			if (screen.getType().equals("option")) {
                if (ScreenView.state == 8) {
                    g.setColor(0x9898fb);
                } else {
                    g.setColor(0xa0522d);
                }

                g.setClip(rightArrowX[0], canvasHeight - rightArrowY[2], rightArrowX[1], canvasHeight
                        - rightArrowY[1]);
                g.fillTriangle(rightArrowX[0], canvasHeight - rightArrowY[0], rightArrowX[1],
                        canvasHeight - rightArrowY[1], rightArrowX[2], canvasHeight - rightArrowY[2]);
			} else if (screen.getType().equals("main")) {
				if (midlet.isFeedLoaded()) {
					if (ScreenView.state == 8) {
						g.setColor(0x9898fb);
					} else {
						g.setColor(0xff0000);
					}
					
					// A square half the bar height: with bottomOffset 40 it is 20 by 20 at
					// (rightArrowX[0], canvasHeight - 30).
					int width = Theme.bottomOffset / 2;
					int height = width;
					g.setClip(rightArrowX[0], canvasHeight - rightArrowY[2], width, height);
					g.fillRect(rightArrowX[0], canvasHeight - rightArrowY[2], width, height);
				}
			} else {
				if (ScreenView.state == 8) {
					g.setColor(0x9898fb);
				} else {
					g.setColor(0xa0522d);
				}
				
				g.setClip(rightArrowX[0], canvasHeight - rightArrowY[2], rightArrowX[1], canvasHeight - rightArrowY[1]);
				g.fillTriangle(
				    rightArrowX[0], canvasHeight - rightArrowY[0], 
				    rightArrowX[1], canvasHeight - rightArrowY[1],
				    rightArrowX[2], canvasHeight - rightArrowY[2]);

				// The middle arrow is shown on "feed" only when getItemCount() is above 0, and
				// always on "setup".
				if (screen.getType().equals("feed") && midlet.getItemCount() > 0 || screen.getType().equals("setup")) {
					// The highlight color is used when ScreenView.state is 2 or 7.
					if (ScreenView.state == 2 || ScreenView.state == 7) {
						g.setColor(0x9898fb);
					} else {
						g.setColor(0xff);
					}

					g.setClip(feedArrowX[0], canvasHeight - feedArrowY[1], feedArrowX[1], canvasHeight - feedArrowY[2]);
					g.fillTriangle(feedArrowX[0], canvasHeight - feedArrowY[0], feedArrowX[1], canvasHeight - feedArrowY[1],
							feedArrowX[2], canvasHeight - feedArrowY[2]);
				}
			}
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError while drawing is reported through setBusy(true); other errors
			// are caught, so none leaves paint.
			midlet.setBusy(true);
		} catch (Throwable e) {
			e.printStackTrace();
			new StringBuffer().append("paint ").append(e).toString();
		}
	}

	/**
	 * Forwards to whichever screen is on top when the event arrives; errors are caught so none
	 * leaves the callback.
	 */
	public final void keyPressed(int keyCode) {
		if (suspended) {
            return;
		}
		try {
			screens.peek().keyPressed(keyCode);
		} catch (OutOfMemoryError e) {
			midlet.setBusy(true);
		} catch (Throwable e) {
			new StringBuffer().append("canvas1 ").append(e).toString();
		}
	}

	public final void keyReleased(int keyCode) {
		if (suspended) {
            return;
		}
		try {
			screens.peek().keyReleased(keyCode);
		} catch (OutOfMemoryError e) {
			midlet.setBusy(true);
		} catch (Throwable e) {
			new StringBuffer().append("canvas2 ").append(e).toString();
		}
	}

	public final void keyRepeated(int keyCode) {
		if (suspended) {
            return;
		}
		try {
			screens.peek().keyRepeated(keyCode);
		} catch (OutOfMemoryError e) {
			midlet.setBusy(true);
		} catch (Throwable e) {
			new StringBuffer().append("canvas3 ").append(e).toString();
		}
	}

	public final void pointerPressed(int x, int y) {
		if (suspended) {
            return;
		}
		try {
			screens.peek().pointerPressed(x, y);
		} catch (OutOfMemoryError e) {
			midlet.setBusy(true);
		} catch (Throwable e) {
			new StringBuffer().append("canvas4 ").append(e).toString();
		}
	}

	public final void pointerReleased(int x, int y) {
		if (suspended) {
            return;
		}
		try {
			screens.peek().pointerReleased(x, y);
		} catch (OutOfMemoryError e) {
			midlet.setBusy(true);
		} catch (Throwable e) {
			new StringBuffer().append("canvas5 ").append(e).toString();
		}
	}

	public final void pointerDragged(int x, int y) {
		if (suspended) {
            return;
		}
		try {
			screens.peek().pointerDragged(x, y);
		} catch (OutOfMemoryError e) {
			midlet.setBusy(true);
		} catch (Throwable e) {
			new StringBuffer().append("canvas6 ").append(e).toString();
		}
	}

	/**
	 * Visibility changes go to the host, not to the screens.
	 */
	public final void showNotify() {
		if (suspended) {
            return;
		}
		try {
			midlet.onShow();
		} catch (Throwable e) {
			new StringBuffer().append("canvas7 ").append(e).toString();
		}
	}

	public final void hideNotify() {
		if (suspended) {
            return;
		}
		try {
			midlet.onHide();
		} catch (Throwable e) {
			new StringBuffer().append("canvas8 ").append(e).toString();
		}
	}

	public final synchronized void sizeChanged(int w, int h) {
		try {
			if (suspended) {
			    return;
			}
			
			// At the stored size there is nothing to redo; resetLayout zeroes the size to get past
			// this check.
			if (this.canvasWidth == w && this.canvasHeight == h) {
				return;
			}

			// 0 by 0 is stored without layout, so paint then draws only shade rows.
			if (w == 0 && h == 0) {
				this.canvasWidth = w;
				this.canvasHeight = h;
				return;
			}

			// Theme is updated first; the bar geometry below reads Theme.bottomOffset and
			// Theme.screenWidth.
			Theme.setScreenSize(w, h, hasPointerEvents());

			int[] colors = new int[w];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = 0x80222222;
			}

			// Alpha 0x80 with processAlpha true gives a half-transparent dark row as wide as the
			// canvas.
			shadowRow = Image.createRGBImage(colors, w, 1, true);

			if (hasPointerEvents()) {
				int halfBar = Theme.bottomOffset / 2;
				int width = getWidth();

					this.barGradient = midlet.createGradientImage(Theme.screenWidth, Theme.bottomOffset, 0x80222222, 0x80ffffff,
							"vertical");

					// Example with bottomOffset 40 and width 240: halfBar is 20, and the left
					// arrow is (10,10),(30,10),(30,30), measured up from the bottom.
					this.leftArrowX[0] = halfBar / 2;
					this.leftArrowY[0] = halfBar / 2;
					this.leftArrowX[1] = this.leftArrowX[0] + halfBar;
					this.leftArrowY[1] = this.leftArrowY[0];
					this.leftArrowX[2] = this.leftArrowX[0] + halfBar;
					this.leftArrowY[2] = this.leftArrowY[0] + halfBar;
	
					// In the same example the right arrow is (210,20),(230,10),(230,30), a
					// triangle pointing left with its tip at x 210.
					this.rightArrowX[0] = width - halfBar * 3 / 2;
					this.rightArrowY[0] = halfBar;
					this.rightArrowX[1] = this.rightArrowX[0] + halfBar;
					this.rightArrowY[1] = halfBar / 2;
					this.rightArrowX[2] = this.rightArrowX[0] + halfBar;
					this.rightArrowY[2] = halfBar * 3 / 2;
	
					// In the same example this arrow is (110,30),(130,30),(120,10); its apex lies
					// nearer the bottom edge, so it points down.
					this.feedArrowX[0] = (width - halfBar) / 2;
					this.feedArrowY[0] = halfBar * 3 / 2;
					this.feedArrowX[1] = this.feedArrowX[0] + halfBar;
					this.feedArrowY[1] = halfBar * 3 / 2;
					this.feedArrowX[2] = this.feedArrowX[0] + halfBar / 2;
					this.feedArrowY[2] = halfBar / 2;
				}

			// After a resize the top screen is queued as overlay if it is scrollable, and the
			// topmost non-scrollable screen is queued as base.
			Screen top = screens.peek();
			if (top != null) {
			    if (top.isScrollable()) {
			        pendingOverlay = top;
			    }
			    
                Vector stack = screens.getStack();
                for (int i = stack.size() - 1; i >= 0; i--) {
                    Screen screen = (Screen) stack.elementAt(i);
                    
                    if (!screen.isScrollable()) {
                        pendingBase = screen;
                        break;
                    }
                }
			}
			
			// Size is stored only after layout, so if an error stops the layout, a later call with
			// the same size runs it again.
			this.canvasWidth = w;
			this.canvasHeight = h;
			
			midlet.setSize(w, h);
			
			// The white clear covers pixels left from the old size before the queued layers draw.
			needsClear = true;
			repaint();
		} catch (OutOfMemoryError e) {
			midlet.setBusy(true);
		} catch (Throwable e) {
			new StringBuffer().append("canvas9 ").append(e).toString();
		}
	}
	
	public final synchronized void queueScreen(Screen screen) {
		// Queue the screen for the next paint
		if (screen == titleBar) {
			if (screen == pendingTop) {
                return;
			}
			pendingTop = screen;
		} else {
			if (screen.isScrollable()) {
			    if (screen == pendingOverlay) {
                    return;
			    }
			    pendingOverlay = screen;
			} else {
				// A non-scrollable screen is accepted only if it is the topmost non-scrollable
				// one: with stack [A, B, O] and O scrollable, B is queued and A is ignored.
				Vector stack = screens.getStack();
				Screen topScreen = null;
				for (int i = stack.size() - 1; i >= 0; i--) {
					Screen test = (Screen) stack.elementAt(i);

					if (test.isScrollable()) {
						continue;
					}

					if (test == screen) {
					    topScreen = screen;
					}
					
					break;
				}

				if (topScreen == null) {
					return;
				}
				
				if (topScreen == pendingBase) {
                    return;
				}

				pendingBase = screen;
			}
		}
		repaint();
	}

	/**
	 * Any error from showMessage is ignored.
	 */
	public final void showTitle(String value) {
		try {
			// Draw title bar
			titleBar.showMessage(value);
		} catch (Throwable e) {
		}
	}

	// Queue a screen; an overlay also gets its shaded background redrawn
	public final synchronized void queueScreenRedraw(Screen screen) {
		// redrawBackground yields shade only while the front screen is scrollable, since paint
		// checks both.
		if (screen.isScrollable()) {
            redrawBackground = true;
		}
		
		queueScreen(screen);
	}

	// Redo the whole screen
	public final synchronized void refreshScreens() {
	    // All slots are emptied first so the duplicate checks in queueScreen skip no screen.
	    redrawBackground = false;

		pendingTop = null;
		pendingBase = null;
		pendingOverlay = null;
		
		queueScreen(titleBar);
		Vector stack = screens.getStack();
		
		// Walks down from the top, queueing scrollable screens until the first non-scrollable one,
		// which queueScreen accepts as base because it is the topmost such screen.
		for (int i = stack.size() - 1; i >= 0; i--){
		    Screen screen = (Screen) stack.elementAt(i);
		    
		    queueScreen(screen);
		    if (!screen.isScrollable()) {
                break;
		    }
		}
	}

	public final synchronized void resetLayout() {
	    redrawBackground = false;
	    
		pendingTop = null;
		pendingBase = null;
		pendingOverlay = null;
		
		// Force canvas to be resized again to render correct layout
		canvasWidth = 0;
		canvasHeight = 0;
		// While suspended, sizeChanged returns early and the size stays 0, so paint draws only
		// shade until a later size change.
		sizeChanged(getWidth(), getHeight());
	}

}
