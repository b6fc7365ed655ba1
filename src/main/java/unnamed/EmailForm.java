/*
 * Asks the user for an email address on a platform Form and returns to another screen. The
 * constructor prefills the field, offers Back or Cancel depending on whether a back screen was
 * given, and makes the form its own command listener. On OK, commandAction trims the input and
 * needs it non-empty and containing '@'; it then passes the address to a ContactsForm recipient,
 * removes this form and shows the recipient. Any other command removes the form and shows
 * backScreen if there is one.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class EmailForm extends Form implements Screen, CommandListener {
	
	private Command backCommand =   new Command(Strings.msgBack, Command.BACK, 1);
	private Command cancelCommand = new Command("Cancel", Command.BACK, 1);
	private Command okCommand = new Command("OK", Command.SCREEN, 1);
	
	private AppHost navigator;
	/**
	 * Shown after a valid OK; it receives the address only when it is a ContactsForm.
	 */
	private Screen recipient;
	/**
	 * When null, the form offers Cancel instead of Back, and closing it shows no other screen.
	 */
	private Screen backScreen;
	private TextField emailField;

	public EmailForm(AppHost navigator, Screen recipient, String toEmail, Screen backScreen) {
		super("NewsCloud");
		this.navigator = navigator;
		this.recipient = recipient;
		this.backScreen = backScreen;

		emailField = new TextField("Email address", "", 100, TextField.EMAILADDR);
		append(emailField);
		if (toEmail != null) {
			emailField.setString(toEmail);
		}

		// created but not shown on the form
		TextField userIdField = new TextField("NewsCloud user ID", "", 100, TextField.NUMERIC);

		TextField usernameField = new TextField("NewsCloud username", "", 100, TextField.ANY);
		
		if (backScreen == null) {
			addCommand(cancelCommand);
		} else {
			addCommand(backCommand);
		}
		addCommand(okCommand);
		setCommandListener(this);		
	}

	public void keyPressed(int keyCode) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {		
	}

	public void pointerDragged(int x, int y) {
	}

	public void paint(Graphics g) {
	}

	public Displayable getDisplayable() {
		return this;
	}

	public void commandAction(Command c, Displayable d) {
		try {
			if (c == okCommand) {
				// The trimmed text is written back so that the check and the saved value use the
				// same string; ' a@b ' becomes 'a@b'.
				emailField.setString(emailField.getString().trim());
				if (emailField.getString().length() > 0
						 	&& emailField.getString().indexOf('@') >= 0) {
					if (recipient instanceof ContactsForm) {									
						((ContactsForm) recipient).saveRecipient(emailField.getString());
					}				 	
					navigator.removeScreen(this);
					navigator.showScreen(recipient);					
				} else {
					// Invalid input keeps the form open and shows a prompt in the ticker.
					setTicker(new Ticker("Type recipient's email address"));
				}
			} else { 
				navigator.removeScreen(this);
				if (backScreen != null) {
					navigator.showScreen(backScreen);
				}
			}
		} catch (Throwable e) {}
	}

	public void sizeChanged(int w, int h) {
	}

	public int getTop() {
		return 0;
	}

	public int getWidth() {
		return Theme.screenWidth;
	}

	public int getHeight() {
		return Theme.screenHeight;
	}

	public boolean isScrollable() {
		return false;
	}

	public String getType() {
		return "j2me";
	}

	public void setActive(boolean b) {
	}

	public void keyReleased(int keyCode) {
	}

	public void keyRepeated(int keyCode) {
	}
}
