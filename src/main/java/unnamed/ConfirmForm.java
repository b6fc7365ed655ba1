/*
 * Asks the user to confirm a reset of all settings. It shows the given text with No and Yes
 * commands and handles them itself as its own CommandListener. Yes resets the host's settings,
 * copies the default font size into the settings form's gauge, saves through that form and swaps
 * this screen for a message. No only removes this screen. Its Screen methods give fixed answers
 * and leave keys and painting to the platform.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/** Really clear all settings? */
public final class ConfirmForm extends Form implements Screen, CommandListener
{
    private Command yesCommand;
    private Command noCommand;

    private AppHost host;
    private SettingsForm settings;

    /** Examine before resetting. */
    ConfirmForm(final AppHost host, final String message, final SettingsForm settings)
    {
        // Organize controls on the screen.
        super("NewsCloud");
        this.host = host;
        this.settings = settings;

	    // The passed message becomes trimmed body text. The form's own title is always "NewsCloud".
	    append(message.trim());
	    // No is a BACK command, so the device can put it on its back key; both commands have
	    // priority 1.
	    noCommand = new Command("No", Command.BACK, 1);
	    yesCommand = new Command("Yes", Command.SCREEN, 1);
	    addCommand(noCommand);
	    addCommand(yesCommand);
	    setCommandListener(this);
    }

    /** Handle events. */
    public final void commandAction(final Command c, final Displayable d)
    {
        try
        {
            if (c == yesCommand)
            {
                // The reset must come before the read of getSettings, so the gauge gets the
                // default font size and not the old one.
                host.resetSettings();
                settings.fontSizeGauge.setValue(host.getSettings().fontSize);
	            settings.saveSettings();
	            // The form is removed before the message is shown, so the confirmation does not
	            // stay on the screen stack under it.
	            host.removeScreen(this);
	            host.showScreen(new MessageScreen(host, "NewsCloud was reset to default settings."));
            }
            else if (c == noCommand)
            {
	            host.removeScreen(this);
            }
        }
        catch (final Throwable e)
        {
	        host.removeScreen(this);
            if (e instanceof OutOfMemoryError) host.setBusy(true);
            else host.showStatus(Strings.msgError);
        }
    }

    // Not scrollable.
    public final boolean isScrollable()     { return false; }

    // The system handles all keys-related events.
    public final void    keyPressed(int k)      { }
    public final void    keyReleased(int k)     { }
    public final void    keyRepeated(int k)     { }
    public final int     getWidth()         { return Theme.screenWidth; }
    public final int     getTop()        { return 0; }
    public final void    sizeChanged(int w, int h) { }
    public final int     getHeight()        { return Theme.screenHeight; }
    public final void    pointerPressed(int x, int y)   { }
    public final void    pointerReleased(int x, int y)  { }
    public final void    pointerDragged(int x, int y)   { }
    public final void    setActive(boolean active) { }

    public final void paint(Graphics g) {
    }

    public final String getType() {
        return "j2me";
    }

    public final Displayable getDisplayable() {
        return this;
    }
}
