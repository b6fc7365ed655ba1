/*
 * A form for composing a message with an optional photo or video attachment, posted as a multipart
 * upload. Send starts run on a new thread. It builds the fields from the user data and the To/Text
 * items, replaces the commands with Cancel while the post runs, and reports the server's
 * one-character reply in a ticker. Cancel closes the uploader and interrupts the thread. Back,
 * Send and Camera are restored after a cancel or a failed send. attachPhoto and attachVideo,
 * called after a capture, replace any earlier media and its info item.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

public final class MessageComposer extends Form implements Screen, Runnable, CommandListener
{
	private Command backCommand = new Command(Strings.msgBack, Command.BACK, 1);
	private Command sendCommand = new Command("Send", Command.SCREEN, 1);
	private Command cameraCommand = new Command("Camera", Command.SCREEN, 2);
	private Command closeCommand = new Command("Close", Command.SCREEN, 10);
	private Command cancelCommand = new Command("Cancel", Command.BACK, 1);
	
	private  AppHost app;
	private Ticker ticker;
	private UserData user;
	/**
	 * True from the Send command until run finishes; blocks overlapping uploads.
	 */
	private boolean sending = false;
	
	private int attachIndex = -1;
	/**
	 * Form index of the Media info item, or -1 when no info item is shown.
	 */
	private int mediaItemIndex = -1;
	
	StringItem fromItem, toItem, textItem;
	private MessageForm backScreen;
	
	private String mediaType;
	private Thread sendThread;
	
	public final Displayable getDisplayable()
	{
		return this;
	}
	
	public final void commandAction(Command command, Displayable d)
	{
		try
		{	
			setTicker(null);
			
			if (command == cameraCommand)
			{
				// The current attachment is cleared before capture starts, so a capture that fails
				// leaves no media attached.
				if (attachIndex != -1)
				{
					delete(attachIndex);
					attachIndex = -1;
				}
				
				mediaData = null;
				mediaType = null;
				
				if (mediaItemIndex != -1)
				{
					delete(mediaItemIndex);
					mediaItemIndex = -1;
				}
				
				app.showScreen(new MediaCaptureForm(app, this));
			}
			else if (command == sendCommand)
			{		
				if (sending)
				{
					// A repeated Send only shows a wait ticker.
					setTicker(new Ticker(Strings.msgPleaseWait));
					return;
				}
				
				// Set here, on the command's thread, so a second Send before the upload thread
				// runs is refused too.
				sending = true;
				(sendThread = new Thread(this)).setPriority(Thread.MAX_PRIORITY);
				// The upload runs off the command thread so the form stays responsive and Cancel
				// can still be handled.
				sendThread.start();
			}
			else if (command == backCommand)
			{
				// Returns to the previous screen and keeps the entered fields and media.
				app.showScreen(backScreen);
			}
			else if (command == this.cancelCommand & this.sendThread != null & this.uploader != null)
			{
				// The commands are restored here because run skips that step once uploader is
				// null.
				this.uploader.close();
				this.uploader = null;
				this.sendThread.interrupt();
				addCommand(backCommand);
				addCommand(sendCommand);
				if (cameraEnabled) addCommand(cameraCommand);
			}
			else
			{
				// Reached by Close, and by Cancel when no upload is running.
				app.removeScreen(this);	
			}
		}
		catch (Throwable e)
		{
			app.removeScreen(this);
			
			// An out-of-memory failure also sets the host busy flag before the error ticker is
			// shown.
			if (e instanceof OutOfMemoryError)
				app.setBusy(true);
			
			setTicker(new Ticker("Problem (2)"));
		}		
	}
		
	public final void run()
	{
		this.uploader = null;
		boolean sent = false;
		try
		{
			Hashtable fields = new Hashtable();
			
			// Hashtable rejects null values, so a null notes, sourceName or item text throws here.
			// That lands in the outer catch and shows "Problem (1)".
			fields.put("userid", "" + user.getUid());
			fields.put("hash", user.notes);
			fields.put("to", toItem.getText());
			fields.put("from", user.sourceName);
			fields.put("text", textItem.getText());
			
			if (this.mediaType != null)
			{
				// Keeps only the text after the first '/', so "video/3gpp" becomes
				// "3gpp". A missing type is sent as an empty string.
				if (this.mediaType.indexOf('/') >= 0)
					this.mediaType = this.mediaType.substring(this.mediaType.indexOf('/') + 1);
			}
			else
			{
				this.mediaType = "";
			}
			
			// mediaData is null when nothing was attached.
			this.uploader = new MultipartPost("http://server.example/newscloud_server/mimemail.php", fields, "upload_field", "media", this.mediaType, this.mediaData);
			
			ticker = new Ticker(Strings.msgSending);
			// During the upload only Cancel remains available.
			removeCommand(sendCommand);
			removeCommand(cameraCommand);
			removeCommand(backCommand);
			removeCommand(closeCommand);
			
			addCommand(this.cancelCommand);
			
			setTicker(ticker);
			
			sending = true;
			
			InputStreamReader reader = null;
			int value = -1;
			try
			{
				// Only the first character of the reply is read. Any failure in send or read
				// leaves -1, which shows "Server problem!".
				reader = new InputStreamReader(new ByteArrayInputStream(this.uploader.send()));
				value = reader.read();
			}
			catch (Throwable e)
			{
				value = -1;
			}
			
			if (value != -1)
			{
				// Each known reply digit maps to its own message, and an unknown character gives a
				// generic failure.
				if (value == '1')
				{
					setTicker(new Ticker("Well done! Your message was sent."));
					sent = true;
				}
				else if (value == '2')
				{
					setTicker(new Ticker("No more messages today. Try again tomorrow."));
				}
				else if (value == '3')
				{
					setTicker(new Ticker("Failed to send. Check email address."));				
				}
				else if (value == '4')
				{
					setTicker(new Ticker("Failed to send. Restart NewsCloud."));
				}
				else
				{
					setTicker(new Ticker("Failed to send!"));
				}
			}
			else
			{
				setTicker(new Ticker("Server problem!"));	
			}
		}
		catch (Throwable e)
		{
			setTicker(new Ticker("Problem (1)"));
		}
		
		// Cleared on every path, so Send works again after a failure.
		sending = false;
		
		// Restores the editing commands only after a failed send that was not cancelled. After
		// success only Close stays, so the same message cannot be sent twice.
		if (!sent & this.uploader != null)
		{
			addCommand(backCommand);
			addCommand(sendCommand);
			if (cameraEnabled) addCommand(cameraCommand);
		}
		this.removeCommand(this.cancelCommand);
		addCommand(closeCommand);
		
		// Drops both references so a later Cancel finds no upload to stop.
		this.sendThread = null;
		this.uploader = null;
	}
	
	public final void sizeChanged(int width, int height)
	{
	}
	
	public MessageComposer(AppHost app, UserData user, String type, ContactsForm contactForm, MessageForm backScreen)
	{
		super("NewsCloud");
		
		this.app = app;
		this.user = user;
		this.backScreen = backScreen;
		
		fromItem = new StringItem("From:", "");
		append(fromItem);
		
		toItem = new StringItem("To:", "");
		append(toItem);
		
		textItem = new StringItem("Text:", "");
		append(textItem);
		
		addCommand(backCommand);
		addCommand(sendCommand);
		
		// The camera is offered only when Theme.cameraEnabled is true and type is "create". type must not
		// be null when Theme.cameraEnabled is true.
		if (Theme.cameraEnabled && type.equals("create"))
		{
			this.cameraEnabled = true;
			addCommand(this.cameraCommand);
		}
		
		addCommand(closeCommand);
		
		setCommandListener(this);
	}

	/**
	 * Screen size comes from Theme rather than from the Form.
	 */
	public final int getWidth()
	{
		return Theme.screenWidth;
	}
	
	public final int getHeight()
	{
		return Theme.screenHeight;
	}

	public final void keyPressed(int keyCode)
	{
	}
	
	public final void keyReleased(int keyCode)
	{
	}
	
	public final void keyRepeated(int keyCode)
	{
	}
	
	public final void pointerPressed(int x, int y)
	{
	}
	
	public final void pointerReleased(int x, int y)
	{
	}
	
	public final void pointerDragged(int x, int y)
	{
	}

	public final void paint(Graphics graphics)
	{
	}
	
	public final String getType()
	{
		return "j2me";
	}
	
	private byte[] mediaData;
	private StringItem mediaItem;
	
	private boolean cameraEnabled = false;
	private MultipartPost uploader;

	public final int getTop()
	{
		return 0;
	}

	public final boolean isScrollable()
	{
		return false;
	}

	final void attachPhoto(byte[] data, String info, String contentType)
	{
		// Empty or missing data only shows a ticker and keeps any earlier attachment. attachVideo
		// behaves the same way except for its ticker text.
		if (data == null || data.length <= 0)
		{
			this.ticker = new Ticker("Capture failed");
			setTicker(ticker);
			return;
		}
		
		this.ticker = new Ticker("Photo attached");
		setTicker(ticker);
		
		if (attachIndex != -1)
		{
			delete(attachIndex);
			attachIndex = -1;
		}
		
		mediaData = data;
		
		if (mediaItemIndex != -1)
		{
			delete(mediaItemIndex);
			mediaItemIndex = -1;
		}
		
		// The info item is added only for non-empty info, and its index is kept so the next attach
		// or Camera command can delete it.
		if (info != null && info.length() > 0)
		{
			mediaItem = new StringItem("Media", info);
			mediaItemIndex = append(mediaItem);
		}
		
		// Stored as given; run strips everything up to the first '/'.
		this.mediaType = contentType;
	}
	
	final void attachVideo(byte[] data, String info, String contentType)
	{
		if (data == null || data.length <= 0)
		{
			this.ticker = new Ticker("Capture failed");
			setTicker(ticker);
			return;
		}
		
		this.ticker = new Ticker("Video attached");
		setTicker(ticker);
		
		if (attachIndex != -1)
		{
			delete(attachIndex);
			attachIndex = -1;
		}
		
		mediaData = data;
		
		if (mediaItemIndex != -1)
		{
			delete(mediaItemIndex);
			mediaItemIndex = -1;
		}
		
		if (info != null && info.length() > 0)
		{
			mediaItem = new StringItem("Media", info);
			mediaItemIndex = append(mediaItem);
		}
		
		// The full content type is kept here; only run shortens it when building the upload.
		this.mediaType = contentType;
	}

	public final void setActive(boolean active)
	{
	}
}
