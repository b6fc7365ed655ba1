package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.calvonix.application.NewsCloud;
import com.calvonix.application.SoftKeyCanvas;

import newsserver.NewsServer;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts the stand-in server on a free port, points the app's hosts at it by the proxy setting, and
 * runs the real MIDlet in MicroEmulator (headless) in this JVM. Surefire gives each test class its own JVM.
 */
public abstract class AppHarness {
    protected static NewsServer server;
    protected static File smsOutbox;

    @BeforeClass
    public static void startApp() throws Exception {
        server = NewsServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        smsOutbox = File.createTempFile("sms", ".txt");
        System.setProperty("sms.outbox", smsOutbox.getPath());
        Headless.main(new String[] {"--appclassloader", "system", NewsCloud.class.getName()});
        waitForHome(null);
    }

    /** Waits for a start (of another app than before) to have its home screen on the stack. */
    protected static void waitForHome(AppHost before) {
        // the first start's tips may already have put the feed screen over the home screen
        waitUntil("the home screen", () -> ScreenView.navigator != null && app() != before
                && app().getScreens().contains(app().getNewsPage()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Starts the MIDlet again in the same emulator (same record stores), with the app's statics as a new VM has
     * them (after Exit a phone starts the app in a new VM).
     */
    protected static void restart() {
        DownloadManager.stopped = false;
        NewsFeedController.firstLaunch = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    protected static NewsCloud midlet() {
        return (NewsCloud) MIDletBridge.getCurrentMIDlet();
    }

    protected static AppHost app() {
        return ScreenView.navigator;
    }

    protected static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    protected static SoftKeyCanvas canvas() {
        return (SoftKeyCanvas) ((com.calvonix.application.AppController) app()).getDisplayable();
    }

    protected static Screen top() {
        return app().getCurrentScreen();
    }

    private static Image screen;

    /** Paints the whole canvas (all screens queued) into an image; screens lay out as they paint. */
    protected static Image paint() {
        SoftKeyCanvas c = canvas();
        onEventThread(() -> {
            if (screen == null || screen.getWidth() != c.getWidth() || screen.getHeight() != c.getHeight()) {
                screen = Image.createImage(c.getWidth(), c.getHeight());
            }
            c.refreshScreens();
            c.paint(screen.getGraphics());
        });
        return screen;
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (ScreenView.navigator != null && current() instanceof SoftKeyCanvas) {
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
        assertTrue("timed out waiting for " + what + " (top screen " + (ScreenView.navigator == null ? null : top())
                + ", status " + (ScreenView.navigator == null ? "" : status()) + ")", condition.getAsBoolean());
    }

    /** A key press and release on the canvas: a game action (Canvas.UP ...), or a key code (KEY_NUM4, -6, -7). */
    protected static void press(int key) {
        SoftKeyCanvas c = canvas();
        int code = key > 0 && key < 10 ? c.getKeyCode(key) : key;
        onEventThread(() -> {
            c.keyPressed(code);
            c.keyReleased(code);
        });
        paint();
    }

    protected static void tap(int x, int y) {
        SoftKeyCanvas c = canvas();
        onEventThread(() -> {
            c.pointerPressed(x, y);
            c.pointerReleased(x, y);
        });
        paint();
    }

    /**
     * Runs the input (or paint) on MicroEmulator's event thread, as the device does: there it is serialized with
     * painting (input handlers that lock a screen and then the canvas would deadlock against a paint).
     */
    protected static void onEventThread(Runnable input) {
        Throwable[] failure = new Throwable[1];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(midlet()).callSerially(() -> {
            try {
                input.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue("the event thread is stuck", done.await(20, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        } else if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** The status line: the message on it and those queued after it, as "first | second". */
    protected static String status() {
        return statusLine("messages");
    }

    /** The message the status line paints (an overflow can drop it from the queue while it is shown). */
    protected static String shownStatus() {
        return statusLine("currentMessage");
    }

    private static String statusLine(String field) {
        try {
            java.lang.reflect.Field bar = SoftKeyCanvas.class.getDeclaredField("titleBar");
            java.lang.reflect.Field queue = MessagePopup.class.getDeclaredField(field);
            bar.setAccessible(true);
            queue.setAccessible(true);
            Object popup = bar.get(canvas());
            StringBuilder text = new StringBuilder();
            synchronized (popup) {
                java.util.Vector<Object> messages = new java.util.Vector<Object>();
                Object value = queue.get(popup);
                if (value instanceof java.util.Vector) {
                    messages.addAll((java.util.Vector<?>) value);
                } else if (value != null) {
                    messages.addElement(value);
                }
                for (Object m : messages) {
                    ItemBuffer lines = (ItemBuffer) m;
                    text.append(text.length() > 0 ? " | " : "").append(String.join(" ", java.util.Arrays.copyOf(lines.names, lines.count + 1)));
                }
            }
            return text.toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Fires a command of the current lcdui form, found by its label, at the form's command listener. */
    protected static void command(String label) {
        Displayable d = current();
        try {
            java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
            java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            commands.setAccessible(true);
            listener.setAccessible(true);
            for (Object c : (java.util.Vector<?>) commands.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    CommandListener l = (CommandListener) listener.invoke(d);
                    onEventThread(() -> l.commandAction((Command) c, d));
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** The files the stand-in server stored whose names start with the prefix, newest last. */
    protected static String outbox(String prefix) throws Exception {
        StringBuilder all = new StringBuilder();
        File[] files = server.getOutbox().listFiles((dir, name) -> name.startsWith(prefix));
        java.util.Arrays.sort(files);
        for (File f : files) {
            all.append(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1")).append('\n');
        }
        return all.toString();
    }
}
