package unnamed;

import static org.junit.Assert.*;
import static unnamed.StartupTest.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.calvonix.application.WebPageScreen;

/**
 * The options menu, settings and reset to defaults. The tests run in name order: the font size is changed
 * first, so that the reset, which exits and starts the MIDlet again, has a setting to put back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsMenuTest extends AppHarness {

    /** Opens the options menu on the top screen and gives its items. */
    static String menu() {
        press(LEFT_SOFT);
        return titles((NewsMenu) top()).toString();
    }

    /** Opens the settings from the home screen's menu. */
    static SettingsForm settings() {
        press(LEFT_SOFT);
        press(Canvas.FIRE); // Settings
        return (SettingsForm) top();
    }

    /** The screen of that type on the stack, or null. */
    static Screen find(String type) {
        for (Object screen : app().getScreens()) {
            if (((Screen) screen).getType().equals(type)) {
                return (Screen) screen;
            }
        }
        return null;
    }

    /** Taps an item of the menu on top once it has slid fully open. */
    static void tapItem(String title) {
        NewsMenu menu = (NewsMenu) top();
        waitUntil("the open menu", () -> {
            int height = 0;
            for (Object item : menu.items) {
                height += ((NewsItem) item).totalHeight;
            }
            return menu.getHeight() == height;
        });
        NewsItem item = (NewsItem) menu.items.elementAt(titles(menu).indexOf(title));
        tap(canvas().getWidth() / 2, item.top + 1);
    }

    /** The settings form's name field. */
    static javax.microedition.lcdui.TextField nameField(SettingsForm form) {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.TextField) {
                return (javax.microedition.lcdui.TextField) form.get(i);
            }
        }
        throw new AssertionError("no name field on the settings form");
    }

    @Test
    public void fontSizeAndNameTakeEffectAtOkOnly() throws Exception {
        waitForFeed();
        home();
        press(Canvas.FIRE); // News (n)
        NewsItem last = (NewsItem) feed().items.lastElement();
        int medium = last.contentTop;
        home();
        app().getSettings().sourceName = "Alice"; // as the contacts form stores it
        SettingsForm form = settings();
        assertEquals("Alice", nameField(form).getString());
        form.fontSizeGauge.setValue(2);
        formCommand("OK");
        assertEquals(2, app().getSettings().fontSize);
        assertEquals("Alice", app().getSettings().sourceName);
        press(Canvas.FIRE);
        paint();
        assertTrue(last.contentTop > medium); // the list is laid out again, larger
        int large = Theme.boldFontHeight;
        home();
        settings().fontSizeGauge.setValue(0);
        nameField(form).setString("Bob");
        formCommand("Cancel");
        assertEquals(2, app().getSettings().fontSize);
        assertEquals(large, Theme.boldFontHeight);
        // opened again, the form shows the stored values, which OK keeps
        settings();
        formCommand("OK");
        assertEquals(2, app().getSettings().fontSize);
        assertEquals("Alice", app().getSettings().sourceName);
    }

    @Test
    public void menuOffersTheItemsOfEachScreenType() throws Exception {
        waitForFeed();
        home();
        assertEquals("[Settings, Help & About]", menu());
        press(RIGHT_SOFT);
        assertSame(app().getNewsPage(), top());
        press(Canvas.FIRE); // News (n)
        menu();
        Vector<String> feedItems = titles((NewsMenu) top());
        feedItems.remove("Share"); // offered only for an item with a link
        assertEquals("[Rank feeds, All read, Create news]", feedItems.toString());
        NewsMenu feedMenu = (NewsMenu) top();
        press(Canvas.DOWN); // moving in the menu starts its scroll task
        tap(canvas().getWidth() / 2, 2); // outside the menu
        assertSame(feed(), top());
        waitUntil("the closed menu's task to end", () -> feedMenu.animation == null);
        press(LEFT_SOFT);
        press(Canvas.FIRE); // Rank feeds
        assertEquals("setup", top().getType());
        assertEquals("[Add feed, Reset ranks]", menu());
        home();
        // Help & About, chosen by a tap, opens the help page in the browser
        press(LEFT_SOFT);
        tapItem("Help & About");
        waitUntil("the browser", () -> find("fire") != null && top().getType().equals("option"));
        press(RIGHT_SOFT); // the one-time note on loading in the background
        WebPageScreen browser = (WebPageScreen) top();
        assertEquals("fire", browser.getType());
        waitUntil("the page", () -> !browser.loading);
        Thread.sleep(500); // the page slides in; keys wait for it
        assertEquals("[Share]", menu());
        press(RIGHT_SOFT);
        // a media clip: its player menu, then "Player" before the last item of the browser menu
        app().openUrl("http://content-host.example/media/clip.mp3");
        waitUntil("the player", () -> find("player") != null && ((VideoScreen) find("player")).started
                && top().getType().equals("option"));
        press(RIGHT_SOFT); // the one-time note on loading media
        press(RIGHT_SOFT);
        assertEquals("[Player, Share]", menu());
    }

    @Test
    public void resetPutsDefaultsBackAndExits() throws Exception {
        waitForFeed();
        home();
        int uid = app().getSettings().getUid();
        settings();
        formCommand("Reset");
        assertEquals(Strings.msgResetConfirm, text(top()));
        formCommand("No");
        assertSame(app().getNewsPage(), top());
        settings();
        formCommand("Reset");
        formCommand("Yes");
        assertEquals("NewsCloud was reset to default settings.", text(top()));
        waitForExit();
        AppHost before = app();
        restart();
        waitForHome(before); // the tips are sent again after the reset
        assertEquals(1, app().getSettings().fontSize);
        assertEquals(uid, app().getSettings().getUid());
        // the new start registers with the default feeds only
        waitUntil("the registration", () -> {
            try {
                return outbox("start2-" + uid).endsWith("1\n1 20 0\nj2me\n" + uid + "\n20\n0\n\n");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
