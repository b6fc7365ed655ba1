package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.calvonix.application.AppController;
import com.calvonix.application.NewsCloud;

/**
 * Start-up, registration, home screen and exit. The tests run in name order: the start test looks at the
 * first start of a new user, the stop test exits and starts the MIDlet again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest extends FeedTestSupport {

    static Vector<String> titles(ScrollableView screen) {
        Vector<String> titles = new Vector<String>();
        for (Object item : screen.items) {
            titles.addElement(((NewsItem) item).title);
        }
        return titles;
    }

    static String text(Object form) {
        return ((StringItem) ((Form) form).get(0)).getText();
    }

    /** Fires a command of the form on top once the display shows it. */
    static void formCommand(String label) {
        Object form = top();
        waitUntil("the form on the display", () -> current() == form);
        command(label);
    }

    /** Waits until the MIDlet has ended (waitUntil would paint a canvas that is gone). */
    static void waitForExit() throws InterruptedException {
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof NewsCloud; i++) {
            Thread.sleep(50);
        }
        assertFalse("the MIDlet still runs", MIDletBridge.getCurrentMIDlet() instanceof NewsCloud);
    }

    /** Waits until the feed is ready and nothing is being loaded. */
    static void waitForFeed() throws InterruptedException {
        waitUntil("the feed", () -> app().isFeedLoaded() && app().getRequests(0).isEmpty());
        Thread.sleep(300); // requests the last answer queues
        waitUntil("the feed", () -> app().getRequests(0).isEmpty());
    }

    /** Closes the screens above the home screen with the right soft key. */
    static void home() {
        for (int i = 0; i < 5 && top() != app().getNewsPage(); i++) {
            press(RIGHT_SOFT);
        }
        assertSame("home screen under " + top().getType() + " " + current(), app().getNewsPage(), top());
    }

    /** Waits for the feed, goes home and exits with the right soft key; returns the app that ended. */
    static AppHost exitFromHome() throws InterruptedException {
        waitForFeed();
        home();
        AppHost before = app();
        press(RIGHT_SOFT); // Exit
        waitForExit();
        return before;
    }

    /** An answer without records means no server problem while the user has a feed; with none left it does. */
    @Test
    public void serverProblemOnlyWhenNoFeedIsLeft() throws Exception {
        waitForFeed();
        FeedLoader loader = controller().feedLoader;
        loader.handleData(new FetchRequest(1, 0, "start2", loader), "<items/>".getBytes());
        assertFalse(top() instanceof MessageScreen);
        Vector saved = (Vector) app().getSettings().getFeeds().clone();
        app().getSettings().getFeeds().removeAllElements();
        try {
            loader.handleData(new FetchRequest(1, 0, "start2", loader), "<items/>".getBytes());
        } finally {
            app().getSettings().getFeeds().addAll(saved);
        }
        assertEquals("Server problem. Restart.", text(top()));
        formCommand("Back");
    }

    @Test
    public void startRegistersAndFillsHomeScreen() throws Exception {
        waitUntil("registration", () -> app().getSettings().getUid() != 0);
        int uid = app().getSettings().getUid();
        // a new user: only the service feed and no uid yet
        assertTrue(outbox("start2-" + uid).startsWith("1\n1 20 0\nj2me\n0\n"));
        // the server's tips are in the feed list, which is shown; its feeds are on the setup screen
        waitUntil("the tips", () -> top() == feed() && titles(feed()).contains("Welcome to your news"));
        assertTrue(app().getSettings().getFeeds().size() > 1);
        assertTrue(titles(setup()).containsAll(java.util.Arrays.asList("How to use?", "World Desk", "Field Notes")));
        // a tip sent again under a new id, with the last tip's title, is not shown twice
        FeedLoader loader = controller().feedLoader;
        onEventThread(() -> loader.handleData(new FetchRequest(1, 0, "start2", loader),
                "<items><item type=\"tip\" id=\"9\"><title>News categories</title></item></items>".getBytes()));
        assertEquals(1, java.util.Collections.frequency(titles(feed()), "News categories"));
        press(RIGHT_SOFT);
        NewsPage home = (NewsPage) app().getNewsPage();
        assertSame(home, top());
        waitUntil("News (n)", () -> ((NewsItem) home.items.firstElement()).title.startsWith("News ("));
        press(Canvas.FIRE);
        assertSame(feed(), top());
    }

    /** A status text of four lines shows its first three. */
    @Test
    public void statusOfFourLinesShowsThree() throws Exception {
        waitForFeed();
        app().showStatus("One\nTwo\nThree\nFour");
        waitUntil("the three lines", () -> status().contains("One Two Three"));
    }

    @Test
    public void stopWithExitThenStartAgainKeepsSettings() throws Exception {
        AppHost before = exitFromHome();
        int uid = before.getSettings().getUid();
        restart();
        Vector<String> shown = new Vector<String>();
        waitUntil("the second start", () -> {
            String text = app() == before ? "" : shownStatus();
            if (!text.isEmpty() && !shown.contains(text)) {
                shown.addElement(text);
            }
            return !shown.isEmpty() && top() instanceof NewsPage;
        });
        // the status line starts with the whole date and time
        assertTrue(shown.toString(), shown.firstElement().matches("[A-Z][a-z]{2}, \\d+ [A-Z][a-z]{2} \\d\\d:\\d\\d"));
        assertEquals(uid, app().getSettings().getUid());
        assertEquals(1, app().getSettings().count);
        // the second registration sends the same uid and the feeds with their ranks
        waitUntil("the second registration", () -> {
            try {
                return outbox("start2-" + uid).split("j2me").length == 3;
            } catch (Exception e) {
                return false;
            }
        });
        String second = outbox("start2-" + uid).split("j2me\n0\n", 2)[1];
        assertTrue(second, second.contains("11 100 ") && second.contains("12 80 ") && second.contains("j2me\n" + uid + "\n"));
        // and the home screen fills again
        waitUntil("the home screen", () -> app().isFeedLoaded() && !((NewsPage) app().getNewsPage()).items.isEmpty());
    }

    /** Paused and resumed, the app still runs its timed tasks: Exit ends it. */
    @Test
    public void stopWithExitWhenResumedAfterPause() throws Exception {
        waitForFeed();
        home();
        AppController before = (AppController) app();
        onEventThread(() -> {
            before.pause();
            before.start();
        });
        exitFromHome();
        restart();
        waitForHome(before);
    }

    /** Settings that cannot be read are reported at start; the next start is a new user's. */
    @Test
    public void unreadableSettingsAreReported() throws Exception {
        AppHost before = exitFromHome();
        RecordStore store = RecordStore.openRecordStore(Theme.appName, false);
        store.setRecord(1, new byte[] {1}, 0, 1);
        store.closeRecordStore();
        restart();
        waitUntil("the data error", () -> current() instanceof MessageScreen);
        assertEquals(Strings.msgDataError + " (11)", text(current()));
        restart();
        waitForHome(before);
    }

    /** A new user started without a network: the home screen answers any key with the loading dialog. */
    @Test
    public void withoutNetworkAnyKeyShowsLoadingDialog() throws Exception {
        AppHost before = exitFromHome();
        RecordStorage.deleteAll(); // a new install
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            restart();
            waitUntil("the network error", () -> app() != before && top() instanceof MessageScreen);
            assertEquals(Strings.msgNetworkError, text(top()));
            formCommand("Back");
            press(Canvas.FIRE);
            assertEquals("[Loading news..., Continue..., Troubleshooting, Exit]", titles((MenuScreen) top()).toString());
            press(Canvas.FIRE); // Continue...
            assertSame(app().getNewsPage(), top());
            press(Canvas.DOWN);
            press(Canvas.DOWN);
            press(Canvas.FIRE); // Troubleshooting
            assertEquals(Strings.msgTroubleshooting.trim(), text(top()));
            formCommand("Back");
            press(Canvas.UP);
            press(Canvas.UP);
            press(Canvas.FIRE); // Exit
            waitForExit();
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
    }
}
