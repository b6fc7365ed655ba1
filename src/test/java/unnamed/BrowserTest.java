package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** The in-app browser opens, shows and scrolls pages, follows links, sends forms and reports errors. */
public class BrowserTest extends AppHarness {
    static final String PAGES = "http://content-host.example/pages/";

    private static boolean settled;

    /** Each test starts on the home screen; the first start shows the tips on the feed list over it first. */
    @Before
    public void homeScreen() {
        if (!settled) {
            waitUntil("the tips of the first start", () -> "feed".equals(top().getType()));
            // the start-up downloads end first, so their status texts do not push the browser's out of the line
            waitUntil("the start-up downloads", () -> app().getRequests(0).isEmpty());
            settled = true;
        }
        for (int i = 0; i < 6 && !"main".equals(top().getType()); i++) {
            press(RIGHT_SOFT);
        }
        waitUntil("the home screen", () -> "main".equals(top().getType()));
    }

    @Test
    public void helpOpensFromMenuWrappedListedAndScrolls() {
        press(LEFT_SOFT);
        waitUntil("the options menu", () -> top() instanceof NewsMenu);
        NewsMenu menu = (NewsMenu) top();
        for (int i = 0; i < 5 && !"Help & About".equals(menu.currentItem.title); i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        waitUntil("Ready.", () -> statusShown("Ready."));
        shown("Reading the news");
        assertEquals("fire", top().getType());
        // Wrapped to the screen: every line fits, and the long list item takes two lines.
        Vector<String> lines = new Vector<String>();
        collect(BrowserView.getInstance().current(), lines, null);
        for (String line : lines) {
            assertTrue(line, Theme.plainFont.stringWidth(line.trim()) <= canvas().getWidth());
        }
        assertFalse(page().contains("Use the scroll keys to move between items and pages."));
        Vector<Widget> bullets = new Vector<Widget>();
        collect(BrowserView.getInstance().current(), null, bullets);
        assertEquals(4, bullets.size());

        HistoryEntry entry = BrowserView.getInstance().current();
        drag(150, 90);
        assertEquals(60, entry.scrollPosition());
        synchronized (canvas()) {
            canvas().pointerPressed(88, 40);
        }
        dragTo(88, 160);
        assertTrue(entry.scrollPosition() < 0);
        synchronized (canvas()) {
            canvas().pointerReleased(88, 160);
        }
        waitUntil("the bounce back to the top", () -> entry.scrollPosition() == 0);
        press(Canvas.KEY_NUM8);
        waitUntil("a page down", () -> entry.scrollPosition() > 60);
    }

    @Test
    public void linkFollowedByTapByKeysAndByTheApp() {
        open(PAGES + "index.html", "Pages of the stand-in server");
        waitUntil("the status line clears", () -> status().isEmpty());
        tapText("A page with a list");
        shown("Things to pack for a walk:");
        waitUntil("Ready.", () -> statusShown("Ready."));
        assertTrue(page().contains("Boots\nWater\nMap\n1.\nFirst step\n2.\nSecond step"));
        // the nested list's hollow bullet, on a yellow item, is outlined in the text colour
        Vector<Widget> bullets = new Vector<Widget>();
        collect(BrowserView.getInstance().current(), null, bullets);
        int[] corner = new int[1];
        try {
            java.lang.reflect.Field image = ImageLabel.class.getDeclaredField("image");
            image.setAccessible(true);
            ((javax.microedition.lcdui.Image) image.get(bullets.lastElement())).getRGB(corner, 0, 1, 0, 0, 1, 1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        assertEquals(0, corner[0] & 0xFFFFFF);
        press(Canvas.DOWN); // focus moves to the page's only link
        press(Canvas.FIRE);
        shown("Pages of the stand-in server");
        waitUntil("the status line clears", () -> status().isEmpty());
        // A second link while the first page loads (as a tap on a link loads it), the dropped load ending first: the
        // second page shows, ends at "Ready." and offers "Stop loading" until then; the dropped load is no error.
        LayoutContext browser = (LayoutContext) BrowserView.activeScreen;
        CountDownLatch second = new CountDownLatch(1), firstEnded = new CountDownLatch(1);
        boolean[] stopOffered = new boolean[1];
        browser.listener = new Logger() {
            public void logEvent(String url, byte kind, int progress) {
                await(url.endsWith("list.html") ? second : firstEnded);
                browser.logEvent(url, kind, progress);
            }

            public void logError(String url, String method, Hashtable headers, Throwable t) {
                browser.logError(url, method, headers, t);
                stopOffered[0] = browser.loading;
                firstEnded.countDown();
            }

            public void logNode(String url, Flow flow) {
                browser.logNode(url, flow);
            }
        };
        browser.request(PAGES + "list.html", "GET", null, null);
        browser.request(PAGES + "table.html", "GET", null, null);
        second.countDown();
        await(firstEnded);
        browser.listener = browser;
        boolean error = statusShown("Unknown response.");
        assertTrue("Stop loading offered", stopOffered[0]);
        shown("Eastfield");
        waitUntil("Ready.", () -> statusShown("Ready."));
        assertFalse("Unknown response. shown", error);

        // A category link is the application's own: the browser closes.
        open("http://feeds.example/newscloud/category.php?lid=0", "Science");
        tapText("Science");
        waitUntil("the browser closed", () -> !app().getScreens().contains(BrowserView.activeScreen));
    }

    @Test
    public void formSentByGetWithEditedTextAndByPost() {
        open(PAGES + "form.html", "Sent with GET:");
        tapText("Ann");
        waitUntil("the text input", () -> current() instanceof TextBox);
        ((TextBox) current()).setString("Bob Smith");
        command("OK");
        waitUntil("the page again", () -> current() == canvas() && page().contains("[Bob Smith]"));
        tapText("Send GET");
        shown("The form was sent with GET.");
        assertTrue(page().contains("name = Bob Smith\nform = get"));

        open(PAGES + "form.html", "Sent with POST:");
        tapText("Send POST");
        shown("The form was sent with POST.");
        assertTrue(page().contains("city = Northport\nform = post"));
    }

    @Test
    public void missingPageGivesUnknownResponse() {
        app().openUrl(PAGES + "missing.html");
        waitUntil("Unknown response.", () -> statusShown("Unknown response."));
        // also a link that fails after the user stopped a load
        LayoutContext browser = (LayoutContext) BrowserView.activeScreen;
        waitUntil("the status line clears", () -> status().isEmpty());
        onEventThread(() -> {
            browser.request(PAGES + "list.html", "GET", null, null);
            browser.cancelLoad();
            browser.request(PAGES + "missing.html", "GET", null, null);
        });
        waitUntil("Unknown response.", () -> statusShown("Unknown response."));
    }

    /** The sample page shows its picture, and two seconds later loads the list page, unless the browser was closed. */
    @Test
    public void metaRefreshOnlyWhileShown() throws Exception {
        open(PAGES + "refresh.html", "this page is replaced");
        Vector<Widget> pictures = new Vector<Widget>();
        collect(BrowserView.getInstance().current(), null, pictures);
        assertEquals(36, pictures.firstElement().getHeight()); // picture.png is 48 x 36
        shown("Things to pack for a walk:");

        open(PAGES + "refresh.html", "this page is replaced");
        press(RIGHT_SOFT);
        waitUntil("the browser closed", () -> !app().getScreens().contains(BrowserView.activeScreen));
        Thread.sleep(3000);
        paint();
        assertFalse(app().getScreens().contains(BrowserView.activeScreen));
    }

    // ---- what the user sees of the page

    /** Opens url the way the app opens a link, and waits until the page shows text, has slid in and no dialog covers it. */
    static void open(String url, String text) {
        app().openUrl(url);
        shown(text);
    }

    static void shown(String text) {
        try {
            waitUntil(text, () -> page().contains(text) && BrowserView.getInstance().current().x == 0
                    && app().getScreens().contains(BrowserView.activeScreen));
        } catch (AssertionError e) {
            HistoryEntry entry = BrowserView.getInstance().current();
            throw new AssertionError(e.getMessage() + "; page at x " + (entry == null ? null : entry.x) + ":\n" + page());
        }
        // the slide-in ends on the next tick; a page that arrives at that tick stays off screen
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        for (int i = 0; i < 3 && top() instanceof MenuScreen; i++) {
            press(Canvas.FIRE); // the one-time hint that pages load in the background
        }
    }

    /** The page's text lines, and [value] for form fields. */
    static String page() {
        Vector<String> lines = new Vector<String>();
        HistoryEntry entry = BrowserView.getInstance().current();
        if (entry != null) {
            collect(entry, lines, null);
        }
        return String.join("\n", lines);
    }

    private static void collect(Widget w, Vector<String> lines, Vector<Widget> images) {
        if (w instanceof TextBlock && lines != null) {
            for (Object line : ((TextBlock) w).getLines()) {
                lines.add(((String) line).trim());
            }
        } else if (w instanceof ContentWidget && lines != null) {
            lines.add("[" + ((ContentWidget) w).value + "]");
        } else if (w instanceof ImageLabel && images != null) {
            images.add(w);
        } else if (w instanceof Container) {
            for (int i = 0; i < ((Container) w).getChildCount(); i++) {
                collect(((Container) w).getChild(i), lines, images);
            }
        }
    }

    private static Widget find(Widget w, String text) {
        if (w instanceof TextBlock && String.join("\n", ((TextBlock) w).getLines()).contains(text)
                || w instanceof ContentWidget && ((ContentWidget) w).value.equals(text)) {
            return w;
        }
        for (int i = 0; w instanceof Container && i < ((Container) w).getChildCount(); i++) {
            Widget found = find(((Container) w).getChild(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the right end of the widget showing text (a text block's first line may start after other boxes). */
    static void tapText(String text) {
        Widget w = find(BrowserView.getInstance().current(), text);
        int[] at = Container.getAbsolutePosition(w, null);
        tap(at[0] + w.width - 3, at[1] + w.height - 3);
    }

    private static void drag(int fromY, int toY) {
        synchronized (canvas()) {
            canvas().pointerPressed(88, fromY);
        }
        dragTo(88, toY);
        synchronized (canvas()) {
            canvas().pointerReleased(88, toY);
        }
        paint();
    }

    /** Moves the pointer slowly enough (over 200 ms) that the release does not snap a page. */
    private static void dragTo(int x, int y) {
        try {
            for (int i = 1; i <= 5; i++) {
                Thread.sleep(60);
                synchronized (canvas()) {
                    canvas().pointerDragged(x, y);
                }
            }
            Thread.sleep(120);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        paint();
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A status line on screen or queued. */
    static boolean statusShown(String text) {
        return java.util.Arrays.asList(status().split(" \\| ")).contains(text);
    }
}
