/*
 * Form that edits font size (0 to 2) and a display name stored in UserData. OK copies the values,
 * applies fonts through Theme and forces both canvases to lay out again; Cancel closes without
 * saving, and Reset opens a confirmation form on top. The form is also a response handler:
 * handleData parses a fetched page, and if it links to a feed it resolves that link into urlField
 * and re-enqueues the same request for it. If the page itself yields items, the feed is added to
 * the settings, the main screen reloads, and a notification request marked with retries -1 is
 * sent, whose reply is ignored.
 */
package unnamed;

import com.calvonix.application.SoftKeyCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class SettingsForm extends Form implements Screen, ResponseHandler,
    CommandListener {
  private static Command cancelCommand = new Command("Cancel", Command.BACK, 1);
  private static Command okCommand = new Command("OK", Command.SCREEN, 1);
  private static Command resetCommand = new Command("Reset", Command.SCREEN, 2);

  private AppHost navigator;
  private UserData settings;
  private FeedScreen mainCanvas;
  private String feedUrl = null;
  /**
   * handleData reads the entered address from here and writes the resolved feed link back.
   */
  private TextField urlField = new TextField(Strings.msgWebsiteOrRss, "http://", 255,
      TextField.ANY);
  private Ticker errorTicker = new Ticker("News feed not found! Check address.");
  private Ticker loadingTicker;
  private boolean dirty = false;
  private String titleText = new String("NewsCloud settings");
  Gauge fontSizeGauge;
  
  private SoftKeyCanvas sizeListener;
  private TextField nameField;

  public SettingsForm(AppHost nav, UserData fsettings, SoftKeyCanvas sizeListener,
      FeedScreen mainCanvas) {
    super("NewsCloud");
    this.navigator = nav;
    this.settings = fsettings;
    this.sizeListener = sizeListener;
    this.mainCanvas = mainCanvas;
    addCommand(cancelCommand);
    addCommand(okCommand);
    addCommand(resetCommand);
    
    setCommandListener(this);
    append(titleText);

    // Interactive gauge with maximum 2, starting at the stored font size.
    fontSizeGauge = new Gauge("Font size", true, 2,settings.fontSize);
    nameField = new TextField("Your name", "", 100, TextField.ANY);
    if(fsettings.sourceName != null){
        nameField.setString(fsettings.sourceName);
    }
    this.append(fontSizeGauge);
    this.append(nameField);
  }

  public final void keyPressed(int keyCode) {
  }

  public final void pointerPressed(int x, int y) {
  }

  public final void pointerReleased(int x, int y) {
  }

  public final void pointerDragged(int x, int y) {
  }

  public final void paint(Graphics gc) {
  }

  public final Displayable getDisplayable() {
    return this;
  }
  
  final void saveSettings(){
      settings.fontSize = fontSizeGauge.getValue();
      settings.sourceName = nameField.getString();
      Theme.applyFontSettings(settings);
      // Reporting 0×0 first guarantees the second call differs from the last size, so each
      // listener lays out again with the new fonts.
      sizeListener.sizeChanged(0,0);
      sizeListener.sizeChanged(Theme.screenWidth, Theme.screenHeight);
      mainCanvas.sizeChanged(0,0);
      mainCanvas.sizeChanged(Theme.screenWidth, Theme.screenHeight);
  }

  public final void commandAction(Command c, Displayable s) {
    try {
      if (c == resetCommand) {
        // Returns without removing this form, so settings remain beneath the confirmation form.
        navigator.showScreen(new ConfirmForm(navigator, Strings.msgResetConfirm, this));
        return;
      } else if (c == okCommand) {
        saveSettings();
        navigator.removeScreen(this);
      } else{
        navigator.removeScreen(this);
      }
    } catch (Throwable t) {
      t.printStackTrace();
      navigator.removeScreen(this);
      if (t instanceof OutOfMemoryError) {
        navigator.setBusy(true);
      }
    }
  }

  public final void handleData(FetchRequest request, byte[] data) {
    // -1 marks the notification request sent below; its response is dropped.
    if (request.retries == -1)
      return;
    try {
      // Each link hop adds one retry, so once the count reaches 7, or nothing arrived, the error
      // ticker is shown.
      if (request.retries >= 7 || data == null) {
        this.setTicker(errorTicker);
        return;
      }
      // The address fetched, so also the first one when it was a feed itself
      FeedItem fi = new FeedItem(0, 2, null, request.url, "", 5, 6);
      RssFeedParser handler = new RssFeedParser(mainCanvas, fi);

      handler.handleData(request, data);
      if (handler.feedLink != null && handler.feedLink.length() > 0) {
        if (handler.feedLink.startsWith("http://")
            || handler.feedLink.startsWith("https://"))
          urlField.setString(handler.feedLink);
        else {
          // Resolve a relative feed link against the entered address: a link from the root follows
          // its host, any other its folder (up to its last '/')
          String address = urlField.getString();
          String separator = "";
          int end = address.indexOf('/', address.indexOf("//") + 2);
          if (handler.feedLink.charAt(0) != '/') {
            separator = "/";
            if (end != -1)
              end = address.lastIndexOf('/');
          }
          if (end == -1)
            end = address.length();
          urlField.setString(address.substring(0, end) + separator + handler.feedLink);
        }
        // The same request object is reused with its new address and this form as listener, so the
        // feed's response comes back here.
        feedUrl = urlField.getString();
        loadingTicker = new Ticker(Strings.msgLoading);
        this.setTicker(loadingTicker);
        request.retries++;
        request.url = feedUrl;
        navigator.enqueue(request);
      } else if (handler.itemCount > 0) {
        navigator.removeScreen(this);
        // The parsed item's title becomes the status line, and the main screen reloads once idle.
        settings.getFeeds().addElement(fi);
        navigator.showStatus(fi.title);
        mainCanvas.reloadWhenIdle(true);
        // Payload lines: uid, lid, title and url, each ended by a newline.
        String message = "";
        message += settings.getUid() + "\n";
        message += settings.lid + "\n";
        message += fi.title + "\n";
        message += fi.url + "\n";
        // Type 1 with a payload and retries -1, so handleData returns at once for its reply.
        FetchRequest fetchRequest = new FetchRequest(1, -1, "http://service.example/feed_server/rss_added.php",
            this);
        fetchRequest.payload = message;
        navigator.enqueue(fetchRequest);
        // Clears the loading ticker set while following a link.
        this.setTicker(null);
      } else {
        this.setTicker(errorTicker);
        return;
      }
    } catch(Throwable t){
      navigator.removeScreen(this);
      if (t instanceof OutOfMemoryError) {
        navigator.setBusy(true);
      }
    }
  }

  public final void sizeChanged(int w, int h) {
  }

  public final int getPriority() {
    return 100;
  }

  public final int getWidth() {
    return Theme.screenWidth;
  }

  public final int getHeight() {
    return Theme.screenHeight;
  }

  public final String getType() {
    return "j2me";
  }

  public final void keyReleased(int keyCode) {
  }

  public final void keyRepeated(int keyCode) {
  }

  public final boolean isComplete() {
    return false;
  }

  public final boolean isScrollable() {
    return false;
  }

  public final int getTop() {
    return 0;
  }

  public final String getStatusText() {
    return null;
  }

  public final void setActive(boolean active) {
    // Each opening shows the stored values, so a cancelled edit is not shown again and OK saves what
    // the user sees.
    if (active) {
      fontSizeGauge.setValue(settings.fontSize);
      nameField.setString(settings.sourceName);
    }
  }
}
