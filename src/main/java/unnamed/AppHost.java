package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/** Utility functions for the application. */
public interface AppHost {

    // Utility functions.

    /** Set busy status. */
    void setBusy(boolean busy);

    /** Show screen.  */
    void showScreen(Screen newScreen);

    /** Remove screen from stack after completion. */
    void removeScreen(Screen oldScreen);

    /** Queue a repaint of the screen. */
    void repaintScreen(Screen changedScreen);

    void exitApp(boolean skipSave);

    void onHide();

    void onShow();

    /** Get the application display. */
    Display getDisplay();

    /** Schedule timed event. */
    ScheduledTask scheduleTask(final Tickable callback, final int delay, final int period);

    /** Stop timed event. */
    void cancelTask(final ScheduledTask task);

    Image createGradientImage(int width, int height, int startColor, int endColor, String direction);

    /** Show full-screen message. */
    void showMessage(String str);

    /** Open the options menu, or close it or an option screen. */
    boolean toggleMenu();

    /** Arguments: name, url. */
    void addShareTarget(String name, String url);

    /** Show message on status line. */
    void showStatus(String str);

    void enqueue(FetchRequest request);

    boolean isFeedLoaded();
    int getGameAction(int keyCode);

    boolean isShown();

    int getItemCount();

    Vector getRequests(int requestType);

    int getRecordSizeLimit();

    void openUrl(String url);

    Screen getCurrentScreen();
    
    void fetchPage(String page, String stats, boolean minimal);

    /**
     * ConfirmForm reads getSettings().fontSize right after this call, expecting the reset values
     * there.
     */
    void resetSettings();

    void setSize(int width, int height);

    boolean saveSettings();

    UserData getSettings();

    Object getFeedController();

    Screen getNewsPage();

    TimeStamper getRefresher();

    /** Get the screen stack. */
    Vector getScreens();

    boolean handleUrl(String url, String contentType);
}
