/*
 * Base for full-screen views that turns key releases and pointer taps into bottom-bar actions. A
 * press or key stores a zone in the static state field, shared by every screen, and dispatchAction
 * acts on it: 6 toggles the menu and 8 removes this screen via the static navigator host. A
 * pointer action fires only if the release lands in the press zone without a drag.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenView implements Screen {
	protected static AppHost navigator;
	protected static Displayable display;
	public int scrollOffset;
	protected String title = "";
	/**
	 * Zone of the current press or key: 0 none, 6, 7 or 8 for the bottom-bar thirds.
	 */
	public static int state = 0;

	boolean dragging;
	int lastX;
	int lastY;
	/**
	 * Pointer samples; slot 0 holds the latest point and subclasses use the other slots.
	 */
	int[] pressY = new int[4];
	int[] pressX = new int[4];

	public int width;

	public int height;

	static NewsItem activeItem =null;

	/**
	 * Only points below screenHeight - bottomOffset get a zone: with screenWidth 240, x 50 gives
	 * 6, x 200 gives 8, x 120 gives 7, and any higher point gives 0.
	 */
	public static int zoneFor(int x, int y) {
		int zone = 0;
		// bottom bar: 6 left, 7 middle, 8 right
		if(y>Theme.screenHeight-Theme.bottomOffset)
			if(x<Theme.screenWidth/3)
				zone=6;
			else if(x>Theme.screenWidth*2/3)
				zone=8;
			else zone=7;
		return zone;
	}


	public void paint(Graphics g) {
	}

	void onLeft(){}
	void onUp(){}
	void onNext(){}
	void onRight(){}
	void onSelect(){}
	void onDown(){}
	void onKeyZero(){}

	/**
	 * State is cleared first, so navigation keys leave dispatchAction nothing to do; only the
	 * listed soft and corner keys set 6 or 8 before the final dispatch.
	 */
	public void keyReleased(int keyCode) {
		state = 0;
		switch (navigator.getGameAction(keyCode)) {
		case Canvas.RIGHT:
			onRight();
			break;
		case Canvas.DOWN:
			onDown();
			break;
		case Canvas.UP:
			onUp();
			break;
		case Canvas.FIRE:
			onSelect();
			break;
		case Canvas.LEFT:
			onLeft();
			break;
		default:
			switch (keyCode) {
			case Canvas.KEY_NUM3:
			case Canvas.KEY_POUND:
			case -7:
			case Canvas.KEY_NUM9:
				state = 8;
				break;
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_STAR:
			case -6:
				state = 6;
				break;
			case Canvas.KEY_NUM2:
				onUp();
				break;
			case Canvas.KEY_NUM6:
				onRight();
				break;
			case Canvas.KEY_NUM5:
				onSelect();
				break;
			case Canvas.KEY_NUM0:
				onKeyZero();
				break;
			case Canvas.KEY_NUM8:
				onDown();
				break;
			case Canvas.KEY_NUM4:
				onLeft();
				break;
			}
			break;
		}
		dispatchAction();
	}

	public void keyPressed(int keyCode) {

	}

	public final void keyRepeated(int keyCode) {
	}

	public void pointerPressed(int x, int y) {
		dragging = false;
		pressX[0] = x;
		pressY[0] = y;
		state = zoneFor(x,y);
	}

	public void pointerReleased(int x, int y) {
		if (zoneFor(x,y) == state) {
			if (!dragging)
				dispatchAction();
		}
	}

	final void dispatchAction() {
		switch (state) {
		case 6:
			navigator.toggleMenu();
			break;
		case 8:
			navigator.removeScreen(this);
			break;
		}
	}

	public void pointerDragged(int x, int y) {
		lastY = y;
		lastX = x;
		if (!dragging) {
			int deltaY = lastY - pressY[0];
			int deltaX = lastX - pressX[0];
			// A move beyond boldFontHeight on either axis becomes a drag and clears state, so the
			// release dispatches nothing.
			if (Math.abs(deltaY) > Theme.boldFontHeight
					|| Math.abs(deltaX) > Theme.boldFontHeight) {
				dragging = true;
				state = 0;
				navigator.repaintScreen(this);
			}
		}
	}

	public void sizeChanged(int newWidth, int newHeight) {
		width = newWidth;
		height = newHeight;
	}

	public int getHeight() {
		return Theme.contentHeight;
	}

	public int getTop() {
		return scrollOffset;
	}
	public final String getType(){
		return title;
	}
	
	public final Displayable getDisplayable() {
		return display;
	}

	public boolean isScrollable(){
		return false;
	}
	
	/**
	 * Fits the image in the box keeping its aspect ratio: 200x100 into 100x100 gives xRatio 0.5,
	 * yRatio 1.0, so 100x50. Returns null if anything throws.
	 */
	public static Image scaleImage(Image image, int destWidth, int destHeight) {
		Image newImage;
		try {
			int srcWidth = image.getWidth();
			int srcHeight = image.getHeight();

			float xRatio = (float) destWidth / srcWidth;
			float yRatio = (float) destHeight / srcHeight;

			destWidth = xRatio > yRatio ? (int) (srcWidth * yRatio)
					: (int) (srcWidth * xRatio);
			destHeight = xRatio > yRatio ? (int) (srcHeight * yRatio)
					: (int) (srcHeight * xRatio);

			newImage = Image.createImage(destWidth, destHeight);
			Graphics g = newImage.getGraphics();

			// Each target pixel is a 1x1 clip over the whole source, shifted so source pixel
			// x*srcWidth/destWidth lands on x: at ratio 2, x 10 draws at -10 and shows source
			// pixel 20.
			for (int y = 0; y < destHeight; y++) {
				for (int x = 0; x < destWidth; x++) {
					g.setClip(x, y, 1, 1);
					int dx = x - (x * srcWidth / destWidth);
					int dy = y - (y * srcHeight / destHeight);
					g.drawImage(image, dx, dy, Graphics.LEFT | Graphics.TOP);
				}
			}
		} catch (Throwable t) {
			return null;
		}
		return newImage;
	}
}
