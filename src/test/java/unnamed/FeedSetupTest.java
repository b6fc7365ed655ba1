package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Ranking the feeds on the setup screen, resetting the ranks, adding a feed, categories and location. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedSetupTest extends FeedTestSupport {

    @Test
    public void a_rankAndResetTheFeeds() {
        FeedScreen feed = feed(), setup = setup();
        waitUntil("the start-up news", () -> status().contains("News 11"));
        FeedItem world = subscription("World Desk"), notes = subscription("Field Notes"), pictures = subscription("Picture of the Day");

        // the first visit (after registration listed its new feeds) and, after closing the ranking screen, the next
        // one list each feed once
        FeedItem[] byRank = {world, notes, pictures};
        for (int visit = 0; visit < 2; visit++) {
            if (visit > 0) {
                press(RIGHT_SOFT);
                waitUntil("the news", () -> top() == feed);
            }
            menu("Rank feeds");
            waitUntil("the ranking screen", () -> top() == setup);
            assertEquals(4, setup.items.size());
            assertEquals("How to use?", ((NewsItem) setup.items.elementAt(0)).title);
            for (int i = 1; i < 4; i++) {
                NewsItem entry = (NewsItem) setup.items.elementAt(i);
                assertEquals(byRank[i - 1].title, entry.title);
                assertEquals("content-host.example", entry.description);
            }
        }

        // the keys rank the first entry down to none and the + cell up; the news list follows
        waitSettled(setup);
        press(Canvas.DOWN);
        waitUntil("World Desk first", () -> setup.items.firstElement() == setup.currentItem && setup.currentItem.feed == world
                && setup.animation == null);
        press(Canvas.LEFT);
        assertEquals("Show less this feed.", closeMessage());
        for (int i = 0; i < 3; i++) {
            press(Canvas.LEFT);
            closeMessage();
        }
        press(Canvas.LEFT);
        assertEquals("Show none of this feed.", closeMessage());
        assertEquals(0, world.priority);
        assertEquals("World Desk's news leave the list", 0, itemsOf(feed, world));
        moveTo(setup, pictures);
        tap(canvas().getWidth() - 10, cells(setup));
        assertEquals("Show more this feed.", closeMessage());
        assertEquals(4, pictures.priority);

        // choosing a feed raises it to 5 and shows the news again
        press(Canvas.FIRE);
        assertEquals("Loading news...", closeMessage());
        assertEquals(5, pictures.priority);
        waitUntil("the news", () -> top() == feed && setup.items.isEmpty());

        // reset ranks, after moving past feeds (they leave the setup screen): every feed goes to 0, its news leave
        // and the poll fetches none
        menu("Rank feeds");
        waitUntil("the ranking screen", () -> top() == setup);
        moveTo(setup, notes);
        assertFalse(setup.items.contains(item(setup, pictures.title)));
        menu("Reset ranks");
        assertEquals(0, notes.priority);
        assertEquals(0, pictures.priority);
        assertEquals(0, feed.itemCount);
        press(RIGHT_SOFT);
        waitUntil("the news", () -> top() == feed);
        for (FeedItem f : new FeedItem[] {world, notes, pictures}) {
            f.fetchTime = 1; // long due
        }
        onEventThread(() -> controller().tick()); // the 60 s poll
        assertEquals("not fetched", 3, world.fetchTime + notes.fetchTime + pictures.fetchTime);
    }

    /** Moves down the list (DOWN pages, then goes to the next entry) until the feed's entry is the current one. */
    private static void moveTo(FeedScreen list, FeedItem to) {
        for (int i = 0; i < 6 && list.currentItem.feed != to; i++) {
            waitSettled(list);
            press(Canvas.DOWN);
        }
        waitUntil(to.title + " first", () -> list.currentItem.feed == to && list.animation == null);
    }

    /** The y of the current (first) entry's icon row with its - and + cells. */
    private static int cells(FeedScreen list) {
        return list.currentItem.totalHeight - Theme.spacing / 2 - list.offset;
    }

    @Test
    public void b_addAFeed() throws Exception {
        menu("Rank feeds");
        waitUntil("the ranking screen", () -> top() == setup());
        menu("Add feed");
        waitUntil("the add-feed form", () -> current() instanceof AddFeedForm);
        Form form = (Form) current();

        // an address that is not a feed
        type(form, "content-host.example/pages/index.html");
        waitUntil("the error", () -> form.getTicker() != null && form.getTicker().getString().equals("News feed not found! Check address."));
        // a page that links its feed by a path from the root: the feed is subscribed, its news arrive, the server is told
        type(form, "http://content-host.example/pages/addfeed.html");
        waitUntil("the new feed's news", () -> current() != form && item(feed(), "Summer fair on the green") != null);
        FeedItem town = subscription("Town Crier");
        assertEquals("http://content-host.example/feeds/local.xml", town.url);
        UserData user = app().getSettings();
        waitUntil("the server to be told", () -> {
            try {
                return outbox("rss_added").contains(user.getUid() + "\n" + user.lid + "\nTown Crier\nhttp://content-host.example/feeds/local.xml\n");
            } catch (Exception e) {
                return false;
            }
        });

        // an address already subscribed
        menu("Add feed");
        waitUntil("the add-feed form", () -> current() == form);
        type(form, "content-host.example/feeds/local.xml");
        assertEquals("Town Crier is already subsribed.", closeMessage());
        // Back closes the form
        menu("Add feed");
        waitUntil("the add-feed form", () -> current() == form);
        command("Back");
        waitUntil("the ranking screen", () -> top() == setup() && current() != form);
        press(RIGHT_SOFT);
        waitUntil("the news", () -> top() == feed());
    }

    private static void type(Form form, String address) {
        ((TextField) form.get(0)).setString(address);
        command("Ok");
    }

    @Test
    public void c_categoriesAndLocation() {
        // a category link from the category page adds its feeds, whose news arrive
        onEventThread(() -> app().openUrl("newscloud://category=1"));
        assertEquals("Loading news", ((NewsItem) ((MenuScreen) top()).items.firstElement()).title);
        waitUntil("the category's feed and news", () -> subscription("Science Weekly") != null
                && item(feed(), "Students build a weather station") != null);
        press(RIGHT_SOFT);
        // no category
        onEventThread(() -> app().openUrl("newscloud://category=0"));
        assertEquals("Some problem. Category was not found.", ((NewsItem) ((MenuScreen) top()).items.firstElement()).body);
        press(RIGHT_SOFT);
        // a location is stored and its category page is opened
        onEventThread(() -> app().openUrl("newscloud://location=26"));
        assertEquals(26, app().getSettings().lid);
        waitUntil("the category page", () -> "http://feeds.example/newscloud/category.php?lid=1a".equals(browserUrl()));
    }
}
