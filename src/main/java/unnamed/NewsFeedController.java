package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Main controller for the NewsCloud application.
 */
public final class NewsFeedController extends ScreenView implements Tickable {

	public FeedScreen app;

	UserData store;

	private ScheduledTask pollTask = null;

	private java.util.Vector pendingRequests = new java.util.Vector();

	private int newItemCount = 0;

	public FeedLoader feedLoader;

	/**
	 * Set when the data model has no entries at construction.
	 */
	public static boolean firstLaunch = false;

	/**
	 * Initializes a controller for the NewsCloud data model.
	 * 
	 * @param app
	 *            the view the model is shown in
	 * @param store
	 *            the data model
	 */
	public NewsFeedController(final FeedScreen app, final UserData store) {
		System.currentTimeMillis();

		this.app = app;
		this.store = store;
		if (store.count == 0) {
			// firstLaunch is static and is only ever set to true here, never cleared.
			firstLaunch = true;
		}
	}

	/**
	 * Start downloading news.
	 */
	public final void reportStats() {
		java.util.Vector sources = store.getFeeds();
		String s = "";
		long maxTime = 0;

		int count = 0;
		for (int i = 0; i < sources.size(); i++) {
			FeedItem it = ((FeedItem) sources.elementAt(i));
			// maxTime ends as the newest createdTime, used to scale each feed's age.
			if (maxTime < it.createdTime) {
				maxTime = it.createdTime;
			}
			if (it.priority > 0) {
				count++;
			}
		}

		s = s + count + '\n';
		if (count > 0) {
			for (int i = 0; i < sources.size(); i++) {
				FeedItem it = (FeedItem) sources.elementAt(i);
				if (it.priority > 0) {
					s = s + it.feedId + ' ';
					// Each line is "feedId weight age"; priority 3 gives weight 60, and
					// createdTime 500 against a newest of 1000 gives age 50.
					s = s + it.priority * 20 + ' ';
					int v = 0;
					if (maxTime > 0) {
						v = (int) (100 * it.createdTime / maxTime);
					}
					s = s + v + '\n';
				}
			}
		}
		s = s + "j2me" + '\n';
		s = s + store.getUid() + '\n';
		s = s + store.refreshInterval + '\n';
		s = s + UserData.revision + '\n';
		schedulePoll();
		fetchPage("start2", s, true);
	}

	private void schedulePoll() {
		if (pollTask == null) {
			// The first call schedules tick every 60 seconds; later calls refresh at once instead.
			pollTask = navigator.scheduleTask(this, 0, 60000);
		} else {
			tick();
		}
	}

	/**
	 * Turn off loading new items.
	 */
	public final void stopPolling() {
		if (pollTask != null) {
			navigator.cancelTask(pollTask);
			pollTask = null;
		}
	}

	/**
	 * Called once every 60 seconds, starts checking for new news.
	 */
	public final void tick() {
		try {
			if (navigator.getScreens().size() == 0) {
				return;
			}

			refresh(true);
		} catch (final Throwable e) {
			// failures while polling are ignored
		}
	}

	/**
	 * Load new subscription/feed data.
	 * 
	 * @param page
	 *            name of the script, without the ".php" suffix
	 * @param stats
	 *            extra post data
	 * @param minimal
	 *            flag passed on to the request
	 */
	public final void fetchPage(final String page, final String stats,
			final boolean minimal) {
		// The first feed supplies the base URL, so the feed list must not be empty.
		FeedItem rss = (FeedItem) store.getFeeds().firstElement();
		if (feedLoader == null) {
			feedLoader = new FeedLoader(app, this, rss);
		}

		// Height left for content after one line, a bold and a plain font line, and two quarter
		// character widths.
		int h = Theme.contentHeight - Theme.lineHeight - Theme.boldFontHeight
				- Theme.plainFontHeight - Theme.quarterCharWidth
				- Theme.quarterCharWidth;
		FetchRequest feedRequest = new FetchRequest(1, 0, rss.url + page + ".php", feedLoader);
		feedRequest.query = "uid=" + store.getUid() + "&mid=" + rss.lastUpdated
				+ "&w=" + Theme.contentWidth + "&h=" + h + "&lid="
				+ Integer.toHexString(store.lid) + "&v=" + "2.0"
				+ "&b=" + "j2me";
		feedRequest.payload = stats;
		feedRequest.urgent = minimal;

		// Stamps the service feed as just fetched, which resets its refresh timer.
		rss.fetchTime = System.currentTimeMillis();
		navigator.enqueue(feedRequest);
	}

	/**
	 * Get a sorted vector of feeds to refresh.
	 * 
	 * @param poll
	 *            only pick enabled items with expired refresh timer if this
	 *            flag is set, otherwise all feeds except the first one will
	 *            be picked up.
	 */
	private java.util.Vector sortedFeeds(final boolean poll) {
		java.util.Vector picked = new java.util.Vector();
		for (int read = 1; read < store.getFeeds().size(); read++) {
			FeedItem iterator = ((FeedItem) store.getFeeds().elementAt(read));
			// When polling, feeds ranked 0 are never refreshed; index 0 is skipped for every call
			// because the first feed is the service feed used by fetchPage.
			if (iterator.priority == 0 && poll) {
				continue;
			}

			long curTime = System.currentTimeMillis();
			if (poll) {
				// refreshInterval is in minutes, so 30 means a feed is skipped until 1,800,000 ms
				// have passed since its fetchTime.
				if (curTime - iterator.fetchTime < store.refreshInterval * 1000 * 60) {
					continue;
				}
			}

			// Insertion sort: the new feed goes before the first entry it does not rank below, so
			// higher priority comes first and ties keep the older createdTime first.
			int pivot;
			for (pivot = 0; pivot < picked.size(); pivot++) {
				final FeedItem candidate = (FeedItem) picked
						.elementAt(pivot);
				if (iterator.priority < candidate.priority
						|| iterator.ranking > candidate.ranking) {
					continue;
				} else if (iterator.priority == candidate.priority) {
					// A createdTime of 0 never pushes a tied feed further back.
					if (iterator.createdTime > candidate.createdTime
							&& candidate.createdTime != 0) {
						continue;
					}
				}
				break;
			}

			// When no break occurs, pivot equals the size and the feed is appended.
			picked.insertElementAt(iterator, pivot);
		}
		return picked;
	}

	/**
	 * Check for announcements/news feed/feed items.
	 * 
	 * @param silent
	 *            true to refresh only enabled feeds whose refresh timer has
	 *            expired
	 */
	public synchronized final void refresh(final boolean silent) {
		long timestamp = System.currentTimeMillis();

		// While requests are still waiting, the next one is released only if no type 0 request is
		// queued.
		if (!pendingRequests.isEmpty()) {
			if (navigator.getRequests(0).isEmpty()) {
				FetchRequest feedRequest = (FetchRequest) pendingRequests
						.firstElement();
				pendingRequests.removeElementAt(0);
				navigator.enqueue(feedRequest);
			}
			navigator.showStatus(Strings.msgRefreshing);
			return;
		}

		java.util.Vector sources = sortedFeeds(silent);
		if (store.getFeeds().size() > 1 && sources.isEmpty()
				&& app.firstLoad
				&& navigator.getRequests(0).isEmpty()
				&& app.items.isEmpty()) {
			// Nothing to refresh, suggest customizing the feeds:
			if (feedLoader == null) {
				feedLoader = new FeedLoader(app, this, (FeedItem) store
						.getFeeds().firstElement());
			}
			NewsItem msg = new NewsItem(feedLoader.setupScreen);
			msg.title = "Get more news";
			msg.body = "Rank the news feeds to read your favorite news.";
			msg.source = "newscloud://feedsetup";
			msg.description = "NewsCloud tip";
			msg.feed = feedLoader.status;
			msg.timestamp = 0;
			app.insertItem(msg);
			return;
		}
		newItemCount = 0;
		boolean active = false;
		for (int i = 0; i < sources.size(); i++) {
			RssFeedParser parser = null;
			FetchRequest feedRequest = null;
			FeedItem rss = (FeedItem) sources.elementAt(i);
			// Types 2 and 5 are fetched with a parser; types 3 and 4 are never fetched, and any
			// other type throws.
			switch (rss.type) {
			case 2:
			case 5:
				parser = new RssFeedParser(app, rss);
				feedRequest = new FetchRequest(2, 0, rss.url, parser);
				rss.fetchTime = timestamp;
				active = true;
				// Only the first five feeds are enqueued at once; the rest wait in pendingRequests
				// and are released one per updateNewCount call.
				if (i < 5) {
					navigator.enqueue(feedRequest);
				} else {
					pendingRequests.addElement(feedRequest);
				}
				break;
			case 3:
			case 4:
				break;
			default:
				throw new RuntimeException("Unknown feed type" + rss.type);
			}
		}

		if (!active) {
			navigator.showStatus(null);
			if (feedLoader != null && app.items.isEmpty()) {
				return;
			}
		} else {
			navigator.showStatus("Refreshing news...");
		}
	}

	/**
	 * Start polling for new items.
	 */
	public final void onShow() {
		schedulePoll();
	}

	/**
	 * Stop polling for new items.
	 */
	public final void onHide() {
		stopPolling();
	}

	/**
	 * Notifies controller about loading/loaded news items.
	 * 
	 * @param notRead
	 *            number of items loaded; negative values are not counted
	 */
	public final synchronized void updateNewCount(final int notRead) {
		// A negative count adds nothing but still releases the next waiting request.
		if (notRead >= 0) {
			newItemCount += notRead;
		}

		if (!pendingRequests.isEmpty()) {
			FetchRequest feedRequest = (FetchRequest) pendingRequests.firstElement();
			pendingRequests.removeElement(feedRequest);
			navigator.enqueue(feedRequest);
		} else if (navigator.getRequests(2).isEmpty()
				&& app.items.isEmpty()) {
			navigator.showStatus("News up to date");

			if (app.firstLoad
					&& navigator.getRequests(0)
							.isEmpty()) {
				// Tell user to customize news parameters:
				NewsItem msg = new NewsItem(feedLoader.setupScreen);
				msg.title = "Get more news";
				msg.body = "Rank the news feeds to read just your favorite news.";
				msg.source = "newscloud://feedsetup";
				msg.description = "NewsCloud tip";
				msg.feed = feedLoader.status;
				msg.timestamp = 0;
				app.insertItem(msg);
			}
		} else {
			if (newItemCount > 0) {
				navigator.showStatus("News " + newItemCount);
			}
		}
		if (notRead == -1) {
			return;
		}
	}

	final void addFeed(FeedItem rss) {
		for (int i = 0; i < store.getFeeds().size(); i++) {
			FeedItem r = ((FeedItem) store.getFeeds().elementAt(i));
			// A matching feedId leaves the entry unchanged; a case-insensitive URL match adopts
			// the new id and title.
			if (r.feedId == rss.feedId) {
				return;
			} else if (r.url.equalsIgnoreCase(rss.url)) {
				r.feedId = rss.feedId;
				r.title = rss.title;
				return;
			}
		}
		store.getFeeds().addElement(rss);
	}

	final void renameFeed(FeedItem rss, String newUrl) {
		for (int i = 0; i < store.getFeeds().size(); i++) {
			FeedItem r = ((FeedItem) store.getFeeds().elementAt(i));
			if (r.feedId == rss.feedId) {
				r.title = rss.title;
				r.url = newUrl;
				return;
			} else if (r.url.equalsIgnoreCase(rss.url)) {
				r.title = rss.title;
				r.feedId = rss.feedId;
				r.url = newUrl;
			} else if (r.url.equalsIgnoreCase(newUrl)) {
				r.title = rss.title;
				r.feedId = rss.feedId;
			}
		}
	}

	final void removeFeed(FeedItem rss) {
		// Walks backwards so removing an entry does not shift the ones not yet visited.
		for (int i = store.getFeeds().size() - 1; i >= 0; i--) {
			FeedItem r = ((FeedItem) store.getFeeds().elementAt(i));
			if (r.feedId == rss.feedId) {
				store.getFeeds().removeElementAt(i);
			} else if (r.url.equalsIgnoreCase(rss.url)) {
				store.getFeeds().removeElementAt(i);
			}
		}
	}

	// URL-encodes the string's modified UTF-8 bytes
	public static String urlEncode(String string) throws java.io.IOException {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		java.io.DataOutputStream w = new java.io.DataOutputStream(s);
		StringBuffer b = new StringBuffer();
		// writeUTF throws UTFDataFormatException when the encoded form exceeds 65535 bytes.
		w.writeUTF(string);
		ByteArrayInputStream r = new ByteArrayInputStream(s.toByteArray());
		// skip the two-byte length prefix written by writeUTF
		r.read();
		r.read();
		for (int val = r.read(); val >= 0; val = r.read()) {
			if ((val >= 'a' && val <= 'z') || (val >= 'A' && val <= 'Z')
					|| (val >= '0' && val <= '9') || val == '.' || val == '-'
					|| val == '*' || val == '_') {
				b.append((char) val);
			} else if (val == ' ') {
				b.append('+');
			} else if (val < 0x80) {
				appendHexByte(val, b);
			} else if (val < 0xE0) {
				appendHexByte(val, b);
				appendHexByte(r.read(), b);
			} else if (val < 0xF0) {
				appendHexByte(val, b);
				appendHexByte(r.read(), b);
				appendHexByte(r.read(), b);
			}
		}
		return b.toString();
	}

	private static void appendHexByte(int val, StringBuffer b) {
		b.append('%');
		// Pads to two lowercase hex digits, so 10 becomes "%0a".
		if (val < 0x10) {
			b.append('0');
		}
		b.append(Integer.toHexString(val));
	}

	public final void setActive(boolean b) {
	}

	public final void resetRanks() {
		java.util.Vector allFeeds = store.getFeeds();
		for (int i = 0; i < allFeeds.size(); i++) {
			FeedItem rss = (FeedItem) allFeeds.elementAt(i);
			if (rss != null
					&& (rss.type == 2 || rss.type == 5)) {
				// Rank 0 excludes the feed from polling in sortedFeeds.
				rss.priority = 0;
				app.reorderBy(rss);
			}
		}
	}

	public final void showHelp() {
		// Registration may have listed its new feeds here already; the full list replaces them.
		feedLoader.setupScreen.clear();
		feedLoader.createLogoTip();
		addMessage(
				"How to use?",
				"Rank the feeds:\n1) Touch - and + signs\n2) Left and right keys\n3) Numbers 4 and 6\nTo add your favorite feed, open menu at left-bottom.",
				null, "NewsCloud tip", feedLoader.status, 0);
		java.util.Vector setupOrder = sortedFeeds(false);
		for (int i = setupOrder.size() - 1; i >= 0; i--) {
			FeedItem l = ((FeedItem) setupOrder.elementAt(i));
			if (l.type == 2 || l.type == 5) {
				// host part of the feed URL, up to the first '/' or '?'
				String host = "";
				int start = l.url.indexOf("//");
				int slash = l.url.indexOf("/", start + 2);
				int query = l.url.indexOf("?", start + 2);
				int end;
				// The host ends at whichever of '/' or '?' comes first after "//", or at the end
				// of the string.
				if (slash >= 0 && (slash < query || query == -1)) {
					end = slash;
				} else if (query >= 0 && (query < slash || slash == -1)) {
					end = query;
				} else {
					end = l.url.length();
				}
				if (start >= 0 && end >= start) {
					host = l.url.substring(start + 2, end);
				}
				addMessage(l.title, "", l.url, host, l, 0);
			}
		}
	}

	public final void addMessage(String msgTitle, String msgBody,
			String msgSource, String description, FeedItem rss, int feedId) {
		NewsItem msg = new NewsItem(feedLoader.setupScreen);
		msg.title = msgTitle;
		msg.body = msgBody;
		msg.source = msgSource;
		msg.description = description;
		msg.feed = rss;
		msg.timestamp = 0;
		feedLoader.setupScreen.insertItem(msg);
		// Keeps UserData.revision at the largest feedId added, which reportStats sends.
		if (rss.feedId > UserData.revision) {
			UserData.revision = rss.feedId;
		}
	}
}
