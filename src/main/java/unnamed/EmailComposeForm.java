/*
 * Composes a message that is either sent about a given source (sourceId set) or shared by email
 * (sourceId null, adding name, recipient address and recent-recipient fields). On Send,
 * commandAction checks the fields, joins the typed address and the selected recent recipients into
 * one comma-separated list, builds a newline-separated payload and enqueues an urgent FetchRequest
 * through the AppHost. handleData then gets the server reply: a body of exactly "1" closes the
 * form and, in sharing mode, may store the typed address in userSettings.tags. The sending flag is
 * set after enqueue and cleared in handleData, so a repeated Send is held off while a request is
 * outstanding.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class EmailComposeForm extends Form implements Screen, ResponseHandler, CommandListener 
{
	/**
	 * Static commands shared by every instance; commandAction compares them with ==, so c must be
	 * these exact objects.
	 */
	private static Command backCommand = new Command(Strings.msgBack, Command.BACK, 1);
	private static Command sendCommand = new Command("Send", Command.SCREEN, 1);
	/**
	 * Null selects sharing mode; when non-null, nameField, emailField and recipientChoice stay
	 * null, which is why later code checks those fields for null before use.
	 */
	private String sourceId = null;
	private AppHost navigator;
	private boolean enabled = false;
	private Ticker statusTicker;
	private UserData userSettings;
	private TextField messageField;
	private TextField emailField;
	private TextField nameField;
	/**
	 * Together with a non-null ticker, this makes a second Send show the wait message instead of
	 * queuing another request.
	 */
	private boolean sending = false;
	private ChoiceGroup recipientChoice;
	
	public EmailComposeForm(AppHost navigator, UserData userSettings, String sourceId, String subject)
	{
        super("NewsCloud");
        
        this.navigator = navigator;
        this.userSettings = userSettings;
        this.sourceId = sourceId;
        
        // The stored name, when present, prefills the field so the user need not retype it.
        if(sourceId == null)
        {
            nameField = new TextField("Your name", "", 100, TextField.ANY);
            if(userSettings.sourceName != null) {
                nameField.setString(userSettings.sourceName);
            }
            this.append(nameField);
        }
        
        messageField = new TextField("Message", "", 1000, TextField.ANY);
        this.append(messageField);
        
        if(sourceId == null)
        {
            emailField = new TextField("To email", "", 100, TextField.EMAILADDR);
        	this.append(emailField);
            
        	// Recent recipients come from userSettings.tags; each element is cast to String, so the
        	// vector must hold only strings.
        	if(userSettings.tags != null && userSettings.tags.size() > 0)
            {
                // list recipients
                recipientChoice = new ChoiceGroup("Recent recipients", ChoiceGroup.MULTIPLE);
                
                // Choice indices match positions in userSettings.tags as they were when the form
                // was built.
                for(int i = 0; i < userSettings.tags.size(); i++)
                {
                    recipientChoice.append((String)userSettings.tags.elementAt(i), null);
                }
                
                this.append(recipientChoice);
            }
        }
        
        this.addCommand(backCommand);
        this.addCommand(sendCommand);
        this.setCommandListener(this);
	}

	public void keyPressed(int keyCode)
	{
		
	}

	public void keyReleased(int keyCode)
	{
		
	}

	public void keyRepeated(int keyCode)
	{
		
	}

	public void pointerPressed(int X, int Y)
	{
		
	}

	public void pointerReleased(int X, int Y)
	{
		
	}

	public void pointerDragged(int X, int Y)
	{
		
	}

	public void paint(Graphics g)
	{
		
	}

	public void sizeChanged(int width, int height)
	{
		
	}

	/**
	 * The size comes from the Theme's screen size, not from the Form's own dimensions.
	 */
	public int getWidth()
	{
		return Theme.screenWidth;
	}

	public int getHeight()
	{
		return Theme.screenHeight;
	}

	public int getTop()
	{
		return 0;
	}

	public int getPriority()
	{
		return 100;
	}

	public boolean isComplete()
	{
		return false;
	}

	public Displayable getDisplayable()
	{
		return this;
	}

	public void commandAction(Command c, Displayable d)
	{
		try
		{
			if(c == sendCommand)
	        {
	            // Checks run in order: name (sharing mode only), then message, then recipients.
	            // Each failure shows a ticker and returns before anything is sent. Whitespace-only
	            // input counts as empty.
	            if(nameField != null && nameField.getString().trim().length() <= 0)
	            {
	                this.setTicker(new Ticker("Your name is required!"));
	                return;
	            }
	            else if(messageField.getString().trim().length() <= 0)
	            {
	                this.setTicker(new Ticker("Message is required!"));
	                return;
	            }
	            
	            // collect recipients
	            String addresses = "";
	            
	            if(emailField != null)
	            {
	                if(emailField.getString().trim().length() > 0)
	                {
	                    addresses += emailField.getString();
	                }
	                
	                // add the selected recent recipients
	                if(recipientChoice != null)
	                {
	                    for(int i = 0; i < recipientChoice.size(); i++)
	                    {
	                        if(recipientChoice.isSelected(i))
	                        {
	                            // Example: typed "a@x" with selected "b@y" gives "a@x, b@y". With
	                            // no typed address, the first selected entry starts the list and
	                            // gets no leading separator.
	                            if(addresses.length() > 0)
	                            {
	                                addresses += ", ";
	                            }
	                            
	                            addresses += recipientChoice.getString(i);
	                        }
	                    }
	                }
	            }
	            
	            // Only sharing mode needs a recipient. In source mode addresses stays empty and is
	            // never put into the payload.
	            if(emailField != null && addresses.length() <= 0)
	            {
	                this.setTicker(new Ticker("To address is required!"));
	                return;
	            }
	            
	            // make sure we only do this once
	            if(this.getTicker() != null && sending)
	            {
	                this.setTicker(new Ticker(Strings.msgPleaseWait));
	                return;
	            }
	            
	            // The ticker set here also satisfies the getTicker() part of the repeat-send check
	            // above.
	            statusTicker = new Ticker(Strings.msgSending);
	            this.setTicker(statusTicker);
	            
	            // Source mode posts to mail.php and sharing mode to sharemail.php.
	            String serverPage = "mail.php";
	            
	            if(emailField != null)
	            {
	                serverPage = "sharemail.php";
	            }
	            
	            FetchRequest fr = new FetchRequest(1, -1, "http://mailhost.example/newscloud_server/" + serverPage, this);
	            fr.urgent = true;
	            
	            // The payload has six newline-separated fields: uid, notes, sourceId, addresses,
	            // name and message. Absent fields stay as empty lines, so every field keeps its
	            // position. The message is last, so any newlines it contains come after all the
	            // fixed fields.
	            String data = "";
	            
	            data += userSettings.getUid();
	            data += "\n";
	            data += "";
	            data += userSettings.notes;
	            data += "\n";
	            if(sourceId != null) {data += sourceId;}
	            data += "\n";
	            if(emailField != null) {data += addresses;}
	            data += "\n";
	            if(nameField != null) { 
	                data += nameField.getString();
	                // The typed name becomes the stored name only when none is stored yet.
	                if(userSettings.sourceName == null || userSettings.sourceName.trim().length() <= 0) {
	                    userSettings.sourceName = nameField.getString();
	                }
	            }
	            data += "\n";
	            data += messageField.getString();
	            
	            fr.payload = data;
	            
	            navigator.enqueue(fr);
	            
	            // Set only after enqueue returns; if enqueue throws, the catch block closes the
	            // form instead.
	            sending = true;
	        }
	        else
	        {
	            // Back clears the ticker and closes the form. A reply arriving later still reaches
	            // handleData.
	            setTicker(null);
	            navigator.removeScreen(this);
	        }
			
		}
		catch(Throwable t)
		{
			// Any throwable, including one from enqueue, clears the ticker, reports an error and
			// closes the form. An OutOfMemoryError also puts the host into its busy state.
			setTicker(null);
			navigator.showStatus(Strings.msgError);
			navigator.removeScreen(this);
			
			if(t instanceof OutOfMemoryError)
	        {
	            navigator.setBusy(true);
	        }
		}
	}

	public boolean isScrollable()
	{
		return false;
	}

	public void handleData(FetchRequest r, byte[] data)
	{
		// sending is reset before the reply is checked, so the user can press Send again after a
		// failure. A null body is treated as a failed request.
		this.setTicker(null);
	    sending = false;
	
	    if(data == null)
	    {
	        setTicker(new Ticker(Strings.msgSendFailed));
	        return;
	    }
	    
	    // The bytes are decoded with the platform default encoding. Any body other than exactly
	    // "1" keeps the form open with a failure ticker.
	    if(new String(data).equals("1")) 
	    {
	        navigator.removeScreen(this);
	        navigator.showMessage(Strings.msgSendSuccess);
	        
	        // remember the typed recipient
	        if(emailField == null)
	        {
	            return;
	        }
	        
	        // The typed address goes to the front of userSettings.tags unless an exact, case-sensitive
	        // match is already there; selected recent recipients are not added again.
	        Vector recipients = userSettings.tags;
	        
	        String address = emailField.getString();
	        
	        if(address.trim().length() > 0)
	        {
	            boolean found = false;
	            
	            for(int i = 0; i < recipients.size(); i++)
	            {
	                // just check the text
	                if(recipients.elementAt(i).equals(address))
	                {
	                    found = true;
	                    break;
	                }
	            }
	            
	            if(!found)
	            {
	                userSettings.tags.insertElementAt(address, 0);
	            }
	        }
	    }
	    else
	    {
	        setTicker(new Ticker(Strings.msgSendFailed));
	    }
		
	}

	public String getStatusText()
	{
		return "j2me";
	}

	public void setActive(boolean active)
	{
		
	}

	public String getType()
	{
		return "j2me";
	}

}
