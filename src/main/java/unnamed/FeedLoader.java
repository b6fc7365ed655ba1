/*
 * Turns a fetched XML response into feed changes, on-screen items and app actions. handleData
 * first parses every item element into an ElementStyle record and collects them in a Vector, and
 * only then processes that Vector in document order, switching on each record's type attribute.
 * The inherited status FeedItem is shared state across responses: it holds fetchTime, createdTime,
 * the highest accepted item id in lastUpdated, and the last tip title in link. The constructor can
 * seed the feed screen with a usage tip built by createLogoTip, and isComplete reads
 * status.priority to decide whether further data is refused.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.xmlpull.v1.XmlPullParser;

public final class FeedLoader extends ItemHolder implements ResponseHandler {
    private FeedScreen feedScreen;

    public FeedScreen setupScreen;
    private NewsFeedController feedController;

    private NewsItem tip = null;

    /**
     * status is inherited from ItemHolder and must be set before createLogoTip runs, because the
     * tip reads it for its feed.
     */
    public FeedLoader (FeedScreen feedScreen, NewsFeedController feedController,  FeedItem feedItem) {
        this.feedScreen = feedScreen;
        this.status = feedItem;
        this.feedController = feedController;

        // create the setup screen
        setupScreen = new FeedScreen(feedController.store, "setup");

        // On first launch the usage tip is added to the feed screen's children once and made the
        // current item.
        if (NewsFeedController.firstLaunch) {
            if ((this.tip == null)) {
                NewsItem tip;
                this.tip = tip = this.createLogoTip();
                tip.title = "How to use?";
                tip.body = "Read the news, use:\n1) Touch to open\n2) Scroll keys\n3) Number keys around 5\n4) Softkeys\nYou can add more news via menu at left-bottom.";
                this.feedScreen.items.addElement(tip);
                this.feedScreen.setCurrentItem(tip);
            }
        }
    }

    public final void handleData(FetchRequest request, byte [] data) {
        try {
            // A response whose request has retries of -1 is dropped before anything is recorded,
            // so even fetchTime stays unchanged.
            if (request.retries == -1)
                return;

            this.status.fetchTime = request.startTime;

            // Once isComplete is true (priority 0 or below), every response is treated as a
            // failure, but only a null payload shows the network error message.
            if (data == null || this.isComplete() == true) {
                // mark as failed
                this.status.createdTime=0;

                if (!this.isComplete()) {
                    ScreenView.navigator.showMessage(Strings.msgNetworkError); // display error message
                }

                return;
            }

            AttributeReader parser = null;
            InputStreamReader reader = null;
            // store is declared outside the parsing try, so records collected before any exception
            // or OutOfMemoryError are still processed below.
            Vector store = new Vector();
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                reader = new InputStreamReader(stream);
                parser = new AttributeReader();
                parser.setInput(reader);
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);

                // read the first event to find the declared encoding
                parser.next();
                String inputEncoding =  parser.getInputEncoding();
                if (inputEncoding != null) {
                    // The document is parsed again from byte 0 with the declared encoding, so that
                    // encoding applies to the whole input; if setting up that parser throws, the
                    // first parser is kept even though it has already consumed one event.
                    stream = new ByteArrayInputStream(data);

                    try {
                        AttributeReader encodedParser = new AttributeReader();
                        encodedParser.setInput(stream, inputEncoding);
                        encodedParser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
                        parser = encodedParser;
                    } catch (java.lang.Exception e) {
                    }
                }

                // parse response items
                int previousEvent = -1;
                int event=-1;

                String propertyName = null;
                ElementStyle currentData = null;

                // Both variables start at -1, so the first pass always calls next(). After that,
                // getEventType() supplies the event, and next() runs again only when the new event
                // equals the previous one.
                while (event != XmlPullParser.END_DOCUMENT) { // end of document
                    if (event == previousEvent)
                        event = parser.next();

                    previousEvent = event;

                    if (event == XmlPullParser.START_TAG) { // start tag
                        propertyName = parser.getName().toLowerCase();

                        // An id attribute is only read once a type attribute has been seen in the
                        // same element, so an id listed before type is ignored.
                        if (propertyName.equals("item")) {
                            // detect content type
                            for (int a = 0, attributeCount = parser.getAttributeCount(); a < attributeCount; a++) {
                                if (parser.getAttributeName(a).equals("type")) {
                                    currentData = new ElementStyle(parser.getAttributeValue(a));
                                    currentData.name = parser.getAttributeValue(a);
                                }

                                if (currentData != null && parser.getAttributeName(a).equals("id"))
                                    currentData.kind = Integer.parseInt(parser.getAttributeValue(a));
                            }
                        } else if (propertyName.equals("img")) {
                            if (currentData != null) {
                                for (int a = 0, attributeCount = parser.getAttributeCount(); a < attributeCount; a++) {
                                    if (parser.getAttributeName(a).equals("width"))
                                        currentData.selectedIndex = Integer.parseInt(parser.getAttributeValue(a)) + Theme.quarterCharWidth;
                                    else if (parser.getAttributeName(a).equals("height"))
                                        currentData.columns = Integer.parseInt(parser.getAttributeValue(a));
                                    else if (parser.getAttributeName(a).equals("src"))
                                        currentData.url = parser.getAttributeValue(a);
                                }
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG) { // end tag
                        String currentTag = parser.getName().toLowerCase();

                        if (currentTag.equals("item")) {
                            if (currentData != null) {
                                boolean add = true;

                                // skip items repeating the last tip title
                                if (currentData.hint != null && currentData.hint.equals(this.status.link))
                                    add = false;

                                if (add == true)
                                    store.addElement(currentData);

                                currentData = null;
                            }
                        }

                        // Clearing the tag name on any end tag keeps text between elements from
                        // being stored under the previous tag.
                        propertyName = null;
                    } else if (event == XmlPullParser.TEXT) { // text
                        if (currentData != null && propertyName != null) {
                            String value = parser.nextText();

                            if (value != null) {
                                if (propertyName.equals("uid")) currentData.x = Integer.parseInt(value);
                                else if (propertyName.equals("feedid")) currentData.y = Integer.parseInt(value);
                                else if (propertyName.equals("feedtype")) currentData.width = Integer.parseInt(value);
                                else if (propertyName.equals("scope")) currentData.maxLength = Integer.parseInt(value);
                                else if (propertyName.equals("lid")) currentData.label = value;
                                else if (propertyName.equals("action")) {currentData.href = value; }
                                else if (propertyName.equals("name")) currentData.action = value;
                                else if (propertyName.equals("text")) currentData.src = value;
                                else if (propertyName.equals("nameupd")) currentData.action = value;
                                else if (propertyName.equals("url")) currentData.method = value;
                                else if (propertyName.equals("urlupd")) currentData.value = value;
                                else if (propertyName.equals("rank")) currentData.size = (Integer.parseInt(value)+10) / 20;
                                else if (propertyName.equals("title")) currentData.hint = value;
                                else if (propertyName.equals("text")) currentData.src = value;
                                else if (propertyName.equals("link")) currentData.caption = value;
                                else if (propertyName.equals("size")) currentData.selected = Integer.parseInt(value);
                            }
                        } else if (propertyName != null) {
                            String value = parser.nextText();

                            if (value != null) {
                                if (propertyName.equals("note")) {
                                }
                            }
                        }
                    } else if (event == XmlPullParser.END_DOCUMENT) { // end of document
                        break;
                    }

                    event = parser.getEventType();
                }
            } catch (OutOfMemoryError e) {
                // Only the busy indicator is cleared here; the records parsed so far still go
                // through the processing below.
                ScreenView.navigator.setBusy(false);
            } catch (java.lang.Throwable e) {}
            finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (java.lang.Throwable e) {}
            }

            // process data
            if (!store.isEmpty()) {
                // update feed status
                this.status.status ++;
                // status.status counts the responses that produced at least one record.
                this.status.createdTime = System.currentTimeMillis() - this.status.fetchTime;

                boolean display = false;

                int a=0;

                Vector newFeeds = new Vector();

                while (a < store.size()) {
                    ElementStyle newData = (ElementStyle)store.elementAt(a);

                    boolean valid = true;

                    // An id of 0 or below is never rejected. Records are checked in order, so with
                    // lastUpdated at 40 the ids 41, 40 and 45 are accepted, rejected and accepted,
                    // and lastUpdated ends at 45.
                    if (newData.kind > 0 && newData.kind <= this.status.lastUpdated) {
                        // reject old data...
                        valid = false;
                    }

                    if (valid) {
                        // Update status time marker
                        if (newData.kind > this.status.lastUpdated)
                            this.status.lastUpdated = newData.kind;

                        // process element
                        if (newData.name.equals("feature")) {
                            // pass feature to the application
                            String title = newData.hint, value = newData.caption, href=newData.href;
                            // The size text element doubles here as a record-size limit, which is
                            // applied only when it is positive.
                            int feedId = newData.selected;

                            if (title != null && title.trim().length() > 0 && value != null && value.trim().length() > 0)
                                ScreenView.navigator.addShareTarget(title, value);

                            if ((href != null && href.equals("camera"))) {
                                Theme.cameraEnabled = true;
                            }

                            if (feedId > 0)
                                Theme.recordSizeLimit = feedId;
                        } else if (newData.name.equals("rss")) {
                            // A missing action counts as add; each added feed is also collected so
                            // that usage tips can be posted for it after the loop.
                            if (newData.href == null || newData.href.equals("add")) {
                                FeedItem newFeed = new FeedItem(newData.y, newData.width, newData.action, newData.method, "", newData.size, newData.maxLength);
                                this.feedController.addFeed(newFeed);
                                newFeeds.addElement(newFeed);
                            } else if (newData.href.equals("remove")) {
                                this.feedController.removeFeed(new FeedItem(newData.y, newData.width, newData.action, newData.method, "", newData.size, newData.maxLength));
                            } else if (newData.href.equals("update")) {
                                // The rename target comes from the urlupd text element.
                                this.feedController.renameFeed(new FeedItem(newData.y, newData.width, newData.action, newData.method, "", newData.size, newData.maxLength), newData.value);
                            }
                        } else if (newData.name.equals("tip") && newData.hint!=null) {
                            // update status (lastUpdated was raised to a newer id above)
                            if (newData.kind > 0 && newData.kind == this.status.lastUpdated) {
                                this.status.lastUpdated = newData.kind;

                                // remember the last tip title
                                if (newData.hint != null && newData.hint.length() > 0)
                                    this.status.link = newData.hint;
                            }

                            // store content
                            NewsItem itemData = new NewsItem(this.feedScreen);

                            // The tip's id becomes the item timestamp, and its description is the
                            // title of the feed this loader serves.
                            itemData.title = newData.hint;
                            itemData.body = newData.src;
                            itemData.source = newData.caption;
                            itemData.description = this.status.title;
                            itemData.feed = this.status;
                            itemData.timestamp = newData.kind;

                            // call handler...
                            this.feedScreen.insertItem(itemData);

                            display = true;

                            // test image
                            if (newData.url != null && newData.url.equals("") == false && newData.selectedIndex <= Theme.contentWidth && newData.columns <= (Theme.contentHeight - Theme.quarterCharWidth - Theme.spacing - 2 * Theme.plainFontHeight - Theme.boldFontHeight)) {
                                itemData.imageWidth = newData.selectedIndex;
                                itemData.imageHeight = newData.columns;

                                if (newData.url.startsWith("file://")) {
                                    try {
                                        itemData.image = Image.createImage("/"+newData.url.substring("file://".length()));

                                        this.feedScreen.onDataChanged(itemData);
                                    } catch (Throwable e) {}
                                } else {
                                    // image request
                                    ScreenView.navigator.enqueue(new FetchRequest(4, 0, newData.url, itemData));
                                }
                            }
                        } else if (newData.name.equals("setup")) {
                            ScreenView.navigator.openUrl(newData.caption);
                        } else if (newData.name.equals("data")) {
                            if (newData.href == null || newData.href.equals("add")) {
                                if (newData.x != 0) {
                                    this.feedController.store.setUid(newData.x);
                                }

                                if (newData.label != null) {
                                    // A label that is not a number throws here; the outer catch
                                    // swallows it and skips every remaining record of this
                                    // response.
                                    this.feedController.store.lid = Integer.parseInt(newData.label);
                                }
                            } else if (newData.href.equals("hash")) {
                                // update feature hash value
                                // store data
                                this.feedController.store.notes = newData.src;
                            } else if (newData.href.equals("location")) {
                                ScreenView.navigator.openUrl("newscloud://location=" + newData.label);
                            } else if (newData.href.equals("reset")) {
                                MenuScreen menu =  new MenuScreen();
                                menu.addItem ("We have a problem", "Application data must be cleared. Patience is a virtue, you know.");
                                menu.addSimpleItem ("OK", "newscloud://reset");
                                menu.show();
                            } else if (newData.href.equals("save")) {
                                // store data
                                ScreenView.navigator.saveSettings();
                            } else if (newData.href.equals("report")) {
                                // send report data
                                String reportText = this.feedController.store.describe();
                                // The request parameter is reassigned to a report upload whose
                                // handler is this loader, so the server's answer comes back
                                // through handleData.
                                request=new FetchRequest(1, -1, "http://server.example/newscloud_server/data.php", this);
                                request.payload = reportText;

                                // add content request
                                ScreenView.navigator.enqueue(request);
                            }
                        } else if (newData.name.equals("note")) {
                            // show note
                            ScreenView.navigator.showMessage (newData.src);
                        } else if (newData.name.equals("option")) {
                            // show option menu
                            MenuScreen menu =  new MenuScreen();
                            menu.addItem (newData.hint, newData.src);

                            if (newData.caption != null) {
                                // The option menu gets a second entry only when a link is given;
                                // href supplies its label and the link its target.
                                menu.addSimpleItem (newData.href, newData.caption);
                            }

                            menu.show();
                        }
                    }

                    a++;
                }

                // report changes
                if (newFeeds.isEmpty() == false) {
                    this.feedController.feedLoader.createLogoTip();

                    // add usage message
                    this.feedController.addMessage("How to use?", 
                            "Rank the feeds:\n1) Touch - and + signs\n2) Left and right keys\n3) Numbers 4 and 6\nTo add your favorite feed, open menu at left-bottom.", 
                            null, 
                            "NewsCloud tip",
                            this.feedController.feedLoader.status, 0);

                    // Only feeds of type 2 or 5 get a per-feed message.
                    for (int b=0; b < newFeeds.size(); b++) {
                        FeedItem feedInfo = (FeedItem)newFeeds.elementAt(b);

                        // display tips only for feed types 2 and 5
                        if (feedInfo.type != 2 && feedInfo.type != 5)
                            continue;

                        // extract host name from the feed address
                        String feedName = "";
                        int from = feedInfo.url.indexOf("//");
                        int to = feedInfo.url.indexOf("/", from + 2);
                        int toQuery = feedInfo.url.indexOf("?", from + 2);
                        int end;
                        if (to >= 0 && (to < toQuery || toQuery == -1)) {
                            end = to;
                        } else if (toQuery >= 0 && (toQuery < to || to == -1)) {
                            end = toQuery;
                        } else {
                            end = feedInfo.url.length();
                        }

                        if (from >= 0 && end >= from)
                            feedName = feedInfo.url.substring(from + 2, end);

                        this.feedController.addMessage(
                                feedInfo.title, "", "", feedName, feedInfo, 0);
                    }

                    // A refresh runs only when feeds were added; otherwise the new-item count is
                    // reset to 0.
                    this.feedController.refresh(true);
                } else {
                    this.feedController.updateNewCount(0);
                }

                if (display) {
                    // The feed screen is brought forward only if this response inserted at least
                    // one tip.
                    ScreenView.navigator.showScreen(this.feedScreen);
                }
            }

            // Also runs after a failed parse; the message shows only when no feed is left at all.
            if (this.feedController.store.getFeeds().size() == 0)
                // serious error
                ScreenView.navigator.showMessage("Server problem. Restart.");
        } catch (Throwable e) { }
    }


    public final int getPriority() {
        return this.status.priority;
    }

    public final boolean isComplete() {
        // A priority of 0 or below marks the loader as complete, and handleData then rejects any
        // further data.
        return (this.status.priority<=0);
    }

    public final NewsItem createLogoTip () {
        NewsItem tip = new NewsItem(this.feedScreen);

        tip.description = "NewsCloud tip";
        tip.feed = this.status;

        // load logo
        tip.imageWidth = 32 + Theme.quarterCharWidth;
        tip.imageHeight = 32;

        try {
            // If the logo resource cannot be loaded, the error is swallowed and the tip is
            // returned without an image.
            tip.image = Image.createImage("/logo_32.png");
        } catch (Throwable e) {}

        return tip;
    }

    public final String getStatusText() {
        return this.status.title;
    }
}
