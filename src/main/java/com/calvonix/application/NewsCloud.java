/*
 * Runs the MIDlet lifecycle. The constructor builds the controller and the browser screen. An
 * integer state then decides which lifecycle calls reach the controller: 1 means constructed, 2
 * started, 3 paused by the controller and 4 destroyed. The state is held at 0 while a controller
 * call is in progress.
 */
package com.calvonix.application;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BrowserView;
import unnamed.Destroyable;
import unnamed.ThemeFile;

public class NewsCloud extends MIDlet implements Destroyable {
	private int state = 0;

	private AppController controller = null;
	private WebPageScreen screen;

	public NewsCloud() {
		controller = new AppController(this, this);
		try {
			BrowserView view = BrowserView.create(Display.getDisplay(this));
			ThemeFile themeFile = new ThemeFile("file://theme.properties");
			themeFile.mode = 0;
			themeFile.quality = 0;
			themeFile.depth = 0;
			BrowserView.configure(themeFile);
			view.setActive(false);
			screen = new WebPageScreen(this, controller, view);
			BrowserView.activeScreen = screen;
		} catch (Throwable e) {
		}
		// If building the view threw, screen still holds its default null here, and that null is
		// what the controller receives.
		controller.setBrowser(screen);
		state = 1;
	}

	public void startApp() {
		if (state == 1) {
			try {
				// If start runs out of memory the state stays 0, so later startApp calls neither
				// retry nor restore.
				state = 0;
				controller.start();
				state = 2;
			} catch (OutOfMemoryError e) {
				controller.setBusy(true);
			}
		} else if (state == 2) {
			controller.onShow();
		}
	}

	public void pauseApp() {
		if (state == 2) {
			controller.onHide();
		}
	}

	public void destroyApp(boolean unconditional) {
		if (state == 2 || state == 3) {
			shutdown();
		}
	}

	private void shutdown() {
		state = 0;
		// State 0 during teardown means a re-entrant destroyApp or stateControlDestroy call made
		// from inside the controller skips shutdown instead of running it twice.
		controller.stateControlDestroy();
		state = 4;
	}

	public void stateControlStart() {
		resumeRequest();
	}

	public void stateControlStop() {
		if (state == 2) {
			state = 0;
			controller.pause();
			state = 3;
		}
		// notifyPaused is sent in every state, not only after a real pause from state 2.
		notifyPaused();
	}

	public void stateControlDestroy() {
		try {
			if (state == 2 || state == 5 || state == 3) {
				shutdown();
			}
		} catch (OutOfMemoryError e) {
		} catch (Throwable e) {
		}
		notifyDestroyed();
	}
}
