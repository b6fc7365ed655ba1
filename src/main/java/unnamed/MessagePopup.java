package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
Displays a transient notification.
*/
public final class MessagePopup implements Screen, Tickable {
	
	/**
	Identifies this component to the manager.
	*/
	public String getType() {
		return "popup";
	}
	
	private AppHost displayManager;
	private Displayable displayable;
	/**
	 * displayTime is in milliseconds and serves as both the delay and the period of the timer, so
	 * each message stays up for 1500 ms.
	 */
	private int slideOffset, scrollY, width, height, popupHeight, displayTime = 1500;
	private ScheduledTask timer;
	private Vector messages = new Vector();
	private ItemBuffer currentMessage;
	
	/**
	Associates this component with the display and manager.
	*/
	public MessagePopup(AppHost displayManager, Displayable displayable) {
		this.displayManager = displayManager;
		this.displayable = displayable;
	}
	
	/**
	Called to size this component to the display. Drops pending messages.
	*/
	public final void sizeChanged(int screenWidth, int screenHeight) {
		if (screenWidth != width || screenHeight != height) {
			// A new size resets the offsets and trims the queue, because queued lines were
			// centered for the old width.
			slideOffset = 0;
			scrollY = 0;
			width = screenWidth;
			height = screenHeight;
			showMessage(null);
		}
	}
	
	/**
	Paints this display during a callback. Not synchronized: it runs under the canvas lock, which
	tick and showMessage take while holding this one.
	*/
	public final void paint(Graphics g) {
		if (currentMessage == null) {
			return;
		}
		
		try {
			g.setColor(0xFFEEEE);
			g.fillRect(0, 0, width, popupHeight);
			g.setColor(0xFF0000);
			g.drawLine(0, popupHeight - 1, width, popupHeight - 1);
			
			g.setColor(0x000000);
			g.setFont(Theme.smallPlainFont);
			// count is the index of the last line. Lines are stacked up from the bottom of the
			// popup, and values holds each line's x.
			if (currentMessage.count == 0) {
				g.drawString(currentMessage.names[0], currentMessage.values[0], popupHeight - 1 * Theme.smallPlainFontHeight, Graphics.TOP | Graphics.LEFT);
			} else if (currentMessage.count == 1) {
				g.drawString(currentMessage.names[0], currentMessage.values[0], popupHeight - 2 * Theme.smallPlainFontHeight, Graphics.TOP | Graphics.LEFT);
				g.drawString(currentMessage.names[1], currentMessage.values[1], popupHeight - 1 * Theme.smallPlainFontHeight, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(currentMessage.names[0], currentMessage.values[0], popupHeight - 3 * Theme.smallPlainFontHeight, Graphics.TOP | Graphics.LEFT);
				g.drawString(currentMessage.names[1], currentMessage.values[1], popupHeight - 2 * Theme.smallPlainFontHeight, Graphics.TOP | Graphics.LEFT);
				g.drawString(currentMessage.names[2], currentMessage.values[2], popupHeight - 1 * Theme.smallPlainFontHeight, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Throwable ex) {
			new StringBuffer().append("popup").append(" ").append(ex).toString();
		}
	}
	
	/**
	Called by the timer to remove the next message from the queue.
	*/
	public final synchronized void tick() {
		try {
			if (messages.isEmpty()) {
				return;
			}
			
			// The message on screen leaves the queue (a third message may have dropped it already),
			// which advances the queue.
			messages.removeElement(currentMessage);
			
			//If no more messages, shut down the timer
			if (messages.isEmpty()) {
				if (timer != null) {
					displayManager.cancelTask(timer);
					timer = null;
				}
				
				// A height of zero collapses the popup until the next message arrives.
				popupHeight = 0;
				displayManager.repaintScreen(this);
				
			} else {
				//Display pending message
				currentMessage = (ItemBuffer) messages.firstElement();
				popupHeight = Theme.lineHeight;
				displayManager.repaintScreen(this);
			}
		} catch (Throwable ex) {
			new StringBuffer().append("popup").append(" ").append(ex).toString();
		}
	}
	
	/**
	Queues a temporary notification, split into centered lines.
	A null message drops the pending messages.
	*/
	public final synchronized void showMessage(String message) {
		if (message == null) {
			//Cancel pending messages
			for (int i = 1; i < messages.size(); i++) {
				messages.removeElementAt(i);
			}
			return;
		}
		
		ItemBuffer textLines = new ItemBuffer();
		textLines.names[0] = "";
		// Builds at most names.length lines; count is the index of the line being filled.
		for (int i = 0; i < message.length() && textLines.count < textLines.names.length; i++) {
			boolean newLine = false;
			if (message.charAt(i) == '\n') {
				newLine = true;
			} else {
				textLines.names[textLines.count] += message.charAt(i);
				int stringWidth = Theme.smallPlainFont.stringWidth(textLines.names[textLines.count]);
				// Centering offset: a width of 240 and a text width of 100 give x = 70.
				textLines.values[textLines.count] = (width - stringWidth) / 2;
				// A line wider than the screen minus two character widths ends the message, and
				// the rest of the text is dropped.
				if (stringWidth > width - 2 * Theme.charWidth) {
					break;
				}
			}
			
			if (newLine) {
				// A break after the last line ends the message, and the rest of the text is dropped.
				if (textLines.count == textLines.names.length - 1) {
					break;
				}
				textLines.count++;
				textLines.names[textLines.count] = "";
				while (i + 1 < message.length() && message.charAt(i + 1) == ' ') {
					i++;
				}
			}
		}
		
		messages.addElement(textLines);
		// Adding a third message drops the oldest one, which is the head.
		if (messages.size() >= 3) {
			messages.removeElementAt(0);
		}
		
		//Start the timer
		if (timer == null) {
			currentMessage = (ItemBuffer) messages.firstElement();
			popupHeight = Theme.lineHeight;
			displayManager.repaintScreen(this);
			timer = displayManager.scheduleTask(this, displayTime, displayTime);
		}
	}
	
	/**
	Retrieves the current height of the popup.
	*/
	public final int getHeight() {
		return popupHeight;
	}
	
	/**
	Retrieves the top of the popup.
	*/
	public final int getTop() {
		return 0;
	}
	
	/**
	Handles the pressing of keys. Not implemented.
	*/
	public final void keyPressed(int type) {
	}
	
	/**
	Not implemented.
	*/
	public final void keyReleased(int type) {
	}
	
	/**
	Not implemented.
	*/
	public final void keyRepeated(int type) {
	}
	
	/**
	Not implemented.
	*/
	public final void pointerPressed(int x, int y) {
	}
	
	/**
	Not implemented.
	*/
	public final void pointerReleased(int x, int y) {
	}
	
	/**
	Not implemented.
	*/
	public final void pointerDragged(int x, int y) {
	}
	
	/**
	Gets the owning GUI component.
	*/
	public final Displayable getDisplayable() {
		return displayable;
	}
	
	/**
	Returns true if this component is scrollable.
	*/
	public final boolean isScrollable() {
		return true;
	}
	
	/**
	Not implemented.
	*/
	public final void setActive(boolean active) {
	}
}
