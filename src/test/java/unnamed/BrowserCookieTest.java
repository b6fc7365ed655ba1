package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The browser keeps the server's cookie, sends it back, and still has it after a restart. */
public class BrowserCookieTest extends AppHarness {

    @Test
    public void cookieSentBackAndKeptAcrossRestart() {
        waitUntil("the tips of the first start", () -> "feed".equals(top().getType()));
        press(RIGHT_SOFT);
        BrowserTest.open(BrowserTest.PAGES + "cookie", "Cookie set: visits=1");
        assertTrue(BrowserTest.page().contains("Cookie received: none"));
        BrowserTest.open(BrowserTest.PAGES + "cookie", "Cookie received: visits=1");

        AppHost before = app();
        restart();
        waitForHome(before);
        BrowserTest.open(BrowserTest.PAGES + "cookie", "Cookie received: visits=2");
    }
}
