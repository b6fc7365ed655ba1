package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A media link plays on the player screen, counting down on the status line, pausing and resuming by a key,
 * to its end; a broken media link closes the player. The first media link shows the loading hint, so the tests run
 * in name order and the later ones see that the hint does not come again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaPlaybackTest extends AppHarness {

    /** The World Desk item with an enclosure to clip.mp3 (about 4 s long on the stand-in player). */
    @Test
    public void a_feedItemWithAudioPlaysToTheEnd() {
        waitUntil("the feed", () -> top() instanceof FeedScreen && ((FeedScreen) top()).currentItem != null);
        FeedScreen feed = (FeedScreen) top();
        waitUntil("the harbour talk", () -> {
            if (feed.currentItem.title.startsWith("Evening talk")) {
                return true;
            }
            press(Canvas.DOWN);
            return false;
        });
        press(Canvas.FIRE);
        waitUntil("the loading hint", () -> top() instanceof MenuScreen
                && ((NewsItem) ((MenuScreen) top()).items.firstElement()).body.startsWith("Media is loading on background"));
        press(Canvas.FIRE);
        waitUntil("the player", () -> top() instanceof VideoScreen && ((VideoScreen) top()).started);
        VideoScreen player = (VideoScreen) top();
        waitUntil("the countdown", () -> status().matches(".*Playing 00:00:0[1-4].*"));

        press(Canvas.FIRE);
        waitUntil("Paused", () -> status().endsWith("Paused"));
        press(Canvas.FIRE);
        waitUntil("the end", () -> player.player.getState() == Player.PREFETCHED && status().endsWith("Playing 00:00:00"));
        assertSame(player, top());
        press(RIGHT_SOFT);
        assertSame(feed, top());
        FeedTestSupport.menu("Player");
        assertSame(player, top());

        press(LEFT_SOFT);
        waitUntil("the player menu", () -> top() instanceof NewsMenu);
        NewsMenu menu = (NewsMenu) top();
        assertEquals("[Restart, Close]", StartupTest.titles(menu).toString());
        press(Canvas.DOWN);
        assertEquals("Close", menu.currentItem.title);
        press(Canvas.FIRE);
        waitUntil("Player closed", () -> top() == feed && status().contains("Player closed"));
    }

    @Test
    public void b_missingMediaClosesThePlayer() {
        app().openUrl("http://content-host.example/media/missing.aac"); // issue 33.1: aac is media too
        waitUntil("Unsupported media", () -> status().contains("Player closed | Unsupported media"));
        assertTrue(top() instanceof FeedScreen);
        tap(1, canvas().getHeight() - 1);
        waitUntil("the feed menu", () -> top() instanceof NewsMenu);
        assertFalse(StartupTest.titles((NewsMenu) top()).toString().matches(".*(Player|Stop loading).*"));
    }

    /** The clip's data is held back until "Stop loading" has been chosen; when it comes, no player is left. */
    @Test
    public void c_stopLoadingLeavesNoPlayer() throws Exception {
        holdClipWhile(() -> FeedTestSupport.menu("Stop loading"));
        waitUntil("the load to end", () -> playbackThreads() == 0);
        assertTrue(top() instanceof FeedScreen);
        press(LEFT_SOFT);
        assertFalse(StartupTest.titles((NewsMenu) top()).toString().matches(".*(Player|Stop loading).*"));
    }

    /** A second media link during a held-back first load cancels it; only the second clip plays. */
    @Test
    public void d_secondLinkCancelsTheFirstLoad() throws Exception {
        holdClipWhile(() -> {
            app().openUrl("http://content-host.example/media/clip.mp4");
            waitUntil("the notice", () -> top() instanceof MenuScreen && ((NewsItem) ((MenuScreen) top()).items
                    .firstElement()).body.endsWith("Previous media loading was cancelled."));
            press(Canvas.FIRE);
            waitUntil("the video", () -> top() instanceof VideoScreen && ((VideoScreen) top()).started);
        });
        VideoScreen screen = (VideoScreen) top();
        Player video = screen.player;
        waitUntil("the first load to end", () -> playbackThreads() == 1);
        assertSame(video, screen.player);
        FeedTestSupport.menu("Close");
        waitUntil("Player closed", () -> video.getState() == Player.CLOSED && playbackThreads() == 0);
    }

    /** During a load, the browser's menu without a saved hash (so no Share) offers Stop loading. */
    @Test
    public void e_browserMenuDuringALoadWithoutHash() throws Exception {
        holdClipWhile(() -> {
            BrowserTest.open(BrowserTest.PAGES + "list.html", "Things to pack for a walk:");
            app().getSettings().notes = null;
            assertEquals("[Stop loading]", OptionsMenuTest.menu());
        });
    }

    /** From the feed, opens clip.mp3 and holds its data back until the steps have run. */
    private static void holdClipWhile(Runnable steps) throws Exception {
        press(RIGHT_SOFT);
        try (ServerSocket proxy = new ServerSocket(0)) {
            proxy.setSoTimeout(20000);
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            app().openUrl("http://content-host.example/media/clip.mp3");
            try (Socket load = proxy.accept()) {
                System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
                steps.run();
                BufferedReader request = new BufferedReader(new InputStreamReader(load.getInputStream()));
                while (!request.readLine().isEmpty()) {
                }
                load.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes());
                load.getOutputStream().write(new byte[4200]);
            }
        }
    }

    private static long playbackThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof PlaybackThread).count();
    }
}
