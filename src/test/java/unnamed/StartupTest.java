package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issues 2 and 4: the MIDlet starts, registers with the server and shows "News (n)" on its home screen. */
public class StartupTest extends AppHarness {

    @Test
    public void startRegistersAndFillsHomeScreen() throws Exception {
        waitUntil("registration", () -> app().getSettings().getUid() != 0);
        int uid = app().getSettings().getUid();
        assertTrue(outbox("start2-" + uid).contains("j2me"));
        NewsPage home = (NewsPage) app().getNewsPage();
        waitUntil("News (n)", () -> home.items.size() > 0 && ((NewsItem) home.items.firstElement()).title.startsWith("News ("));
        assertTrue(app().getSettings().getFeeds().size() > 1);
    }
}
