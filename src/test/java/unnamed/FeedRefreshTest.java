package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Refreshing the feeds (status, the 60 s poll, its limits) and the rules of reading a feed document. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedRefreshTest extends FeedTestSupport {

    @Test
    public void a_pollFetchesOnlyDueRankedFeeds() {
        FeedScreen feed = feed();
        waitUntil("the start-up news", () -> status().contains("News 11"));
        FeedItem world = subscription("World Desk");
        long fetched = world.fetchTime;

        // seven new subscriptions, never fetched: six ranked, one at rank 0
        Vector feeds = app().getSettings().getFeeds();
        String[] files = {"science", "local", "world", "notes", "pictures", "science", "local"};
        FeedItem[] added = new FeedItem[files.length];
        for (int i = 0; i < files.length; i++) {
            added[i] = new FeedItem(100 + i, files[i].equals("notes") ? 5 : 2, "",
                    "http://content-host.example/feeds/" + files[i] + ".xml?copy=" + i, "", i == 6 ? 0 : 3, 5);
            feeds.addElement(added[i]);
        }
        onEventThread(() -> controller().tick()); // the 60 s poll
        assertTrue(status().contains("Refreshing news..."));
        // five are fetched at once, the sixth when one of them is done; the unranked one never
        waitUntil("the news of the six ranked feeds", () -> {
            int all = 0;
            for (int i = 0; i < 6; i++) {
                if (itemsOf(feed, added[i]) == 0) {
                    return false;
                }
                all += itemsOf(feed, added[i]);
            }
            return status().contains("News " + all);
        });
        assertEquals(0, itemsOf(feed, added[6]));
        assertEquals("World Desk was fetched less than 20 minutes ago", fetched, world.fetchTime);

        // all read; once the feeds are due again they bring nothing new
        menu("All read");
        assertEquals(0, feed.items.size());
        assertEquals("News", homeTitle());
        for (int i = 1; i < feeds.size(); i++) {
            ((FeedItem) feeds.elementAt(i)).fetchTime -= 21 * 60000;
        }
        onEventThread(() -> controller().tick()); // the 60 s poll
        waitUntil("News up to date", () -> status().contains("News up to date"));
        assertEquals(0, feed.items.size());
    }

    @Test
    public void b_feedDocumentRules() throws Exception {
        FeedScreen feed = feed();
        FeedItem test = new FeedItem(200, 2, null, "http://content-host.example/feeds/test.xml", "", 5, 5);
        // at most ten entries; entities and HTML are stripped from titles and summaries; an enclosure with an empty
        // length (Story 11) keeps the entries after it
        byte[] first = rss(1, 12), next = rss(1, 15);
        onEventThread(() -> new RssFeedParser(feed, test).handleData(new FetchRequest(2, 0, test.url, null), first));
        assertEquals("Test & Co", test.title);
        assertEquals(10, itemsOf(feed, test));
        assertNull(item(feed, "Story 2 "));
        NewsItem story = item(feed, "Story 12 ");
        assertEquals("Story 12 & more", story.title);
        assertEquals("A bold word & more - \"all\"", story.body.replaceAll(" +", " "));
        // the picture of the summary (48x36) is fetched and shrunk to the size it declares, beside the text
        waitUntil("the picture", () -> story.image != null);
        assertEquals(24, story.image.getWidth());
        assertEquals(18, story.image.getHeight());
        assertNotNull(story.bodyLinesForImage);
        // the next fetch stops at the first entry of the previous one
        onEventThread(() -> new RssFeedParser(feed, test).handleData(new FetchRequest(2, 0, test.url, null), next));
        assertEquals(13, itemsOf(feed, test));
        assertNotNull(item(feed, "Story 15 "));
        // an Atom feed's link to itself is no link to another feed: its entries are read
        FeedItem atom = new FeedItem(201, 5, null, "http://content-host.example/feeds/self.xml", "", 5, 5);
        RssFeedParser parser = new RssFeedParser(feed, atom);
        byte[] self = ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Self</title><link rel=\"self\" type=\"application/atom+xml\" href=\""
                + atom.url + "\"/><entry><title>Own story</title><id>own-1</id></entry></feed>").getBytes("UTF-8");
        onEventThread(() -> parser.handleData(new FetchRequest(2, 0, atom.url, null), self));
        assertNull(parser.feedLink);
        assertNotNull(item(feed, "Own story"));
    }

    private static byte[] rss(int from, int to) throws Exception {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Test &amp; Co</title>\n");
        for (int i = to; i >= from; i--) {
            b.append("<item><title>Story ").append(i).append(" &amp; more</title><guid>story-").append(i)
                    .append("</guid>").append(i == to - 1 ? "<enclosure url=\"http://content-host.example/media/clip.mp3\" type=\"audio/mpeg\" length=\"\"/>" : "")
                    .append("<description>&lt;p&gt;").append(i == to ? "&lt;img src=\"http://content-host.example/img/picture.png\" width=\"24\" height=\"18\"/&gt;" : "")
                    .append("A &lt;b&gt;bold&lt;/b&gt; word &amp;amp; more &amp;mdash; &amp;quot;all&amp;quot;&lt;/p&gt;</description></item>\n");
        }
        return b.append("</channel></rss>\n").toString().getBytes("UTF-8");
    }

    @Test
    public void c_nothingToFetchOffersMoreNews() throws Exception {
        // rank every feed to 0, leave the app and start it again: nothing can be fetched
        NewsFeedController before = controller();
        menu("Rank feeds");
        waitUntil("the ranking screen", () -> top() == setup());
        menu("Reset ranks");
        press(RIGHT_SOFT);
        waitUntil("the news", () -> top() == feed());
        press(RIGHT_SOFT);
        waitUntil("the home screen", () -> top() instanceof NewsPage);
        press(RIGHT_SOFT);
        StartupTest.waitForExit();
        restart();
        waitUntil("the tip", () -> controller() != before && item(feed(), "Get more news") != null);
        press(Canvas.FIRE);
        waitUntil("the news", () -> top() == feed());
        assertEquals("Get more news", feed().currentItem.title);
        press(Canvas.FIRE);
        waitUntil("the ranking screen", () -> top() == setup());
    }
}
