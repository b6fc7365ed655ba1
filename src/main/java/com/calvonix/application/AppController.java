package com.calvonix.application;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AddFeedForm;
import unnamed.AppContext;
import unnamed.CategoryHandler;
import unnamed.Config;
import unnamed.FeedData;
import unnamed.FeedListScreen;
import unnamed.FeedManager;
import unnamed.FeedView;
import unnamed.HomeScreen;
import unnamed.InfoDialog;
import unnamed.LocationHandler;
import unnamed.MailForm;
import unnamed.MediaLoader;
import unnamed.MessageScreen;
import unnamed.QueuedTask;
import unnamed.RecordStorage;
import unnamed.Refresher;
import unnamed.ScheduledTask;
import unnamed.Scheduler;
import unnamed.Screen;
import unnamed.ScreenStack;
import unnamed.Settings;
import unnamed.SmsComposer;
import unnamed.StateControl;
import unnamed.TaskQueue;
import unnamed.Texts;
import unnamed.TimerListener;

/**
 * Lifecycle states used here: 0 fresh, 2 running, 3 paused, 4 destroyed. start() also accepts 1
 * and 5 as entry points. Only start, pause and stateControlDestroy change the state.
 */
public final class AppController implements AppContext, TimerListener, StateControl {
    private int state = 0;
    private MainCanvas canvas;
    private Vector startupErrors = new Vector<>();
    private TaskQueue taskQueue;
    private MIDlet midlet;
    private StateControl owner;
    private ScreenStack screenStack;
    private Scheduler scheduler;
    private boolean hidden = false;
    private boolean welcomeShown = false;
    private Settings settings = new Settings();
    private MessageScreen welcomeScreen;
    private WebBrowser browser;
    private HomeScreen homeScreen;
    private FeedView feed;
    private FeedListScreen feedList;
    private AddFeedForm addFeedForm;
    private LocationHandler locationHandler;
    private CategoryHandler categoryHandler;
    private Refresher refresher;
    private MediaLoader mediaLoader;
    private FeedManager feedManager;
    private ScheduledTask exitTask = null;

    public AppController(MIDlet midlet, StateControl owner) {
        this.midlet = midlet;
        this.owner = owner;
        screenStack = new ScreenStack(midlet, this);
    }

    public final void start() {
        // The cases fall through on purpose: a fresh start runs every step.
        switch (state) {
            case 0:
                welcomeScreen = new MessageScreen(this, Texts.welcomeText);
            case 1:
                if (!loadSettings()) {
                    // loadSettings only collects its errors, and they are shown here in the order
                    // they occurred.
                    for (int i = 0; i < startupErrors.size(); i++) {
                        showMessage((String) startupErrors.elementAt(i));
                    }
                    return;
                }
            case 5:
                scheduler = new Scheduler(this);
                scheduler.start();
                taskQueue = new TaskQueue(this);
            // Resuming from pause (state 3) runs only this block, which builds a new canvas, home
            // screen, feed and refresher.
            case 3:
                {
                    TaskQueue.resume();
                    screenStack.init();
                    Config.apply(settings);
                    canvas = new MainCanvas(this, screenStack);
                    this.homeScreen = new HomeScreen(this, canvas);
                    HomeScreen homeScreen = this.homeScreen;
                    int width = canvas.getWidth();
                    // The home screen gets the canvas size before it becomes the root and is
                    // shown.
                    homeScreen.sizeChanged(width, canvas.getHeight());
                    screenStack.setRoot(this.homeScreen);
                    canvas.show(this.homeScreen);
                    feed = new FeedView(settings, "feed");
                    feedManager = new FeedManager(this, settings, canvas, feed);
                    feedList = new FeedListScreen(feed, feedManager);
                    // The browser must already be set through setBrowser, or the feed list
                    // receives null.
                    feedList.setBrowser(browser);
                    ((FeedData) feed.getData()).load();
                    refresher = new Refresher(this);
                    refresher.refresh();
                    state = 2;
                    break;
                }
            default:
                break;
        }
    }

    public final void pause() {
        switch (state) {
            case 2:
                scheduler.stop();
                screenStack.pause();
                state = 3;
                // Memory is reclaimed while paused, since the running screens are rebuilt on the
                // next start().
                System.gc();
                break;
            default:
                break;
        }
    }

    public final void stateControlDestroy() {
        // Only a started or paused controller is torn down, so repeated destroy calls are ignored
        // after state 4.
        switch (state) {
            case 1:
            case 2:
            case 3:
                browser.stop();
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
     * Settings live in record 1 of the store. The numbers appended to the error text tell the
     * failure points apart (7 open, 8 write).
     */
    public final boolean saveSettings() {
        RecordStorage storage;
        if (!(storage = new RecordStorage(this, Config.storeName)).open()) {
            showMessage(new StringBuffer().append(Texts.storageErrorText).append(" (7)").toString());
            RecordStorage.closeAll();
            return false;
        }
        if (!storage.write(1, settings.toBytes())) {
            showMessage(new StringBuffer().append(Texts.storageErrorText).append(" (8)").toString());
            storage.close();
            RecordStorage.closeAll();
            return false;
        }
        storage.close();
        return true;
    }

    /**
     * Returns false only for storage failures (codes 9 to 11). Any thrown error instead falls back
     * to defaults and startup continues.
     */
    private boolean loadSettings() {
        try {
            RecordStorage storage;
            if (!(storage = new RecordStorage(this, Config.storeName)).open()) {
                startupErrors.addElement(new StringBuffer().append(Texts.storageErrorText).append(" (9)").toString());
                RecordStorage.closeAll();
                return false;
            }
            if (!storage.isEmpty()) {
                byte[] data;
                if ((data = storage.read(1)) == null) {
                    startupErrors.addElement(new StringBuffer().append(Texts.storageErrorText).append(" (10)").toString());
                    storage.close();
                    // A record that can't be read or parsed deletes the store, so the next launch
                    // finds it empty and uses defaults.
                    storage.delete();
                    return false;
                }
                if (!settings.load(data)) {
                    startupErrors.addElement(new StringBuffer().append(Texts.storageErrorText).append(" (11)").toString());
                    storage.close();
                    storage.delete();
                    return false;
                }
                storage.close();
            } else {
                storage.close();
                settings.setDefaults(false);
            }
        } catch (Throwable e) {
            new StringBuffer().append("engine ").append(e).toString();
            settings.setDefaults(true);
        }
        return true;
    }

    final MIDlet getMidlet() {
        return midlet;
    }

    public final void enqueue(QueuedTask task) {
        TaskQueue.enqueue(task);
    }

    public final void onHide() {
        // A hide notice is ignored while the current displayable still reports itself as shown.
        if (isShown()) {
            return;
        }
        if (feed != null) {
            feed.getData().pause();
        }
        hidden = true;
    }

    public final void onShow() {
        try {
            // Acts only after onHide, so repeated show notices don't restart feed data or trigger
            // extra refreshes.
            if (!hidden) {
                return;
            }
            if (feed != null) {
                feed.getData().resume();
            }
            if (refresher != null) {
                refresher.refresh();
            }
            hidden = false;
            return;
        } catch (Throwable e) {
            new StringBuffer().append("engine ").append(e).toString();
            return;
        }
    }

    public final void refresh(Screen screen) {
        canvas.refresh(screen);
    }

    public final Displayable getDisplayable() {
        return canvas;
    }

    public final Canvas getCanvas() {
        return canvas;
    }

    public final void showMessage(String message) {
        showScreen(new MessageScreen(this, message));
    }

    public final void exit(boolean skipSave) {
        try {
            if (!isReady()) {
                setStatus(Texts.exitText);
            } else {
                screenStack.clear();
                setStatus(Texts.logoutText);
                // The exit count is raised before saveSettings below, so the new count is stored.
                settings.exitCount++;
            }
            if (!skipSave) {
                saveSettings();
            } else {
                RecordStorage.closeAll();
            }
            // The guard keeps repeated exit calls from scheduling more than one exit task (delay
            // 500, period 5000).
            if (exitTask == null) {
                exitTask = schedule(this, 500, 5000);
            }
        } catch (Throwable e) {
            // If exit fails partway, the controller saves and destroys at once instead of waiting
            // for the exit task.
            saveSettings();
            destroy();
        }
        // These shutdown flags are set on every path, including after a failure.
        if (taskQueue != null) {
            TaskQueue.shutdown = true;
        }
        if (canvas != null) {
            canvas.closing = true;
        }
    }

    public final void destroy() {
        try {
            if (exitTask != null) {
                cancel(exitTask);
                exitTask = null;
            }
            owner.stateControlDestroy();
            return;
        } catch (Throwable e) {
            return;
        }
    }

    public final void showScreen(Screen screen) {
        try {
            Screen current;
            // While a "j2me" screen is on top, only another "j2me" screen may replace it. Other
            // requests are dropped.
            if ((current = screenStack.current()).getType().equals("j2me") && !screen.getType().equals("j2me")) {
                return;
            }
            // Menu, option and j2me screens replace each other instead of stacking, so at most one
            // of them is open.
            if ((current.getType().equals("menu") || current.getType().equals("option") || current.getType().equals("j2me"))
                    && (screen.getType().equals("menu") || screen.getType().equals("option") || screen.getType().equals("j2me"))) {
                closeScreen(current);
            }
            screenStack.push(screen);
            canvas.show(screen);
            return;
        } catch (Throwable e) {
            return;
        }
    }

    public final void closeScreen(Screen screen) {
        try {
            screenStack.remove(screen);
            canvas.update();
            // Setup screens must be FeedView instances. Closing one commits the setup, marks the
            // feed data changed and shows its main view.
            if (screen.getType() != null && screen.getType().equals("setup")) {
                ((FeedView) screen).finishSetup();
                ((FeedData) feed.getData()).setChanged(true);
                showScreen(((FeedData) feed.getData()).mainView);
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }

    private void platformOpen(String url) {
        try {
            if (midlet.platformRequest(url)) {
                showMessage(Texts.restartText);
            }
            return;
        } catch (Exception e) {
            showMessage(new StringBuffer().append(Texts.openErrorText).append(url).toString());
            return;
        }
    }

    /**
     * Returns true when the link was handled here, and false when the caller should load it
     * itself. The content type is checked before the URL.
     */
    public final boolean openLink(String url, String contentType) {
        if (contentType != null) {
            // Order matters: "application/vnd.wap.xhtml+xml" contains "xml" and returns false here
            // before the "vnd" check below. Only "zip" is matched case-insensitively in this first
            // test.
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
        // tel: and ftp: links, like jar/jad files, are passed to the platform.
        if (!url.startsWith("tel:") && !url.startsWith("ftp:")) {
            if (url.startsWith("sms:")) {
                SmsComposer sms;
                (sms = new SmsComposer(url, feed.getShareText())).send();
                return true;
            }
            if (url.startsWith("mail:")) {
                showScreen(new MailForm(this, settings, feed.getShareText(), null));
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
                        locationHandler = new LocationHandler(this, settings);
                    }
                    // The browser is closed first so that the location result isn't left under it.
                    if (screenStack.current() == browser) {
                        closeScreen(browser);
                    }
                    locationHandler.handle(url);
                } else if (url.startsWith("newscloud://category")) {
                    if (categoryHandler == null) {
                        categoryHandler = new CategoryHandler(this, settings);
                    }
                    // The bare category link lists all categories. Longer forms go to the handler.
                    if (url.equals("newscloud://category")) {
                        categoryHandler.showAll();
                    } else {
                        if (screenStack.current() == browser) {
                            closeScreen(browser);
                        }
                        categoryHandler.handle(url);
                    }
                } else if (url.startsWith("newscloud://feedsetup")) {
                    ((FeedData) feed.getData()).openFeedSetup();
                    showScreen(((FeedData) feed.getData()).setup.screen);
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
                    && !path.endsWith("aad") && !path.endsWith("wav")) {
                if (!path.endsWith("png") && !path.endsWith("gif") && !path.endsWith("jpg") && !path.endsWith("jpeg")) {
                    if (!path.endsWith("jar") && !path.endsWith("jad")) {
                        return false;
                    }
                    platformOpen(url);
                    return true;
                }
                // Images are left to the caller, like image content types above.
                return false;
            }
            openMedia(url);
            return true;
        }
        platformOpen(url);
        return true;
    }

    public final void showWelcome(boolean show) {
        // The welcome screen is pushed only once per controller. Later calls only set the status
        // line.
        if (show && !welcomeShown) {
            showScreen(welcomeScreen);
            welcomeShown = true;
            return;
        }
        setStatus(Texts.welcomeText);
    }

    public final ScheduledTask schedule(TimerListener listener, int delay, int period) {
        return scheduler.schedule(listener, delay, period);
    }

    public final void cancel(ScheduledTask task) {
        scheduler.cancel(task);
    }

    public final Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    public final void setStatus(String status) {
        try {
            canvas.setStatus(status);
            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Returns false when it closed the feed list or an option screen. Otherwise it opens the feed
     * list and returns true.
     */
    public final boolean back() {
        if (screenStack.current() == feedList) {
            closeScreen(feedList);
            return false;
        }
        if (screenStack.current().getType().equals("option")) {
            closeScreen(screenStack.current());
            return false;
        }
        feedList.open();
        return true;
    }

    public final Image createImage(int i, int i1, int i2, int i3, String s1) {
        return WebBrowser.createImage(i, i1, i2, i3, s1);
    }

    final void setBrowser(WebBrowser browser) {
        this.browser = browser;
    }

    public final boolean isReady() {
        if (feed == null) {
            return false;
        }
        return feed.isReady();
    }

    public final int getGameAction(int keyCode) {
        return canvas.getGameAction(keyCode);
    }

    public final boolean isShown() {
        // Depends on the display having a current displayable.
        return Display.getDisplay(midlet).getCurrent().isShown();
    }

    public final int getState() {
        // 0 until the feed exists and 1 while the browser is on top. Otherwise the feed reports
        // its own state.
        if (feed == null) {
            return 0;
        }
        if (screenStack.current() == browser) {
            return 1;
        }
        return feed.getState();
    }

    public final Vector getQueue(int i) {
        return taskQueue.getItems(i);
    }

    public final int getMode() {
        return settings.getMode();
    }

    public final void openPage(String url) {
        if (url != null && url.length() > 0) {
            if (!openLink(url, null)) {
                if (!url.startsWith("ttp://", 1) && !url.startsWith("ttps://", 1)) {
                    url = new StringBuffer().append("http://").append(url).toString();
                }
                // The hint is shown only once
                if ((settings.hintFlags & 2) == 0) {
                    settings.hintFlags |= 2;
                    InfoDialog dialog;
                    (dialog = new InfoDialog()).setMessage("Info", "Webpage is loaded on background, continue reading while loading.");
                    dialog.addCommand("OK", "newscloud://ok", dialog);
                    dialog.show();
                }
                browser.load(url);
            }
            return;
        }
    }

    public final Screen getCurrentScreen() {
        return screenStack.current();
    }

    public final void addFeed(String s1, String s2, boolean z1) {
        // The third argument is always passed as true, whatever z1 is.
        feed.getData().add(s1, s2, true);
    }

    public final void reset() {
        try {
            int priority = Thread.currentThread().getPriority();
            // The reset runs at the highest thread priority (10), and the old priority is restored
            // afterwards.
            Thread.currentThread().setPriority(10);
            feed.getData().reset();
            feed.reset();
            canvas.setStatus((String) null);
            browser.clear();
            // Settings go back to defaults before exit(false), so the defaults are what gets
            // saved.
            settings.setDefaults(true);
            taskQueue.clear();
            screenStack.clear();
            canvas.reset();
            feedList.reset();
            homeScreen.reset();
            Thread.currentThread().setPriority(priority);
            exit(false);
            return;
        } catch (Throwable e) {
            return;
        }
    }

    public final void sizeChanged(int width, int height) {
        if (feedList != null) {
            feedList.sizeChanged(width, height);
        }
    }

    private void openMedia(String url) {
        // The hint is shown only once
        if ((settings.hintFlags & 1) == 0) {
            settings.hintFlags |= 1;
            InfoDialog dialog;
            (dialog = new InfoDialog()).setMessage("Info", "Media is loading on background, big clips may take long time to load.");
            dialog.addCommand("OK", "newscloud://ok", dialog);
            dialog.show();
        }
        // The media loader is created on first use and then reused.
        if (mediaLoader == null) {
            mediaLoader = new MediaLoader(this, feedList);
        }
        mediaLoader.load(url);
    }

    public final Settings getSettings() {
        return settings;
    }

    public final void addItem(String s1, String s2) {
        feedList.addItem(s1, s2);
    }

    public final Refresher getRefresher() {
        return refresher;
    }

    public final Object getFeedData() {
        return feed.getData();
    }

    public final Screen getHomeScreen() {
        return homeScreen;
    }

    public final Vector getScreens() {
        return screenStack.getScreens();
    }
}
