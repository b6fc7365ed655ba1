/*
 * Stand-in for the JSR-135 (Mobile Media API) VideoControl, which MicroEmulator 2.0.4 does not
 * ship. It declares only the members the application calls; the stand-in player beside
 * javax.microedition.media.Manager implements it. Build and test classpath only, never a MIDlet jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	/** In JSR-135 this constant comes from GUIControl: the display is an lcdui Item. */
	int USE_GUI_PRIMITIVE = 0;

	/** The video is drawn straight onto the given Canvas. */
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setDisplayLocation(int x, int y);

	int getDisplayWidth();
}
