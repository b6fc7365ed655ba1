/*
 * Checks how the app handles records that the test server sends at start-up. A class rule copies
 * the server's data directory into a temporary one, points the server at it through a system
 * property and writes a note record into its messages.txt. The test then rewrites that file
 * between restarts, so that each start sees a different record: first the note, then a reset
 * record, then none.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** The server's records at start-up: a note is shown, a reset record clears the stored data and cookies. */
public class ServerRecordsTest extends FeedTestSupport {
    private static Path records;

    /** The stand-in server reads a copy of its data, whose messages.txt the test writes. */
    @ClassRule
    public static final ExternalResource DATA = new ExternalResource() {
        @Override
        protected void before() throws Exception {
            Path from = Paths.get("stubs/newsserver/data"), to = Files.createTempDirectory("newsserver").resolve("data");
            try (Stream<Path> files = Files.walk(from)) {
                // Files.walk gives each directory before its contents, so every parent is created
                // before the files in it are copied.
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.copy(f, to.resolve(from.relativize(f).toString()));
                }
            }
            records = to.resolve("messages.txt");
            Files.write(records, "10|note|text=Maintenance tonight.\n".getBytes());
            System.setProperty("newsserver.data", to.toString());
        }
    };

    @Test
    public void noteShownThenResetClearsDataAndCookies() throws Exception {
        assertEquals("Maintenance tonight.", closeMessage());
        BrowserTest.open(BrowserTest.PAGES + "cookie", "Cookie set: visits=1");
        int uid = app().getSettings().getUid();

        // This record is only read at the next start, after the exit below.
        Files.write(records, "11|data|action=reset\n".getBytes());
        StartupTest.home();
        AppHost before = app();
        press(RIGHT_SOFT); // Exit
        StartupTest.waitForExit();
        restart();
        waitUntil("the reset record's question", () -> app() != before && top() instanceof MenuScreen);
        pick("OK"); // "We have a problem ... Application data must be cleared"
        StartupTest.waitForExit();

        // With no record left, the third start registers again; the uid of 0 that it sends shows
        // the stored data was cleared.
        Files.write(records, new byte[0]);
        restart();
        waitUntil("a new registration", () -> app().getSettings().getUid() > uid);
        assertTrue(outbox("start2-" + app().getSettings().getUid()).startsWith("1\n1 20 0\nj2me\n0\n"));
        // The cookie set above is no longer sent.
        BrowserTest.open(BrowserTest.PAGES + "cookie", "Cookie received: none");
    }
}
