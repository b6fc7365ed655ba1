package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

/**
 * What the feed tests read off the running app (the feed and setup lists, the status line, messages and menus), and
 * the harness's press, tap, command and paint run on the emulator's event thread, where the phone delivers them.
 * From the test thread they can deadlock against the emulator's own painting: a key handler takes a screen's lock
 * (NewsMenu, MessagePopup) and then the canvas's, while painting takes the canvas's and then the screen's.
 */
abstract class FeedTestSupport extends AppHarness {

    /** Runs the code on the event thread and waits for it; a stuck event thread fails the test instead of hanging it. */
    static void onEventThread(Runnable code) {
        Object done = new Object();
        Throwable[] failure = new Throwable[1];
        boolean[] ran = new boolean[1];
        Display.getDisplay(midlet()).callSerially(() -> {
            try {
                code.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 20000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (!ran[0]) {
            StringBuilder threads = new StringBuilder("the event thread is stuck");
            java.lang.management.ThreadMXBean bean = java.lang.management.ManagementFactory.getThreadMXBean();
            long[] deadlocked = bean.findDeadlockedThreads();
            if (deadlocked != null) {
                for (java.lang.management.ThreadInfo info : bean.getThreadInfo(deadlocked, true, true)) {
                    threads.append("\n").append(info);
                }
            }
            throw new AssertionError(threads.toString());
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    protected static Image paint() {
        Image[] image = new Image[1];
        onEventThread(() -> image[0] = AppHarness.paint());
        return image[0];
    }

    protected static void press(int key) {
        onEventThread(() -> AppHarness.press(key));
    }

    protected static void tap(int x, int y) {
        onEventThread(() -> AppHarness.tap(x, y));
    }

    protected static void command(String label) {
        onEventThread(() -> AppHarness.command(label));
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (current() instanceof com.calvonix.application.SoftKeyCanvas) {
                    paint();
                }
                if (condition.getAsBoolean()) {
                    return;
                }
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            } catch (RuntimeException e) {
                // the app is still changing screens
            }
        }
        org.junit.Assert.assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    static NewsFeedController controller() {
        return (NewsFeedController) app().getCache();
    }

    /** The news list ("feed"). */
    static FeedScreen feed() {
        return controller().app;
    }

    /** The ranking screen ("setup"). */
    static FeedScreen setup() {
        return controller().feedView.setupTask;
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

    /** The texts on the status line: the one shown, then those queued after it. */
    static String status() {
        try {
            StringBuilder all = new StringBuilder();
            Object bar = field(canvas(), "titleBar");
            synchronized (bar) {
                for (Object message : (java.util.Vector<?>) field(bar, "messages")) {
                    ItemBuffer lines = (ItemBuffer) message;
                    for (int i = 0; i <= lines.count && i < lines.names.length; i++) {
                        all.append(lines.names[i]).append('\n');
                    }
                }
            }
            return all.toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the message form, returns its text and closes it with Back. */
    static String closeMessage() {
        waitUntil("a message", () -> current() instanceof MessageForm2);
        Form form = (Form) current();
        String text = ((StringItem) form.get(0)).getText();
        command("Back");
        waitUntil("the message to close", () -> current() != form);
        return text;
    }

    /** Opens the options menu with the left soft key and chooses the entry. */
    static void menu(String label) {
        press(LEFT_SOFT);
        waitUntil("the options menu", () -> top() instanceof NewsMenu);
        NewsMenu menu = (NewsMenu) top();
        for (int i = 0; i < menu.items.size() && !label.equals(menu.currentItem.title); i++) {
            press(Canvas.DOWN);
        }
        org.junit.Assert.assertEquals("menu entry", label, menu.currentItem.title);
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
