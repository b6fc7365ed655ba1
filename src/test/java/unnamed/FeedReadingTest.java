package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Reading the news feed with keys and touch, then ranking the feed of the first item. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedReadingTest extends FeedTestSupport {

    @Test
    public void a_readPageAndOpenTheNews() {
        FeedScreen feed = feed();
        waitUntil("the news of the RSS, Atom and picture feeds", () -> item(feed, "River towns") != null
                && item(feed, "Counting birds") != null && item(feed, "Sunrise over the bay") != null
                && item(feed, "Sunrise over the bay").image != null);
        assertEquals("(audio/mpeg 5MB) Listen to the recording", item(feed, "Evening talk").body.trim().substring(0, 40));
        int unread = feed.itemCount;

        // the home screen counts the news and opens them
        press(RIGHT_SOFT);
        waitUntil("the home screen", () -> top() instanceof NewsPage);
        assertEquals("News (" + unread + ")", homeTitle());
        press(Canvas.FIRE);
        waitUntil("the news", () -> top() == feed);

        // the short usage tip: DOWN goes on to the first news and the tip leaves the list
        assertEquals("How to use?", feed.currentItem.title);
        press(Canvas.DOWN);
        waitUntil("the first news alone at the top", () -> feed.currentItem != null
                && feed.currentItem.title.startsWith("River towns") && feed.items.firstElement() == feed.currentItem);
        waitSettled(feed);
        NewsItem river = feed.currentItem;
        int page = river.maxPageLines;

        // DOWN pages forward, UP pages back, and on the first page UP collapses and expands the item
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals(2 * page, feed.subIndex);
        press(Canvas.UP);
        press(Canvas.UP);
        assertEquals(0, feed.subIndex);
        press(Canvas.UP);
        assertEquals("collapsed", river.contentTop, river.totalHeight);
        press(Canvas.UP);
        assertTrue("expanded", river.totalHeight > river.contentTop);
        // a tap on the body pages forward too
        tap(canvas().getWidth() / 2, river.contentTop + 4 - feed.offset);
        assertEquals(page, feed.subIndex);

        // past the last page DOWN selects the next news; the read one leaves and the home count drops
        for (int i = 0; i < 10 && feed.currentItem == river; i++) {
            press(Canvas.DOWN);
        }
        waitUntil("the read news to leave", () -> !feed.items.contains(river) && feed.animation == null);
        assertEquals("News (" + (unread - 1) + ")", homeTitle());

        // a tap on the next title selects it; the one above leaves
        NewsItem trains = feed.currentItem, library = (NewsItem) feed.items.elementAt(1);
        tap(20, trains.totalHeight + 3 - feed.offset);
        waitUntil("the tapped news alone at the top", () -> feed.currentItem == library
                && !feed.items.contains(trains) && feed.animation == null);

        // a tap on the current title opens the news in the in-app browser
        tap(20, 4 - feed.offset);
        waitUntil("the browser", () -> library.source.equals(browserUrl()));
        // the right soft key closes the hint and the browser (which ignores keys while it settles)
        waitUntil("the news again", () -> {
            if (top() != feed) {
                press(RIGHT_SOFT);
            }
            return top() == feed;
        });

        // 0 selects the first news not yet fully on the screen
        NewsItem hidden = null;
        int bottom = 0;
        for (Object o : feed.items) {
            NewsItem n = (NewsItem) o;
            bottom += n == feed.currentItem ? n.totalHeight : n.contentTop;
            if (bottom > feed.offset + Theme.contentHeight) {
                hidden = n;
                break;
            }
        }
        press(Canvas.KEY_NUM0);
        assertSame(hidden, feed.currentItem);
        waitUntil("the news above to leave", () -> feed.items.firstElement() == feed.currentItem && feed.animation == null);

        // a drag scrolls the list
        onEventThread(() -> {
            canvas().pointerPressed(80, 150);
            for (int y = 140; y >= 40; y -= 10) {
                canvas().pointerDragged(80, y);
            }
            canvas().pointerReleased(80, 40);
        });
        waitUntil("the list to scroll", () -> feed.offset > 50 && feed.animation == null);
        // a quick flick down goes back to the top
        Runnable flickDown = () -> {
            canvas().pointerPressed(80, 40);
            canvas().pointerDragged(80, 100);
            canvas().pointerReleased(80, 100);
        };
        onEventThread(flickDown);
        waitUntil("the top of the list", () -> feed.offset == 0 && feed.animation == null);
        // at the top it shows the headers alone, and the list comes to rest so that the keys work (issue 28)
        onEventThread(flickDown);
        assertTrue(feed.toggled);
        waitSettled(feed);
        press(Canvas.RIGHT);
        assertEquals("Show all of this feed.", closeMessage());
    }

    @Test
    public void b_rankTheFeedOfTheFirstNews() throws InterruptedException {
        FeedScreen feed = feed();
        waitSettled(feed);
        // a slow drag (held past 200 ms) moves the list, which comes to rest, so that the keys below work
        onEventThread(() -> {
            canvas().pointerPressed(90, 140);
            canvas().pointerDragged(90, 120);
            canvas().pointerDragged(90, 100);
        });
        Thread.sleep(300);
        onEventThread(() -> canvas().pointerReleased(90, 100));
        waitSettled(feed);
        assertTrue(feed.offset > 0);
        NewsItem first = feed.currentItem;
        FeedItem world = first.feed;
        assertEquals("World Desk", world.title);
        assertEquals(5, world.priority);
        int icons = first.totalHeight - Theme.spacing / 2 - feed.offset;

        // LEFT, 4 and the left third of the icon row rank the feed down to none; its other news leave
        press(Canvas.LEFT);
        assertEquals("Show less this feed.", closeMessage());
        press(Canvas.KEY_NUM4);
        assertEquals("Show less this feed.", closeMessage());
        tap(10, icons);
        assertEquals("Show less this feed.", closeMessage());
        assertEquals(2, world.priority);
        press(Canvas.LEFT);
        closeMessage();
        int unread = feed.itemCount;
        press(Canvas.LEFT);
        assertEquals("Show none of this feed.", closeMessage());
        assertEquals(0, world.priority);
        assertEquals("only the news on the screen is left", 1, itemsOf(feed, world));
        assertTrue(feed.itemCount < unread);
        assertEquals("News (" + feed.itemCount + ")", homeTitle());

        // on to the next news (Field Notes): RIGHT, 6 and the right third raise its feed up to 5
        press(Canvas.KEY_NUM0);
        waitUntil("the next feed's news at the top", () -> feed.items.firstElement() == feed.currentItem
                && feed.currentItem.feed != world && feed.animation == null);
        FeedItem notes = feed.currentItem.feed;
        assertEquals("Field Notes", notes.title);
        press(Canvas.LEFT);
        closeMessage();
        press(Canvas.RIGHT);
        assertEquals("Show more this feed.", closeMessage());
        press(Canvas.KEY_NUM6);
        assertEquals("Show all of this feed.", closeMessage());
        tap(canvas().getWidth() - 10, feed.currentItem.totalHeight - Theme.spacing / 2 - feed.offset);
        assertEquals("Show all of this feed.", closeMessage());
        assertEquals(5, notes.priority);
    }
}
