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

    /** Add screen to the stack. */
    void addScreen(Screen changedScreen);

    void setFullScreen(boolean value);

    void resetLayout();

    void restoreScreen();

    /** Get the application display. */
    Display getDisplay();

    /** Schedule timed event. */
    ScheduledTask scheduleTask(final Tickable callback, final int delay, final int period);

    /** Stop timed event. */
    void cancelTask(final ScheduledTask task);

    Image cropImage(int width, int height, int startColor, int endColor, String direction);

    /** Show full-screen message. */
    void showMessage(String str);

    /** Found a network? */
    boolean hasNetwork();

    /** Arguments: name, url. */
    void showAlert(String name, String url);

    /** Show message on status line. */
    void showStatus(String str);

    void navigate(FetchRequest news);

    boolean isPlaying();
    int getIntSetting(int keyCode);

    boolean isOnline();

    int getOrientation();

    Vector getItems(int requestType);

    int getSelectedIndex();

    void setTitle(String url);

    Screen getCurrentScreen();
    
    void showDialog(String page, String stats, boolean minimal);

    /**
     * ConfirmForm reads getSettings().fontSize right after this call, expecting the reset values
     * there.
     */
    void resetSettings();

    void setSize(int width, int height);

    boolean saveSettings();

    UserData getSettings();

    Object getCache();

    Screen getNewsPage();

    TimeStamper getRefresher();

    /** Get the screen stack. */
    Vector getScreens();

    boolean saveSetting(String url, String contentType);
}
