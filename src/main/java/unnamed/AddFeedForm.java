/*
 * Lets the user type a web or RSS address and subscribes to the feed found there. Pressing OK adds
 * a scheme to the address if it lacks one, rejects an address already subscribed, shows a loading
 * ticker and queues an urgent fetch whose reply comes back to handleData. If the fetched page only
 * links to a feed, handleData rewrites the address and queues the same request again, counting
 * hops in its retries field. Otherwise it stores the parsed feed, refreshes the feed list and
 * posts the new subscription to the server. The ticker also serves as state: any ticker other than
 * the error one means a fetch is pending.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class AddFeedForm extends Form implements Screen, ResponseHandler, CommandListener {
	
	private AppHost controller;
	private static Command backCommand = new Command(Strings.msgBack, Command.BACK, 1);
	private static Command subscribeCommand = new Command(Strings.msgOk, Command.SCREEN, 1);
	private TextField urlField = new TextField(Strings.msgWebsiteOrRss, "http://", 255, TextField.ANY);
	private String feedUrl = null;
	private boolean submitting = false;
	private Ticker progressTicker;
	private UserData subscriptions;
	private FeedScreen feedScreen;
	/**
	 * Shown when no feed is found or the link chain is abandoned. It does not count as a pending
	 * fetch, so the user can edit the address and retry.
	 */
	private Ticker errorTicker = new Ticker("News feed not found! Check address.");
	
	public AddFeedForm(AppHost controller, FeedScreen feedScreen, UserData subscriptions) {
		super("NewsCloud");
		this.controller = controller;
		this.feedScreen = feedScreen;
		this.subscriptions = subscriptions;
		addCommand(backCommand);
		addCommand(subscribeCommand); 
		setCommandListener(this);
		append(urlField);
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
			if (c == subscribeCommand) {
				
				// A non-error ticker means a fetch is still under way, so a second OK only swaps
				// in the loading-feed message instead of queuing another request.
				if (getTicker() != null && getTicker() != errorTicker) {
					setTicker(new Ticker(Strings.msgLoadingFeed));
					return;
				}
				
				if (!urlField.getString().startsWith("http://") && !urlField.getString().startsWith("https://")) {
					urlField.setString("http://" + urlField.getString());
				}
				
				feedUrl = urlField.getString();
				
				// Duplicates are matched by comparing the address with each subscribed item's
				// url.
				for (int i = 0; i < subscriptions.getFeeds().size(); i++) {
					FeedItem subscribedFeed = (FeedItem)subscriptions.getFeeds().elementAt(i);
					if (subscribedFeed.url.equals(feedUrl)) {
						controller.showMessage(subscribedFeed.title + " is already subsribed.");
						return;
					}
				}
				
				if (progressTicker == null) {
					progressTicker = new Ticker(Strings.msgLoading);
				}
				
				setTicker(progressTicker);        
				
				FetchRequest request = new FetchRequest(2, 1, feedUrl, this);
				request.urgent = true;
				controller.enqueue(request);
			}
			else {
				setTicker(null);
				controller.removeScreen(this);
			}
		}
		catch (Throwable t) {
			// On any failure the form closes, and running out of memory also marks the host busy.
			setTicker(null);
			t.printStackTrace();
			controller.removeScreen(this);
			
			if (t instanceof OutOfMemoryError) {
				controller.setBusy(true);
			}
		}
	}
	
	public final void handleData(FetchRequest request, byte[] bytes) {
		
		// The retries field counts how many feed links have been followed from the typed address.
		int followCount = request.retries;
		// Requests marked with -1 need no handling here.
		if (followCount == -1) {
			return;
		}
		
		try {
			
			// Gave up following links, or nothing was received.
			if(followCount >= 7 || bytes == null) {
				setTicker(errorTicker);
				return;
			}
			
			// The parser reads the reply into this item, and its title is later shown in the
			// status and sent to the server.
			FeedItem subscribedFeed = new FeedItem(0, 2, null, feedUrl, "", 5, 6);
			RssFeedParser parser = new RssFeedParser(feedScreen, subscribedFeed);
			
			parser.handleData(request, bytes);
			
			// The page links to a feed: follow the link.
			if (parser.feedLink != null && parser.feedLink.length() > 0) {
				
				// Absolute links replace the typed address. A link from the root follows the
				// address's host, any other relative one its folder (up to its last '/').
				if (parser.feedLink.startsWith("http://") || parser.feedLink.startsWith("https://")) {
					urlField.setString(parser.feedLink);
				}
				else {
					String address = urlField.getString();
					String addSlash = "";
					int end = address.indexOf('/', address.indexOf("//") + 2);
					
					if (parser.feedLink.charAt(0) != '/') {
						addSlash = "/";
						if (end != -1) {
							end = address.lastIndexOf('/');
						}
					}
					if (end == -1) {
						end = address.length();
					}
					urlField.setString(address.substring(0, end) + addSlash + parser.feedLink);
				}
				
				feedUrl = urlField.getString();
				
				progressTicker = new Ticker(Strings.msgLoading);
				setTicker(progressTicker); 
				
				// Each followed link raises the count, and a reply that arrives with a count of
				// seven or more is shown as an error instead of being parsed.
				++request.retries;
				request.url = feedUrl;
	    		
				controller.enqueue(request);
				return;
			}
			
			// RSS feed was not found.
			if (parser.itemCount <= 0) {
				
				setTicker(errorTicker);
				return;
			}
			
			// Only a reply with at least one parsed item reaches this point, so the feed is stored
			// and the form dismissed.
			controller.removeScreen(this);
			subscriptions.getFeeds().addElement(subscribedFeed);
			
			controller.showStatus(subscribedFeed.title);
			// Refresh the feed list with the new item.
			feedScreen.getController().refresh(true);
			
			// Send new feed notification to server.
			String payload = "";
			// The payload has four newline-terminated lines: uid, lid, feed title, feed
			// url.
			payload += subscriptions.getUid() + "\n";
			payload += subscriptions.lid + "\n";
			payload += subscribedFeed.title + "\n";
			payload += subscribedFeed.url + "\n";
			
			// The notification goes through the same queue with this form as its handler, so its
			// reply also arrives in handleData.
			request = new FetchRequest(1, -1, "http://feeds.example/newscloud_server/rss_added.php", this);	
			request.payload = payload;
			controller.enqueue(request);
			
			setTicker(null);
		}
		catch (Throwable t) {
			controller.removeScreen(this);
			
			if (t instanceof OutOfMemoryError) {
				controller.setBusy(true);
			}
		}
	}

	public final void sizeChanged(int w, int h) {

	}
	
	/**
	 * Size comes from the shared theme, not from the form's own layout.
	 */
	public final int getWidth() {
		return Theme.screenWidth;
	}

	public final int getHeight() {
		return Theme.screenHeight;
	}

	public final String getType() {
		return "j2me";
	}

	public final void keyReleased(int keyCode) {
		
	}

	public final void keyRepeated(int keyCode) {
		
	}

	public final void setActive(boolean flag) {
		
	}

	public final int getTop() {
		return 0;
	}

	public final int getPriority() {
		return 100;
	}

	public final String getStatusText() {
		return null;
	}
	
	public final boolean isScrollable() {
		return false;
	}

	public final boolean isComplete() {
		return false;
	}

}
