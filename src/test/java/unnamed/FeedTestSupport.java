package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * What the feed tests read off the running app: the feed and setup lists, messages and menus.
 */
abstract class FeedTestSupport extends AppHarness {

    static NewsFeedController controller() {
        return (NewsFeedController) app().getFeedController();
    }

    /** The news list ("feed"). */
    static FeedScreen feed() {
        return controller().app;
    }

    /** The ranking screen ("setup"). */
    static FeedScreen setup() {
        return controller().feedLoader.setupScreen;
    }

    /** The first item of the list whose title starts with the text, or null. */
    static NewsItem item(FeedScreen list, String title) {
        for (Object o : list.items) {
            NewsItem n = (NewsItem) o;
            if (n.title != null && n.title.startsWith(title)) {
                return n;
            }
        }
        return null;
    }

    static int itemsOf(FeedScreen list, FeedItem feed) {
        int n = 0;
        for (Object o : list.items) {
            if (((NewsItem) o).feed == feed) {
                n++;
            }
        }
        return n;
    }

    static FeedItem subscription(String title) {
        for (Object o : app().getSettings().getFeeds()) {
            if (title.equals(((FeedItem) o).title)) {
                return (FeedItem) o;
            }
        }
        return null;
    }

    /** The title of the home screen's entry ("News (n)"). */
    static String homeTitle() {
        NewsPage home = (NewsPage) app().getNewsPage();
        return home.items.isEmpty() ? "" : ((NewsItem) home.items.firstElement()).title;
    }

    /** Waits for the message form, returns its text and closes it with Back. */
    static String closeMessage() {
        waitUntil("a message", () -> current() instanceof MessageScreen);
        Form form = (Form) current();
        String text = ((StringItem) form.get(0)).getText();
        command("Back");
        waitUntil("the message to close", () -> current() != form);
        return text;
    }

    /** Opens the options menu with the left soft key and chooses the entry. */
    static void menu(String label) {
        press(LEFT_SOFT);
        pick(label);
    }

    /** Moves down the open menu to the entry and chooses it. */
    static void pick(String title) {
        waitUntil("a menu", () -> (top() instanceof NewsMenu || top() instanceof MenuScreen) && ((ScrollableView) top()).currentItem != null);
        ScrollableView menu = (ScrollableView) top();
        for (int i = 0; i < menu.items.size() && !title.equals(menu.currentItem.title); i++) {
            press(Canvas.DOWN);
        }
        org.junit.Assert.assertEquals("menu entry", title, menu.currentItem.title);
        press(Canvas.FIRE);
    }

    /** The address the in-app browser was last asked to load. */
    static String browserUrl() {
        for (Object s : app().getScreens()) {
            if ("fire".equals(((Screen) s).getType())) {
                try {
                    return (String) field(s, "currentUrl");
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }

    static void waitSettled(ScrollableView list) {
        waitUntil("the scroll to settle", () -> list.animation == null);
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
