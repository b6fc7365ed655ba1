/*
 * Runs a MIDlet's lifecycle and acts as the host that its screens call back into. An integer state
 * moves from 0 to 2 through start, from 2 to 3 through pause, and to 4 through
 * stateControlDestroy. A full start loads the saved UserData from record 1 of a record store,
 * creates the scheduler and download manager, then builds the canvas, home page, feed, settings
 * form and menu. Screens pass through screenStack and the canvas via showScreen and removeScreen,
 * and handleUrl sends each link to media, the platform, SMS, mail, internal newscloud handlers or
 * the browser. setBrowser must be called before start, because start passes the browser to the
 * menu.
 */
package com.calvonix.application;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AddFeedForm;
import unnamed.AppHost;
import unnamed.CategoryLinkHandler;
import unnamed.Theme;
import unnamed.NewsMenu;
import unnamed.SettingsForm;
import unnamed.FeedScreen;
import unnamed.NewsPage;
import unnamed.MenuScreen;
import unnamed.EmailComposeForm;
import unnamed.VideoScreen;
import unnamed.MessageScreen;
import unnamed.FetchRequest;
import unnamed.RecordStorage;
import unnamed.TimeStamper;
import unnamed.ScheduledTask;
import unnamed.TaskScheduler;
import unnamed.Screen;
import unnamed.ScreenStack;
import unnamed.UserData;
import unnamed.SmsSender;
import unnamed.Destroyable;
import unnamed.DownloadManager;
import unnamed.Strings;
import unnamed.Tickable;

/**
 * Implements Tickable so that exitApp can schedule this controller as its own delayed exit task.
 */
public final class AppController implements AppHost, Tickable, Destroyable {
    /**
     * Lifecycle state read by start, pause and stateControlDestroy: start sets it to 2, pause
     * moves 2 to 3, and stateControlDestroy moves 1, 2 or 3 to 4.
     */
    private int state = 0;
    private SoftKeyCanvas canvas;
    /**
     * loadSettings fills this with error messages, and start shows each one when loading fails.
     */
    private Vector startupErrors = new Vector<>();
    private DownloadManager taskQueue;
    private MIDlet midlet;
    private Destroyable owner;
    private ScreenStack screenStack;
    private TaskScheduler scheduler;
    /**
     * onHide sets this and onShow clears it, so onShow does nothing unless a real hide came first.
     */
    private boolean hidden = false;
    private boolean outOfMemoryShown = false;
    /**
     * Created eagerly so that loadSettings can fill it before any screen exists; saveSettings
     * writes it in serialized form as record 1.
     */
    private UserData settings = new UserData();
    private MessageScreen outOfMemoryScreen;
    private WebPageScreen browser;
    private NewsPage homeScreen;
    private FeedScreen feed;
    private NewsMenu menu;
    private AddFeedForm addFeedForm;
    private CategoryLinkHandler locationHandler;
    private CategoryLinkHandler categoryHandler;
    private TimeStamper refresher;
    private VideoScreen mediaLoader;
    private SettingsForm settingsForm;
    /**
     * Non-null while a delayed exit is pending; tick cancels it and clears it.
     */
    private ScheduledTask exitTask = null;

    /**
     * Only stores the MIDlet and owner and creates the screen stack; everything else waits for
     * start.
     */
    public AppController(MIDlet midlet, Destroyable owner) {
        this.midlet = midlet;
        this.owner = owner;
        screenStack = new ScreenStack(midlet, this);
    }

    public final void start() {
        // The cases fall through on purpose: a fresh start runs every step.
        switch (state) {
            case 0:
                // Created only on the first start; setBusy later shows this same instance.
                outOfMemoryScreen = new MessageScreen(this, Strings.msgOutOfMemory);
            case 1:
                // When loading fails, start returns with state unchanged, so the scheduler, canvas
                // and feed stay null and a later start runs this step again.
                if (!loadSettings()) {
                    for (int i = 0; i < startupErrors.size(); i++) {
                        showMessage((String) startupErrors.elementAt(i));
                    }
                    return;
                }
            case 5:
                // State 5 skips the settings load but still creates a new scheduler and download
                // manager before building the UI.
                scheduler = new TaskScheduler(this);
                taskQueue = new DownloadManager(this);
            // Resuming from pause (state 3) runs only this block, which starts the scheduler again
            // and builds a new canvas, home screen, feed and refresher.
            case 3:
                {
                    scheduler.stateControlStart();
                    DownloadManager.wakeWorkers();
                    screenStack.resume();
                    Theme.applyFontSettings(settings);
                    canvas = new SoftKeyCanvas(this, screenStack);
                    this.homeScreen = new NewsPage(this, canvas);
                    // The home page is sized to the canvas before it is pushed and drawn, so its
                    // first layout uses the real screen size.
                    homeScreen.sizeChanged(canvas.getWidth(), canvas.getHeight());
                    screenStack.push(this.homeScreen);
                    canvas.queueScreenRedraw(this.homeScreen);
                    feed = new FeedScreen(settings, "feed");
                    settingsForm = new SettingsForm(this, settings, canvas, feed);
                    menu = new NewsMenu(feed, settingsForm);
                    // The browser must already be set through setBrowser, or the menu
                    // receives null.
                    menu.setDownloader(browser);
                    refresher = new TimeStamper(this);
                    refresher.update();
                    feed.getController().reportStats();
                    // Marks the app as running; pause acts only in this state.
                    state = 2;
                    break;
                }
            default:
                break;
        }
    }

    public final void pause() {
        // Only a running app (state 2) is paused. The scheduler stops, the stack pauses, state
        // becomes 3 and garbage collection is requested. In every other state the call does
        // nothing.
        switch (state) {
            case 2:
                scheduler.stateControlStop();
                screenStack.pause();
                state = 3;
                System.gc();
                break;
            default:
                break;
        }
    }

    public final void stateControlDestroy() {
        // The browser session is stored before the download manager, scheduler and stack are torn
        // down. Any state other than 1, 2 or 3 is ignored, so a second call after reaching 4 is a
        // no-op.
        switch (state) {
            case 1:
            case 2:
            case 3:
                browser.storeSession();
                taskQueue.stateControlDestroy();
                scheduler.stateControlDestroy();
                screenStack.stateControlDestroy();
                state = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Writes the serialized settings into record 1 of the store named Theme.appName. An open
     * failure shows data error 7 and deletes every store. A write failure shows error 8, closes
     * the store, then deletes every store. Both failures return false.
     */
    public final boolean saveSettings() {
        RecordStorage storage;
        if (!(storage = new RecordStorage(this, Theme.appName)).open()) {
            showMessage(new StringBuffer().append(Strings.msgDataError).append(" (7)").toString());
            RecordStorage.deleteAll();
            return false;
        }
        if (!storage.write(1, settings.serialize())) {
            showMessage(new StringBuffer().append(Strings.msgDataError).append(" (8)").toString());
            storage.close();
            RecordStorage.deleteAll();
            return false;
        }
        storage.close();
        return true;
    }

    /**
     * An empty store means a first run: settings.reset(false) sets defaults and the method returns
     * true. A failed read (error 10) or a failed deserialize (error 11) queues the message, closes
     * the store, deletes it and returns false. Any Throwable resets with reset(true) and still
     * returns true, so startup goes on.
     */
    private boolean loadSettings() {
        try {
            RecordStorage storage;
            if (!(storage = new RecordStorage(this, Theme.appName)).open()) {
                startupErrors.addElement(new StringBuffer().append(Strings.msgDataError).append(" (9)").toString());
                RecordStorage.deleteAll();
                return false;
            }
            if (!storage.isEmpty()) {
                byte[] data;
                if ((data = storage.read(1)) == null) {
                    startupErrors.addElement(new StringBuffer().append(Strings.msgDataError).append(" (10)").toString());
                    storage.close();
                    storage.delete();
                    return false;
                }
                if (!settings.deserialize(data)) {
                    startupErrors.addElement(new StringBuffer().append(Strings.msgDataError).append(" (11)").toString());
                    storage.close();
                    storage.delete();
                    return false;
                }
                storage.close();
            } else {
                storage.close();
                settings.reset(false);
            }
        } catch (Throwable e) {
            new StringBuffer().append("engine ").append(e).toString();
            settings.reset(true);
        }
        return true;
    }

    final MIDlet getMidlet() {
        return midlet;
    }

    public final void enqueue(FetchRequest task) {
        // Goes straight to the static DownloadManager queue, so it works whichever controller
        // instance calls it.
        DownloadManager.enqueue(task);
    }

    public final void onHide() {
        // Returns early while the current displayable is still shown, so the feed controller hears
        // only of a real hide.
        if (isShown()) {
            return;
        }
        if (feed != null) {
            feed.getController().onHide();
        }
        hidden = true;
    }

    public final void onShow() {
        // Exceptions are swallowed; if one is thrown before the last step, hidden stays true and
        // the next onShow tries again.
        try {
            if (!hidden) {
                return;
            }
            if (feed != null) {
                feed.getController().onShow();
            }
            if (refresher != null) {
                refresher.update();
            }
            hidden = false;
            return;
        } catch (Throwable e) {
            new StringBuffer().append("engine ").append(e).toString();
            return;
        }
    }

    public final void repaintScreen(Screen screen) {
        canvas.queueScreen(screen);
    }

    public final Displayable getDisplayable() {
        return canvas;
    }

    public final Canvas getCanvas() {
        return canvas;
    }

    public final void showMessage(String message) {
        // Builds a new MessageScreen for every call and routes it through showScreen's stacking
        // rules.
        showScreen(new MessageScreen(this, message));
    }

    public final void exitApp(boolean skipSave) {
        try {
            // If the feed is loaded, the stack is reset and the count field in settings is
            // incremented before saving, so the new count is stored.
            if (!isFeedLoaded()) {
                showStatus(Strings.msgSeeYouSoon);
            } else {
                screenStack.reset();
                showStatus(Strings.msgSeeYouSoonExclaim);
                settings.count++;
            }
            // When skipSave is true, nothing is saved: cookies are cleared and every record store
            // is deleted.
            if (!skipSave) {
                saveSettings();
            } else {
                browser.clearCookies();
                RecordStorage.deleteAll();
            }
            // The null check stops repeated exitApp calls from scheduling a second exit task; the
            // task is scheduled with delay 500 and period 5000.
            if (exitTask == null) {
                exitTask = scheduleTask(this, 500, 5000);
            }
        } catch (Throwable e) {
            saveSettings();
            tick();
        }
        // These flags are set on every path, including the exception path, after the exit has been
        // arranged.
        if (taskQueue != null) {
            DownloadManager.stopped = true;
        }
        if (canvas != null) {
            canvas.suspended = true;
        }
    }

    public final void tick() {
        // Cancels the exit task first so that its period does not fire it again, then asks the
        // owner to destroy the app. Errors are swallowed.
        try {
            if (exitTask != null) {
                cancelTask(exitTask);
                exitTask = null;
            }
            owner.stateControlDestroy();
            return;
        } catch (Throwable e) {
            return;
        }
    }

    public final void showScreen(Screen screen) {
        // With an empty stack the screen is pushed without a redraw. While a "j2me" screen is on
        // top, only another "j2me" screen may replace it. When both the top and the new screen are
        // of type menu, option or j2me, the top is removed first. For example, opening an option
        // screen over the menu closes the menu instead of stacking on it.
        try {
            Screen current;
            if ((current = screenStack.peek()) == null) {
                screenStack.push(screen);
                return;
            }
            if (current.getType().equals("j2me") && !screen.getType().equals("j2me")) {
                return;
            }
            if ((current.getType().equals("menu") || current.getType().equals("option") || current.getType().equals("j2me"))
                    && (screen.getType().equals("menu") || screen.getType().equals("option") || screen.getType().equals("j2me"))) {
                removeScreen(current);
            }
            screenStack.bringToFront(screen);
            canvas.queueScreenRedraw(screen);
            return;
        } catch (Throwable e) {
            return;
        }
    }

    public final void removeScreen(Screen screen) {
        // After removal, the canvas refreshes its screens.
        try {
            screenStack.remove(screen);
            canvas.refreshScreens();
            // Setup screens must be FeedScreen instances. Closing one commits the setup, marks the
            // feed data changed and shows its main view.
            if (screen.getType() != null && screen.getType().equals("setup")) {
                ((FeedScreen) screen).clear();
                feed.getController().refresh(true);
                showScreen(feed.getController().app);
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }

    private void platformOpen(String url) {
        try {
            // Under MIDP, platformRequest returns true when the MIDlet must exit before the
            // request can be handled. If the request throws, a message shows the prefix and the
            // URL.
            if (midlet.platformRequest(url)) {
                showMessage(Strings.msgAppOpened);
            }
            return;
        } catch (Exception e) {
            showMessage(new StringBuffer().append(Strings.msgOpenAppPrefix).append(url).toString());
            return;
        }
    }

    /**
     * Returns true when the link has been handled here, and false when the caller should load it
     * in the browser.
     */
    public final boolean handleUrl(String url, String contentType) {
        // Content-type checks run in order, so "text/vnd.x" returns false at the text test before
        // reaching the vnd test. Only the zip test and the later tests lower-case the type. For
        // example, "video/mp4" opens as media, "image/png" returns false, and a vnd type is given
        // to the platform.
        if (contentType != null) {
            if (contentType.indexOf("text") != -1 || contentType.indexOf("html") != -1 || contentType.indexOf("xml") != -1
                    || contentType.indexOf("plain") != -1 || contentType.toLowerCase().indexOf("zip") != -1) {
                return false;
            }
            if (contentType.toLowerCase().indexOf("mp4") != -1 || contentType.toLowerCase().indexOf("mpeg") != -1
                    || contentType.toLowerCase().indexOf("3gp") != -1 || contentType.toLowerCase().indexOf("video") != -1
                    || contentType.toLowerCase().indexOf("m4a") != -1 || contentType.toLowerCase().indexOf("m4v") != -1
                    || contentType.toLowerCase().indexOf("mov") != -1 || contentType.toLowerCase().indexOf("mp3") != -1
                    || contentType.toLowerCase().indexOf("aac") != -1 || contentType.toLowerCase().indexOf("aac") != -1
                    || contentType.toLowerCase().indexOf("audio") != -1) {
                openMedia(url);
                return true;
            }
            if (contentType.toLowerCase().indexOf("png") != -1 || contentType.toLowerCase().indexOf("gif") != -1
                    || contentType.toLowerCase().indexOf("jpeg") != -1 || contentType.toLowerCase().indexOf("jpg") != -1
                    || contentType.toLowerCase().indexOf("image") != -1) {
                return false;
            }
            if (contentType.toLowerCase().indexOf("app-descriptor") != -1 || contentType.toLowerCase().indexOf("vnd") != -1
                    || contentType.toLowerCase().indexOf("archive") != -1) {
                platformOpen(url);
                return true;
            }
        }
        // With no matching content type, the scheme decides: tel: and ftp: go to the platform,
        // sms: sends the feed description, and mail: opens a compose form filled with it.
        if (!url.startsWith("tel:") && !url.startsWith("ftp:")) {
            if (url.startsWith("sms:")) {
                if (!new SmsSender(url, feed.describe()).send()) {
                    showStatus(Strings.msgSendFailed);
                }
                return true;
            }
            if (url.startsWith("mail:")) {
                showScreen(new EmailComposeForm(this, settings, feed.describe(), null));
                return true;
            }
            if (url.startsWith("newscloud://")) {
                if (url.equals("newscloud://addRssView")) {
                    if (addFeedForm == null) {
                        addFeedForm = new AddFeedForm(this, feed, settings);
                    }
                    showScreen(addFeedForm);
                } else if (url.startsWith("newscloud://location")) {
                    if (locationHandler == null) {
                        locationHandler = new CategoryLinkHandler(this, settings);
                    }
                    // The browser is removed only when it is the top screen, before the link is
                    // handled.
                    if (screenStack.peek() == browser) {
                        removeScreen(browser);
                    }
                    locationHandler.handleLink(url);
                } else if (url.startsWith("newscloud://category")) {
                    if (categoryHandler == null) {
                        categoryHandler = new CategoryLinkHandler(this, settings);
                    }
                    // The bare category link asks for the category list; longer category links are
                    // handled as links.
                    if (url.equals("newscloud://category")) {
                        categoryHandler.requestCategories();
                    } else {
                        if (screenStack.peek() == browser) {
                            removeScreen(browser);
                        }
                        categoryHandler.handleLink(url);
                    }
                } else if (url.startsWith("newscloud://feedsetup")) {
                    feed.getController().showHelp();
                    showScreen(feed.getController().feedLoader.setupScreen);
                }
                return true;
            }
            if (!url.startsWith("ttp://", 1) && !url.startsWith("ttps://", 1)) {
                url = new StringBuffer().append("http://").append(url).toString();
            }
            // Match the file extension without the query string
            String path = url;
            if (url.indexOf('?') >= 0) {
                path = url.substring(0, url.indexOf('?'));
            }
            if (!path.endsWith("mp4") && !path.endsWith("mpeg") && !path.endsWith("mov") && !path.endsWith("ram")
                    && !path.endsWith("3gp") && !path.endsWith("m4a") && !path.endsWith("m4v") && !path.endsWith("mp3")
                    && !path.endsWith("aac") && !path.endsWith("wav")) {
                if (!path.endsWith("png") && !path.endsWith("gif") && !path.endsWith("jpg") && !path.endsWith("jpeg")) {
                    if (!path.endsWith("jar") && !path.endsWith("jad")) {
                        return false;
                    }
                    platformOpen(url);
                    return true;
                }
                return false;
            }
            openMedia(url);
            return true;
        }
        platformOpen(url);
        return true;
    }

    public final void setBusy(boolean show) {
        // The out-of-memory screen is pushed only once per controller. Later calls only set the status
        // line.
        if (show && !outOfMemoryShown) {
            showScreen(outOfMemoryScreen);
            outOfMemoryShown = true;
            return;
        }
        // This also runs when show is false, so the out-of-memory text is always shown in the
        // status line.
        showStatus(Strings.msgOutOfMemory);
    }

    public final ScheduledTask scheduleTask(Tickable listener, int delay, int period) {
        // Depends on start having created the scheduler.
        return scheduler.schedule(listener, delay, period);
    }

    public final void cancelTask(ScheduledTask task) {
        scheduler.unschedule(task);
    }

    public final Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    public final void showStatus(String status) {
        try {
            // Errors while drawing the title are swallowed, so a status update never breaks the
            // caller.
            canvas.showTitle(status);
            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Returns false when it closed the menu or an option screen. Otherwise it opens the menu and
     * returns true.
     */
    public final boolean toggleMenu() {
        // Closes the menu if it is on top. Otherwise it closes an option screen on top. Otherwise
        // it starts the menu's animation.
        if (screenStack.peek() == menu) {
            removeScreen(menu);
            return false;
        }
        if (screenStack.peek().getType().equals("option")) {
            removeScreen(screenStack.peek());
            return false;
        }
        menu.startAnimation();
        return true;
    }

    public final Image createGradientImage(int width, int height, int startColor, int endColor, String direction) {
        return WebPageScreen.createGradientImage(width, height, startColor, endColor, direction);
    }

    final void setBrowser(WebPageScreen browser) {
        this.browser = browser;
    }

    public final boolean isFeedLoaded() {
        if (feed == null) {
            return false;
        }
        return feed.isLoaded();
    }

    public final int getGameAction(int keyCode) {
        return canvas.getGameAction(keyCode);
    }

    public final boolean isShown() {
        // Checks the current displayable of this MIDlet's Display, which is not always the canvas.
        return Display.getDisplay(midlet).getCurrent().isShown();
    }

    public final int getItemCount() {
        // Returns 0 before the feed exists, 1 while the browser is on top, and otherwise the
        // feed's count.
        if (feed == null) {
            return 0;
        }
        if (screenStack.peek() == browser) {
            return 1;
        }
        return feed.count();
    }

    public final Vector getRequests(int type) {
        return taskQueue.getRequests(type);
    }

    public final int getRecordSizeLimit() {
        return Theme.recordSizeLimit;
    }

    public final void openUrl(String url) {
        // A null or empty URL is ignored.
        if (url != null && url.length() > 0) {
            if (!handleUrl(url, null)) {
                if (!url.startsWith("ttp://", 1) && !url.startsWith("ttps://", 1)) {
                    url = new StringBuffer().append("http://").append(url).toString();
                }
                // The hint is shown only once
                if ((settings.infoLevel & 2) == 0) {
                    settings.infoLevel |= 2;
                    MenuScreen dialog;
                    (dialog = new MenuScreen()).addItem("Info", "Webpage is loaded on background, continue reading while loading.");
                    dialog.addItemFor("OK", "newscloud://ok", dialog);
                    dialog.show();
                }
                browser.loadUrl(url);
            }
            return;
        }
    }

    public final Screen getCurrentScreen() {
        return screenStack.peek();
    }

    public final void fetchPage(String page, String stats, boolean minimal) {
        // The third argument is always passed as true, whatever minimal is.
        feed.getController().fetchPage(page, stats, true);
    }

    public final void resetSettings() {
        try {
            // The thread runs at maximum priority during the teardown, and its old priority is
            // restored just before exitApp(false) saves the reset settings.
            int priority = Thread.currentThread().getPriority();
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // Polling is stopped before the feed is cleared, then the browser, settings, queue,
            // stack, layout, menu and home page are reset in turn.
            feed.getController().stopPolling();
            feed.clear();
            canvas.showTitle(null);
            browser.clearCookies();
            settings.reset(true);
            taskQueue.clearQueue();
            screenStack.reset();
            canvas.resetLayout();
            menu.reset();
            homeScreen.clearItems();
            Thread.currentThread().setPriority(priority);
            exitApp(false);
            return;
        } catch (Throwable e) {
            return;
        }
    }

    public final void setSize(int width, int height) {
        // The menu is null until start has built it, so resizes before then are ignored.
        if (menu != null) {
            menu.sizeChanged(width, height);
        }
    }

    private void openMedia(String url) {
        // The hint is shown only once
        if ((settings.infoLevel & 1) == 0) {
            settings.infoLevel |= 1;
            MenuScreen dialog;
            (dialog = new MenuScreen()).addItem("Info", "Media is loading on background, big clips may take long time to load.");
            dialog.addItemFor("OK", "newscloud://ok", dialog);
            dialog.show();
        }
        // Created on first use and reused for every later media URL.
        if (mediaLoader == null) {
            mediaLoader = new VideoScreen(this, menu);
        }
        mediaLoader.load(url);
    }

    public final UserData getSettings() {
        return settings;
    }

    public final void addShareTarget(String name, String url) {
        menu.addShareTarget(name, url);
    }

    public final TimeStamper getRefresher() {
        return refresher;
    }

    public final Object getFeedController() {
        // Returned as Object; callers must cast it to use it.
        return feed.getController();
    }

    public final Screen getNewsPage() {
        return homeScreen;
    }

    public final Vector getScreens() {
        // Returns the stack's own getStack result.
        return screenStack.getStack();
    }
}
