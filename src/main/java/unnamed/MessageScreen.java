/*
 * Shows a text message in an lcdui form whose one added command removes it from the controller's
 * screen stack. The input, paint, tick and size hooks of Screen and Tickable do nothing here, and
 * getDisplayable hands the controller the form itself to display.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Read-only form showing one message with a single back command.
 */
public final class MessageScreen extends Form implements Screen, Tickable, CommandListener {
	
	private AppHost controller;
	private Command closeCommand = new Command(Strings.msgBack, Command.BACK, 1);
	private String message;
	
	public MessageScreen(AppHost controller, String message) {
		super("NewsCloud");
		new Command(Strings.msgOk, Command.SCREEN, 1);
		new Command(Strings.msgBack, Command.BACK, 1);
		this.controller  = controller;
		this.message = message;
		
		// A null message leaves the form empty. Otherwise surrounding whitespace is trimmed.
		if (message != null) {
			append(message.trim());
		}
		
		addCommand(closeCommand);
		// The form is its own listener, so the back command arrives at commandAction.
		setCommandListener(this);
	}

	public final void keyPressed(int keyCode) {
		
	}

	public final void pointerPressed(int x, int y) {
		
	}

	public final void pointerReleased(int x, int y) {
		
	}

	public final void pointerDragged(int x, int y) {
		
	}

	public final void paint(Graphics g) {
		
	}

	public final Displayable getDisplayable() {
		return this;
	}

	public final void commandAction(Command c, Displayable d) {
		try {
			// Both branches remove the screen, so any command closes it.
			if (c != closeCommand) {
				controller.removeScreen(this);
			}
			else {
				controller.removeScreen(this);
			}
		}
		catch (OutOfMemoryError e) {
			controller.setBusy(true);
		}
		catch (Throwable t) {
			
		}
	}

	public final void setActive(boolean flag) {
		
	}
	
	public final void tick() {
		
	}

	public final void keyReleased(int keyCode) {

	}

	public final void keyRepeated(int keyCode) {

	}

	public final String getType() {
		return "j2me";
	}

	public final void sizeChanged(int w, int h) {

	}

	/**
	 * Reports top 0 and no scrolling.
	 */
	public final int getTop() {
		return 0;
	}

	public final boolean isScrollable() {
		return false;
	}

}
