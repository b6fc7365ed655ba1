/*
 * Builds an action menu that slides up from the bottom of the content area over whichever screen
 * was showing. startAnimation records that screen and calls rebuildItems, which picks entries by
 * the screen's type. layoutItems then sums the entries' heights, and a 25 ms scheduled task calls
 * tick to grow visibleHeight until the whole panel shows. Choosing an entry by key or by tap
 * removes the menu and hands the entry to onItemChanged, which dispatches on its source string to
 * player, loader, sharing, feed and navigation actions. tick, layoutItems and startAnimation keep
 * scrollOffset equal to Theme.contentHeight minus visibleHeight, the same top edge that paint and
 * getTop use.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

import com.calvonix.application.WebPageScreen;

/**
Slide-up options menu.
*/
public final class NewsMenu extends ScrollableView implements Screen, Tickable {
	
	/**
	 * Height of the panel now on screen: 0 makes paint draw nothing, and contentHeight means fully
	 * open.
	 */
	private int visibleHeight = 0; // slide animation tracking
	/**
	 * Repeating task that drives tick while the panel grows. It is null when no slide runs, which
	 * stops startAnimation from scheduling a second one.
	 */
	private ScheduledTask slideAnimation;
	/**
	 * Sum of every laid-out item's totalHeight, recomputed by layoutItems; it is the height the
	 * slide stops at.
	 */
	private int contentHeight = 0;
	/**
	 * Zero until sizeChanged first runs; startAnimation calls sizeChanged before it reads this
	 * value.
	 */
	private int slideStep; // visible increment per tick
	private FeedScreen feedList;
	/**
	 * Set only through setPlayerScreen. rebuildItems offers the fullscreen, normalsize, restart
	 * and close entries only when the screen behind the menu has type player.
	 */
	private VideoScreen playerScreen;
	private SettingsForm settingsScreen;
	
	/** Screen that was current when the menu was opened. */
	private Screen backScreen = null;
	
	// Different kinds of menu items
	private NewsItem newsFeedItem, openItem, settingsItem, helpItem, exitItem,
	fullscreenItem, normalSizeItem, restartItem, closeItem, backItem,
	playerItem, stopLoadingItem, shareItem, createNewsItem, allReadItem,
	rankFeedsItem, addFeedItem, resetRanksItem;
	
	/**
	 * Copied from the inherited navigator field when the instance initialises; every schedule,
	 * repaint and screen change here goes through it.
	 */
	private final AppHost dispatcher = navigator;
	
	/** Page loader that can be stopped from the menu */
	private WebPageScreen downloader;
	
	/** Display names for share methods */
	private Vector shareNames = new Vector();
	
	/** URL prefixes for share methods */
	private Vector shareUrls = new Vector();
	
	/**
	 * Set by addShareTarget when the createnews URL is registered; it makes the feed menu offer
	 * Create news.
	 */
	private boolean hasCreateNews = false;
	
	/** Background for each menu item */
	public static Image background;
	
	/**
	Creates all menu items.
	*/
	public NewsMenu(FeedScreen feedList, SettingsForm settingsScreen) {
		this.feedList = feedList;
		this.settingsScreen = settingsScreen;
		this.title = "menu";
		
		// Each entry's source string is the key onItemChanged matches, and the title only labels
		// it. Some keys differ from their titles: Settings uses the Reset settings key and Rank
		// feeds uses addnews.
		newsFeedItem = new NewsItem(this);
		newsFeedItem.title = "News feed";
		newsFeedItem.source = "newscloud://Fresh News!";
		
		settingsItem = new NewsItem(this);
		settingsItem.title = "Settings";
		settingsItem.source = "newscloud://Reset settings";
		
		helpItem = new NewsItem(this);
		helpItem.title = "Help & About";
		helpItem.source = "newscloud://Help & About";
		
		exitItem = new NewsItem(this);
		exitItem.title = "Exit";
		exitItem.source = "newscloud://Exit";
		
		fullscreenItem = new NewsItem(this);
		fullscreenItem.title = "Fullscreen";
		fullscreenItem.source = "newscloud://fullscreen";
		
		normalSizeItem = new NewsItem(this);
		normalSizeItem.title = "Normal size";
		normalSizeItem.source = "newscloud://normalsize";
		
		restartItem = new NewsItem(this);
		restartItem.title = "Restart";
		restartItem.source = "newscloud://restart";
		
		closeItem = new NewsItem(this);
		closeItem.title = "Close";
		closeItem.source = "newscloud://quit";
		
		backItem = new NewsItem(this);
		backItem.title = "Back";
		backItem.source = "newscloud://back";
		
		playerItem = new NewsItem(this);
		playerItem.title = "Player";
		playerItem.source = "newscloud://player";
		
		stopLoadingItem = new NewsItem(this);
		stopLoadingItem.title = "Stop loading";
		stopLoadingItem.source = "newscloud://stop";
		
		openItem = new NewsItem(this);
		openItem.title = "Open";
		openItem.source = "newscloud://open";
		
		shareItem = new NewsItem(this);
		shareItem.title = "Share";
		shareItem.source = "newscloud://share";
		
		createNewsItem = new NewsItem(this);
		createNewsItem.title = "Create news";
		createNewsItem.source = "newscloud://createnews";
		
		allReadItem = new NewsItem(this);
		allReadItem.title = "All read";
		allReadItem.source = "newscloud://allread";
		
		rankFeedsItem = new NewsItem(this);
		rankFeedsItem.title = "Rank feeds";
		rankFeedsItem.source = "newscloud://addnews";
		
		addFeedItem = new NewsItem(this);
		addFeedItem.title = "Add feed";
		addFeedItem.source = "newscloud://addrss";
		
		resetRanksItem = new NewsItem(this);
		resetRanksItem.title = "Reset ranks";
		resetRanksItem.source = "newscloud://resetrss";
	}
	
	/**
	Increases the visible height of the slide-up menu panel.
	*/
	public final void tick() {
		try {
			// Grows by slideStep each tick, clamps on the last step and then stops the task.
			// With contentHeight 100 and slideStep 30, starting at 30: 60, 90, then 100.
			if (visibleHeight + slideStep >= contentHeight) {
				if (slideAnimation != null) {
					dispatcher.cancelTask(slideAnimation);
					slideAnimation = null;
				}
				stopAnimation();
				
				// Clamping lands the panel exactly on contentHeight instead of overshooting by
				// part of a step.
				visibleHeight = contentHeight;
			} else {
				visibleHeight += slideStep;
			}
			
			// Keeps the inherited scrollOffset at the panel's top edge as the panel grows.
			scrollOffset = Theme.contentHeight - visibleHeight;
			
			dispatcher.repaintScreen(this);
		} catch (Throwable ex) {
			// Any error is caught here and the built string is discarded, so no exception leaves
			// tick.
			new StringBuffer().append("menu1").append(" ").append(ex).toString();
		}
	}
	
	/**
	Handles initial layout or a change in dimensions.
	*/
	public final void sizeChanged(int screenWidth, int screenHeight) {
		// The gradient, the step and the layout are rebuilt only when the size differs from the
		// stored width and height.
		if (screenWidth != width || screenHeight != height) {
			super.sizeChanged(screenWidth, screenHeight);
			// The strip is one bold line tall, and paint draws it at the top of every item.
			background = dispatcher.createGradientImage(width, Theme.mediumBoldFontHeight, 0x9898FB, 0xFFFFFF, "vertical");
			// Slide step per tick. With mediumBoldFontHeight 14 and plainFontHeight 16: (14 +
			// 16*3/2) / 2 = (14 + 24) / 2 = 19.
			slideStep = (Theme.mediumBoldFontHeight + Theme.plainFontHeight * 3 / 2) / 2;
			layoutItems();
		}
	}
	
	/**
	Lays out the items and recomputes the height of the panel.
	*/
	private synchronized void layoutItems() {
		// Interim value while the heights are summed; it is overwritten once contentHeight is
		// known.
		scrollOffset = Theme.contentHeight;
		contentHeight = 0;
		
		for (int i = 0; i < items.size(); i++) {
			NewsItem item;
			item = (NewsItem) items.elementAt(i);
			// Clearing laidOut makes each item lay out again for the new size. Each item is told
			// whether it is the current item.
			item.laidOut = false;
			item.layout(item == currentItem);
			contentHeight += item.totalHeight;
		}
		
		// Layout leaves the panel fully open; startAnimation then shrinks it to one step to start
		// the slide.
		visibleHeight = contentHeight;
		scrollOffset = Theme.contentHeight - visibleHeight;
	}
	
	/**
	Retrieves the visible height of the panel.
	*/
	public final synchronized int getHeight() {
		return visibleHeight;
	}
	
	/**
	Retrieves the top of the panel.
	*/
	public final synchronized int getTop() {
		// Same expression paint uses for the panel's top edge.
		return Theme.contentHeight - visibleHeight;
	}
	
	/**
	Paints the slide-up menu panel.
	*/
	public final synchronized void paint(Graphics g) {
		if (visibleHeight == 0) {
			return;
		}
		
		try {
			//Background
			int top = Theme.contentHeight - visibleHeight;
			g.setColor(0xFFFFFF);
			g.fillRect(0, top, width, visibleHeight);
			
			for (int index = 0; index < items.size(); index++) {
				NewsItem item = (NewsItem) items.elementAt(index);
				// Each item gets the gradient strip at its own top, not just the first one.
				g.drawImage(background, 0, top, Graphics.TOP | Graphics.LEFT);
				
				//Highlight selection
				if (activeItem == item) {
					g.setFont(Theme.mediumBoldUnderlineFont);
					g.setColor(0x9898FB);
				} else if (currentItem == item) {
					g.setFont(Theme.mediumBoldUnderlineFont);
					g.setColor(0xFF);
				} else {
					g.setFont(Theme.mediumBoldFont);
					g.setColor(0xFF);
				}
				
				//Draw each line, centered horizontally
				int y = top + Theme.smallPlainFontHeight;
				// Lines start one small-font height below the item top and step down by the bold
				// font height. x centres each line on Theme.screenWidth, so with 240 and a
				// 60-pixel line x is 90.
				for (int j = 0; j < item.titleLines.length; j++) {
					int x = (Theme.screenWidth - Theme.mediumBoldFont.stringWidth(item.titleLines[j])) / 2;
					g.drawString(item.titleLines[j], x, y, Graphics.TOP | Graphics.LEFT);
					y += Theme.mediumBoldFontHeight;
				}
				
				// Records where the item was drawn; top then moves down by totalHeight, so the
				// items stack without gaps.
				item.top = top;
				top += item.totalHeight;
			}
			
		} catch (OutOfMemoryError ex) {
			// Running out of memory clears the busy state, while any other error shows the
			// unknown-response status.
			new StringBuffer().append("menu2").append(" ").append(ex).toString();
			dispatcher.setBusy(false);
		} catch (Throwable ex) {
			new StringBuffer().append("menu3").append(" ").append(ex).toString();
			dispatcher.showStatus(Strings.msgUnknownResponse);
		}
	}
	
	/**
	Starts the slide-up animation unless the menu is already open.
	*/
	public final boolean startAnimation() {
		if (dispatcher.getCurrentScreen() == this) {
			return false;
		}
		
		activeItem = null;
		// Lays out for the current screen size before the entries are chosen, so the slide step is
		// known.
		sizeChanged(Theme.screenWidth, Theme.screenHeight);
		// Must run before showScreen(this), because rebuildItems takes the current screen as the
		// one below the menu.
		rebuildItems();
		// With no entries, rebuildItems has already removed the current screen, and the menu is
		// neither animated nor shown.
		if (items.isEmpty()) {
			return false;
		}
		
		// The slide starts one step open. With contentHeight 100 and slideStep 19, tick gives 38,
		// 57, 76 and 95, then clamps to 100.
		visibleHeight = slideStep;
		scrollOffset = Theme.contentHeight - visibleHeight;
		// A task already running is kept rather than scheduled twice; tick cancels it once the
		// panel is fully open.
		if (slideAnimation == null) {
			slideAnimation = dispatcher.scheduleTask(this, 25, 25);
		}
		
		dispatcher.showScreen(this);
		return true;
	}
	
	// Implements ScrollableView methods
	
	/**
	Moves the selection to the first item.
	*/
	final void onLeft() {
		// firstElement needs a non-empty item list.
		setCurrentItem((NewsItem) items.firstElement());
	}
	
	/**
	Moves the selection to the last item.
	*/
	final void onRight() {
		setCurrentItem((NewsItem) items.lastElement());
	}
	
	/**
	Moves the current selection to a higher item, or the last item if the selection was the first item.
	*/
	final void onUp() {
		// indexOf gives -1 when currentItem is not listed, and the i <= 0 test sends that case to
		// the last item. With three items, 0 goes to 2 and 2 goes to 1.
		int i = items.indexOf(currentItem);
		if (i <= 0) {
			i = items.size() - 1;
		} else {
			i--;
		}
		
		setCurrentItem((NewsItem) items.elementAt(i));
	}
	
	/**
	Moves the current selection to a lower item, or the first item if the current selection was the
	last item.
	*/
	final void onDown() {
		// A missing currentItem gives -1, which steps to 0. With three items, index 2 wraps to 0.
		int i = items.indexOf(currentItem);
		if (i >= items.size() - 1) {
			i = 0;
		} else {
			i++;
		}
		
		setCurrentItem((NewsItem) items.elementAt(i));
	}
	
	/**
	Is the same as onDown().
	*/
	final void onNext() {
		onDown();
	}
	
	/**
	Closes the menu and runs the currently selected option.
	*/
	final void onSelect() {
		dispatcher.removeScreen(this);
		if (currentItem != null) {
			currentItem.owner.onItemChanged(currentItem);
		}
	}
	
	/**
	Shows the selected menu item, after tapping.
	*/
	public final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		
		// state comes from hitTest in pointerPressed, or is 0 after a drag. With 0 and no drag the
		// release toggles the menu, and with any unlisted value it removes the menu.
		switch (state) {
			case 0:
				if (!dragging) {
					dispatcher.toggleMenu();
				}
				break;
				
			case 1:
				NewsItem item = activeItem;
				// A tap runs an entry only if the press hit one (state 1), the release point hits
				// the same kind of target, and activeItem has not changed in between.
				if (activeItem != null && state == hitTest(x, y) && item == activeItem) {
					setCurrentItem(activeItem);
					onSelect();
				}
				break;
				
			default:
				dispatcher.removeScreen(this);
		}
		
		// Resets the press tracking for the next gesture.
		state = 0;
		activeItem = null;
	}
	
	/**
	Remembers where the pointer went down and what it hit.
	*/
	public final void pointerPressed(int x, int y) {
		activeItem = null;
		lastX = x;
		// The press point goes into both last and press slots; pointerDragged measures movement
		// against pressX[0] and pressY[0].
		pressX[0] = x;
		lastY = y;
		pressY[0] = y;
		dragging = false;
		state = hitTest(x, y);
	}
	
	/**
	Cancels the press once the pointer has moved beyond the drag threshold.
	*/
	public final void pointerDragged(int x, int y) {
		lastY = y;
		lastX = x;
		if (!dragging) {
			int dy = lastY - pressY[0];
			int dx = lastX - pressX[0];
			// The threshold is one bold font height on either axis: with 16, a move of 17 pixels
			// sets state 0 and dragging, so the release neither selects nor toggles.
			if (Math.abs(dy) > Theme.boldFontHeight || Math.abs(dx) > Theme.boldFontHeight) {
				dragging = true;
				activeItem = null;
				state = 0;
				dispatcher.repaintScreen(this);
			}
		}
	}
	
	/**
	Performs the action of a selected menu item.
	*/
	public final synchronized void onItemChanged(NewsItem item) {
		// Matches the exact source string. Any unmatched non-null source falls through to the last
		// branch and is opened as a URL.
		if (item.source.equals("newscloud://Exit")) {
			dispatcher.exitApp(false);
			
		} else if (item.source.equals("newscloud://stop")) {
			// Stop halts whichever of the player and the page loader is set.
			if (playerScreen != null) {
				playerScreen.closePlayer();
			}
			if (downloader != null) {
				downloader.cancelLoad();
			}
			
		} else if (item.source.equals("newscloud://Fresh News!")) {
			dispatcher.showScreen(feedList);
			
		} else if (item.source.equals("newscloud://Help & About")) {
			dispatcher.openUrl("http://help.example/newscloud/help2.php");
			
		} else if (item.source.equals("newscloud://Reset settings")) {
			dispatcher.showScreen(settingsScreen);
			
		} else if (item.source.equals("Reset settings:Reset")) {
			
		} else if (item.source.equals("newscloud://fullscreen")) {
			playerScreen.setFullScreen(true);
			
		} else if (item.source.equals("newscloud://normalsize")) {
			playerScreen.setFullScreen(false);
			
		} else if (item.source.equals("newscloud://restart")) {
			try {
				// Clears the pause flag, rewinds to 0 and starts again. A MediaException shows an
				// error status through the player's host.
				playerScreen.paused = false;
				playerScreen.player.setMediaTime(0);
				playerScreen.player.start();
			} catch (MediaException ex) {
				playerScreen.host.showStatus(Strings.msgError);
			}
			
		} else if (item.source.equals("newscloud://quit")) {
			playerScreen.closePlayer();
			
		} else if (item.source.equals("newscloud://back")) {
			// Removes the screen that was current when the menu opened.
			dispatcher.removeScreen(backScreen);
			
		} else if (item.source.equals("newscloud://player")) {
			if (playerScreen != null) {
				dispatcher.showScreen(playerScreen);
			}
			
		} else if (item.source.equals("newscloud://open")) {
			if (feedList.currentItem.source != null) {
				dispatcher.openUrl(feedList.currentItem.source);
			}
			
		} else if (item.source.startsWith("newscloud://sharelink=")) {
			// Wraps the text after the sharelink= prefix in an anchor whose title is the current
			// feed item's title, or "Check out" when no item is selected. It then binds the
			// contacts form, message form and composer to each other.
			ContactsForm contacts = new ContactsForm(dispatcher);
			String title = "Check out";
			if (feedList.currentItem != null) {
				title = feedList.currentItem.title;
			}
			MessageForm message = new MessageForm(dispatcher, contacts, "<a href=\"" + item.source.substring("newscloud://sharelink=".length()) + "\">" + title + "</a>\n\n");
			MessageComposer sender = new MessageComposer(dispatcher, dispatcher.getSettings(), "share", contacts, message);
			contacts.bindTargets(message, sender);
			message.bindTarget(sender);
			
			// The contacts screen is shown when the settings have tags; otherwise an email form is
			// shown.
			if (!dispatcher.getSettings().tags.isEmpty()) {
				dispatcher.showScreen(contacts);
			} else {
				dispatcher.showScreen(new EmailForm(dispatcher, contacts, null, null));
			}
			
		} else if (item.source.equals("newscloud://share")) {
			if (feedList.currentItem != null) {
				if (feedList.currentItem.source != null) {
					MenuScreen menu = new MenuScreen();
					try {
						// Email entries get the raw source appended, and the other methods get
						// this URL-encoded form. The menu is not shown when encoding yields a
						// blank string, and an IOException shows an error status.
						String url = NewsFeedController.urlEncode(feedList.currentItem.source);
						if (url != null && url.trim().length() > 0) {
							// shareNames and shareUrls are read by the same index, which
							// addShareTarget keeps aligned.
							for (int i = 0; i < shareNames.size(); i++) {
								String name = (String) shareNames.elementAt(i);
								String site = (String) shareUrls.elementAt(i);
								if (name.equals("Email")) {
									site += feedList.currentItem.source;
								} else {
									site += url;
								}
								
								menu.addItemFor(name, site, this);
							}
							
							menu.show();
						}
					} catch (IOException ex) {
						dispatcher.showStatus(Strings.msgError);
					}
				}
			}
			
		} else if (item.source.equals("newscloud://createnews")) {
			ContactsForm contacts = new ContactsForm(dispatcher);
			MessageForm message = new MessageForm(dispatcher, contacts, null);
			MessageComposer sender = new MessageComposer(dispatcher, dispatcher.getSettings(), "create", contacts, message);
			contacts.bindTargets(message, sender);
			message.bindTarget(sender);
			
			if (!dispatcher.getSettings().tags.isEmpty()) {
				dispatcher.showScreen(contacts);
			} else {
				dispatcher.showScreen(new EmailForm(dispatcher, contacts, null, null));
			}
			
		} else if (item.source.equals("newscloud://allread")) {
			//Mark all as read
			feedList.clear();
			
		} else if (item.source.equals("newscloud://addnews")) {
			((NewsFeedController) dispatcher.getFeedController()).showHelp();
			// Shows the controller's help first, then the feed loader's setup screen.
			dispatcher.showScreen(((NewsFeedController) dispatcher.getFeedController()).feedLoader.setupScreen);
			
		} else if (item.source.equals("newscloud://addrss")) {
			dispatcher.handleUrl("newscloud://addRssView", null);
			
		} else if (item.source.equals("newscloud://resetrss")) {
			((NewsFeedController) dispatcher.getFeedController()).resetRanks();
			
		} else {
			if (item.source != null) {
				dispatcher.openUrl(item.source);
			}
		}
	}
	
	/**
	Remembers the screen below the menu and builds the items that fit it.
	*/
	private synchronized void rebuildItems() {
		// Records the screen under the menu before the list is cleared and refilled for that
		// screen's type.
		backScreen = dispatcher.getCurrentScreen();
		items.removeAllElements();
		
		if (backScreen.getType().equals("main")) {
			items.addElement(settingsItem);
			items.addElement(helpItem);
			
			for (int i = 0; i < items.size(); i++) {
				items.elementAt(i);
			}
		} else if (backScreen.getType().equals("feed")) {
			// The feed menu starts with Rank feeds. Share also needs registered methods, non-empty
			// notes in the settings, and a selected item whose source is not an internal newscloud
			// link.
			items.addElement(rankFeedsItem);
			
			//Share
			if (shareNames != null && !shareNames.isEmpty()
					&& dispatcher.getSettings().notes != null && dispatcher.getSettings().notes.length() > 0
					&& feedList != null && feedList.currentItem != null && feedList.currentItem.source != null
					&& !feedList.currentItem.source.startsWith("newscloud://")) {
				items.addElement(shareItem);
			}
			if (feedList.itemCount > 0) {
				items.addElement(allReadItem);
			}
			if (hasCreateNews) {
				items.addElement(createNewsItem);
			}
			
		} else if (backScreen.getType().equals("setup")) {
			items.addElement(addFeedItem);
			items.addElement(resetRanksItem);
			
		} else if (backScreen.getType().equals("fire")) {
			//Share
			if (!shareNames.isEmpty()
					&& dispatcher.getSettings().notes != null && dispatcher.getSettings().notes.length() > 0) {
				items.addElement(shareItem);
			}
			
		} else if (backScreen.getType().equals("player")) {
			// The size toggle appears only when the player has video control, and it offers the
			// opposite of the current mode.
			if (playerScreen.videoControl != null) {
				if (playerScreen.fullScreen) {
					items.addElement(normalSizeItem);
				} else {
					items.addElement(fullscreenItem);
				}
			}
			
			items.addElement(restartItem);
			items.addElement(closeItem);
		}
		
		if (!backScreen.getType().equals("player") && !backScreen.getType().equals("main")) {
			// Outside the player and main screens, Stop loading appears while the player has not
			// started or the page is loading; otherwise Player appears while playback runs. Either
			// goes just before the last entry, so [Rank feeds, All read] becomes [Rank feeds, Stop
			// loading, All read], or at index 0 in an empty list.
			if ((playerScreen != null && !playerScreen.started) || (downloader != null && downloader.loading)) {
				items.insertElementAt(stopLoadingItem, Math.max(0, items.size() - 1));
			} else if (playerScreen != null && playerScreen.started) {
				items.insertElementAt(playerItem, Math.max(0, items.size() - 1));
			}
		}
		
		if (!items.isEmpty()) {
			// The first entry is selected before layout so that it lays out as the current item.
			// With no entries, the current screen is removed instead.
			currentItem = (NewsItem) items.firstElement();
			layoutItems();
		} else {
			//No menu options
			dispatcher.removeScreen(dispatcher.getCurrentScreen());
		}
	}
	
	/**
	Stops playback and loading, and clears the registered share methods.
	*/
	public final synchronized void reset() {
		if (playerScreen != null) {
			playerScreen.closePlayer();
		}
		if (downloader != null) {
			downloader.cancelLoad();
		}
		
		// The panel height and the current selection stay as they are, apart from selecting the
		// first entry again.
		stopAnimation();
		if (!items.isEmpty()) {
			currentItem = (NewsItem) items.firstElement();
		}
		// Share methods must be registered again through addShareTarget; hasCreateNews keeps its
		// value.
		shareNames.removeAllElements();
		shareUrls.removeAllElements();
	}
	
	public final void setPlayerScreen(VideoScreen playerScreen) {
		this.playerScreen = playerScreen;
	}
	
	public final void setDownloader(WebPageScreen downloader) {
		this.downloader = downloader;
	}
	
	public final boolean isScrollable() {
		return true;
	}
	
	/**
	Registers methods to share informational links.
	*/
	public final synchronized void addShareTarget(String name, String url) {
		// The createnews URL only sets a flag. Every other name and URL pair is appended to both
		// lists together.
		if (url.equals("newscloud://createnews")) {
			hasCreateNews = true;
			
		} else {
			shareNames.addElement(name);
			shareUrls.addElement(url);
		}
	}
	
	public final void setActive(boolean active) {
	}
}
