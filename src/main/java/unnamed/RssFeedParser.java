/*
 * Turns a fetched RSS or Atom response into news items for a feed screen. handleData reads the
 * bytes with a relaxed pull parser, re-reading them in the encoding the document declares when
 * there is one. It collects item or entry elements until it meets the item remembered in
 * status.link from an earlier fetch or reaches the ten-item cap, cleaning titles and summaries
 * through stripHtml, which may also pick one inline image. The entries are then inserted into the
 * owner in reverse document order, image fetches are queued, status.link moves to the newest item
 * and the controller receives the count. A page whose link element points to a feed sets feedLink
 * instead and yields no items.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RssFeedParser extends ItemHolder implements ResponseHandler {
    /**
     * Screen that receives the built items; its width bounds inline images and its controller
     * receives the new-item count.
     */
    private FeedScreen owner;
    /**
     * Address of a feed advertised by an RSS or Atom media-type link element in the fetched page;
     * set just before handleData returns early.
     */
    public String feedLink;
    /**
     * Total of entries collected by handleData. It is not reset in this class, so once it has
     * reached 10 each later call on the same instance keeps at most one entry.
     */
    public int itemCount = 0;
    /**
     * Created on the first stripHtml call and reused for every later call; entity names are
     * registered on it only once.
     */
    private AttributeReader parser;

    /**
     * status is the shared record read for priority, channel title, the last-seen item marker and
     * fetch timings, so it must be non-null before handleData or the getters run.
     */
    public RssFeedParser(final FeedScreen owner, final FeedItem status) {
        this.owner = owner;
        this.status = status;
    }

    /**
     * Returns the text content of s with every tag removed and text pieces joined by single
     * spaces, and records on feedEntry the last img that fits the screen. On a parse failure it
     * returns s unchanged.
     */
    private String stripHtml(final String s, final FeedEntry feedEntry) {
        // Setup runs before the empty-input check, so even a first call with empty text registers
        // the entities.
        if (this.parser == null) {
            this.parser = new AttributeReader();
            try {
                int i;
                // For each group of three entries, registers the third entry with the first; the
                // next loop then does the same for the second entry.
                for (i = 0; i < Strings.htmlEntities.length; i += 3) {
                    AttributeReader.addEntity(Strings.htmlEntities[i + 2], Strings.htmlEntities[i]);
                }
                for (i = 0; i < Strings.htmlEntities.length; i += 3) {
                    AttributeReader.addEntity(Strings.htmlEntities[i + 1], Strings.htmlEntities[i]);
                }
            }
            catch (XmlPullParserException ex) {}
        }
        // Null or empty text, or no entry to record an image on, is returned as given without
        // parsing.
        if (s == null || s.length() <= 0 || feedEntry == null) {
            return s;
        }
        String text = "";
        InputStreamReader inputStreamReader;
        try {
            // The string is turned into bytes with the platform default charset and read back with
            // that same default.
            inputStreamReader = new InputStreamReader(new ByteArrayInputStream(s.getBytes()));
            this.parser.setInput(inputStreamReader);
            this.parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            int event = -1;
            int previous = -1;
            // No getEventType call ends a pass here, so previous always equals event and next()
            // advances on every pass.
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == previous) {
                    event = this.parser.next();
                }
                previous = event;
                if (event == XmlPullParser.START_TAG) {
                    final String tag = this.parser.getName().toLowerCase();
                    if (tag.equals("img")) {
                        final String src = this.parser.getAttributeValue(null, "src");
                        final String heightValue = this.parser.getAttributeValue(null, "height");
                        final String widthValue = this.parser.getAttributeValue(null, "width");
                        // All three attributes must be present. An img whose height or width is
                        // not a plain number is skipped.
                        if (src != null && heightValue != null && widthValue != null) {
                            try {
                                final int height = Integer.parseInt(heightValue);
                                final int width = Integer.parseInt(widthValue);
                                // Height left for a picture after two plain lines, three bold
                                // lines, two quarter-character gaps and the spacing are taken from
                                // the content area.
                                final int contentHeight = Theme.contentHeight - Theme.plainFontHeight * 2 - Theme.boldFontHeight * 3 - Theme.quarterCharWidth * 2 - Theme.spacing;
                                // An img that is too wide for the owner or too tall for that
                                // height is ignored; when several fit, the last one overwrites the
                                // earlier ones.
                                if (height > 0 && width > 0 && width <= this.owner.width && height <= contentHeight) {
                                    // pictureUrl holds the source, pictureHeight the height, and pictureWidth the width
                                    // plus a quarter character. For example, width 100 with
                                    // quarterCharWidth 3 gives 103.
                                    feedEntry.pictureUrl = src;
                                    feedEntry.pictureHeight = height;
                                    feedEntry.pictureWidth = width + Theme.quarterCharWidth;
                                }
                            }
                            catch (NumberFormatException ex) {}
                        }
                    }
                    continue;
                }
                if (event == XmlPullParser.END_TAG) {
                    // Closing tags only end an element; they add no separator of their own.
                    this.parser.getName().toLowerCase();
                    continue;
                }
                if (event == XmlPullParser.TEXT) {
                    final String part = this.parser.getText();
                    // Text runs on either side of a tag are joined with one space, so "a<b>b</b>c"
                    // gives "a b c".
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + part;
                }
            }
        }
        catch (XmlPullParserException ex) {
            // Markup the relaxed parser still cannot read is kept as the original string.
            return s;
        }
        catch (Exception ex) {
            return s;
        }
        try {
            inputStreamReader.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return text;
    }

    @Override
    public final synchronized void handleData(final FetchRequest fetchRequest, final byte[] array) {
        InputStreamReader inputStreamReader = null;
        final Vector vector = new Vector<FeedEntry>();
        try {
            // The request's start time is stored first so that lastUpdated can later be computed
            // as time elapsed since the request began.
            this.status.fetchTime = fetchRequest.startTime;
            // A null body or an already complete holder clears lastUpdated, but only a null body
            // reports -1. Returning here also skips the final updateNewCount.
            if (array == null || this.isComplete()) {
                this.status.lastUpdated = 0L;
                if (!this.isComplete()) {
                    this.owner.getController().updateNewCount(-1);
                }
                return;
            }
            // This first reader uses the default charset only to learn the document's declared
            // encoding.
            inputStreamReader = new InputStreamReader(new ByteArrayInputStream(array));
            AttributeReader parser = new AttributeReader();
            parser.setInput(inputStreamReader);
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            // One event must be read before getInputEncoding can report the declared encoding.
            parser.next();
            String encoding = parser.getInputEncoding();
            if (encoding != null) {
                encoding = encoding.toUpperCase();
            }
            if (encoding != null) {
                // Re-read the document with the encoding it declares
                try {
                    final AttributeReader encodedParser;
                    (encodedParser = new AttributeReader()).setInput(new ByteArrayInputStream(array), encoding);
                    encodedParser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
                    // The new parser starts from the first byte; if it cannot be set up, parsing
                    // continues on the first parser, which has already moved past its first event.
                    parser = encodedParser;
                }
                catch (Exception ex) {}
            }
            int event = -1;
            int previous = -1;
            // Lower-cased name of the most recent start tag, cleared at every end tag so stray
            // text between elements is not stored.
            String name = null;
            // Entry being built between an item or entry start tag and its end tag; null while
            // reading channel-level elements.
            FeedEntry feedEntry = null;
            while (true) {
                // next() is only called when getEventType() returned the same event type as the one just handled
                if (event == previous) {
                    event = parser.next();
                }
                previous = event;
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getName().toLowerCase();
                    // The enclosure url goes into link, type into enclosureType and length into
                    // enclosureLength. A url that differs from an already set link is ignored.
                    if (feedEntry != null && name.equals("enclosure")) {
                        final String url;
                        if ((url = parser.getAttributeValue(null, "url")) != null
                                && (feedEntry.link == null || url.equals(feedEntry.link))) {
                            feedEntry.link = url;
                            if (parser.getAttributeValue(null, "type") != null) {
                                feedEntry.enclosureType = parser.getAttributeValue(null, "type");
                            }
                            if (parser.getAttributeValue(null, "length") != null) {
                                feedEntry.enclosureLength = parser.getAttributeValue(null, "length");
                            }
                        }
                    }
                    else if (!name.equals("item") && !name.equals("entry")) {
                        if (name.equals("link")) {
                            final int attributeCount = parser.getAttributeCount();
                            // A link with rel="self" is never used for discovery, even when it
                            // carries a feed media type.
                            final boolean self = "self".equals(parser.getAttributeValue(null, "rel"));
                            // Any attribute value is compared with the media types, not only type.
                            // Inside an item an href attribute ends the scan, so with href written
                            // before type the media type is never seen there; outside an item the
                            // order does not matter.
                            for (int j = 0; j < attributeCount; ++j) {
                                // A link carrying an RSS or Atom media type, other than a feed's
                                // link to itself (rel="self"), is taken as feed discovery. Its href
                                // becomes feedLink and the method returns with no items and no
                                // updateNewCount call.
                                if (!self && parser.getAttributeValue(j).equals("application/rss+xml")) {
                                    for (int k = 0; k < attributeCount; ++k) {
                                        if (parser.getAttributeName(k).equals("href")) {
                                            this.feedLink = parser.getAttributeValue(k);
                                            return;
                                        }
                                    }
                                }
                                if (!self && parser.getAttributeValue(j).equals("application/atom+xml")) {
                                    for (int l = 0; l < attributeCount; ++l) {
                                        if (parser.getAttributeName(l).equals("href")) {
                                            this.feedLink = parser.getAttributeValue(l);
                                            return;
                                        }
                                    }
                                }
                                if (parser.getAttributeName(j).equals("href") && feedEntry != null) {
                                    feedEntry.link = parser.getAttributeValue(j);
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        // A new item start tag discards any entry left unfinished.
                        feedEntry = new FeedEntry();
                    }
                }
                else if (event == XmlPullParser.END_TAG) {
                    final String endName;
                    if (((endName = parser.getName().toLowerCase()).equals("item") || endName.equals("entry"))
                            && feedEntry != null) {
                        // The title is cleaned before the comparison because status.link stores
                        // the cleaned title of the newest item from the earlier fetch.
                        if (feedEntry.title != null) {
                            feedEntry.title = this.stripHtml(feedEntry.title.trim(), feedEntry).replace('\n', ' ');
                            // Reaching the remembered item stops parsing; it and everything after
                            // it in the document were seen before and are not collected.
                            if (feedEntry.title.equals(this.status.link)) {
                                break;
                            }
                        }
                        if (feedEntry.itemGuid != null && feedEntry.itemGuid.trim().length() > 0 && feedEntry.itemGuid.equals(this.status.link)) {
                            break;
                        }
                        if (feedEntry.summary != null) {
                            // Newlines become spaces before tags are removed, and the result is
                            // trimmed again because removed markup can leave edge spaces.
                            feedEntry.summary = this.stripHtml(feedEntry.summary.replace('\n', ' ').trim(), feedEntry).trim();
                        }
                        if (feedEntry.link != null) {
                            feedEntry.link = feedEntry.link.trim();
                        }
                        vector.addElement(feedEntry);
                        ++this.itemCount;
                        // The cap ends parsing after the tenth entry counted, so later items in
                        // the document are not read.
                        if (this.itemCount >= 10) {
                            break;
                        }
                        // Clearing the entry makes text outside items apply to the channel again.
                        feedEntry = null;
                    }
                    name = null;
                }
                else if (event == XmlPullParser.TEXT) {
                    final String text = parser.getText();
                    if (feedEntry == null && name != null) {
                        if (name.equals("title")) {
                            // Only the first channel title is stored; later ones, and any title
                            // once status.title is set, are ignored.
                            if (text != null && (this.status.title == null || this.status.title.length() <= 0)) {
                                this.status.title = text.trim();
                            }
                        }
                        else if (!name.equals("description") && !name.equals("subtitle") && name.equals("link")) {
                            // the channel description and link are not used
                        }
                    }
                    else if (feedEntry != null && name != null && text != null) {
                        // Each text event replaces the field, so when an element yields several
                        // text events its last piece is kept.
                        if (name.equals("title")) {
                            feedEntry.title = text;
                        }
                        else if (!name.equals("description") && !name.equals("summary")) {
                            if (name.equals("link")) {
                                // Link text overrides an enclosure url read earlier in the same
                                // item.
                                feedEntry.link = text;
                            }
                            else if (name.equals("pubdate")) {
                                feedEntry.dateText = text;
                            }
                            else if (name.equals("itunes:duration")) {
                                if (text.length() > 0) {
                                    feedEntry.mediaDuration = text;
                                }
                            }
                            else if (name.equals("guid")) {
                                feedEntry.itemGuid = text;
                            }
                        }
                        else {
                            // Both description and summary text become the entry summary, the
                            // later one winning.
                            feedEntry.summary = text;
                        }
                    }
                }
                else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                event = parser.getEventType();
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            // Out of memory clears the busy state; entries collected before it are still inserted
            // below.
            ScreenView.navigator.setBusy(false);
        }
        catch (Throwable t) {}
        finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            }
            catch (Throwable t) {}
        }
        try {
            boolean added = false;
            if (!vector.isEmpty()) {
                ++this.status.status;
                // lastUpdated becomes the time elapsed since the request started, measured after
                // parsing.
                this.status.lastUpdated = System.currentTimeMillis() - this.status.fetchTime;
                // Walks backwards so the first item in the document is handled last, at index 0.
                for (int i = vector.size() - 1; i >= 0; --i) {
                    final FeedEntry entry = (FeedEntry) vector.elementAt(i);
                    // Entries without a title are neither inserted nor used as the new marker,
                    // though they still count toward the number reported.
                    if (entry.title != null) {
                        String source = "";
                        if (this.status.title != null) {
                            source = this.status.title;
                        }
                        if (entry.dateText != null) {
                            // Keeps the date text up to its third space (32 is the space
                            // character), so a date "w1 w2 w3 rest" on a channel titled Feed gives
                            // "Feed (w1 w2 w3)". Fewer than three spaces, or a leading space,
                            // leaves just the channel title.
                            final int firstSpace = entry.dateText.indexOf(32);
                            if (firstSpace > 0) {
                                final int secondSpace = entry.dateText.indexOf(32, firstSpace + 1);
                                if (secondSpace > 0) {
                                    final int thirdSpace = entry.dateText.indexOf(32, secondSpace + 1);
                                    if (thirdSpace > 0) {
                                        source = source + " (" + entry.dateText.substring(0, thirdSpace) + ')';
                                    }
                                }
                            }
                        }
                        entry.dateText = source;
                        final NewsItem newsItem;
                        (newsItem = new NewsItem(this.owner)).title = entry.title;
                        newsItem.body = entry.summary;
                        newsItem.source = entry.link;
                        newsItem.description = entry.dateText;
                        newsItem.feed = this.status;
                        if (entry.enclosureType != null) {
                            // For type audio/mpeg, length 5242880 and duration 12:34 the body is
                            // prefixed with " (audio/mpeg 5MB 12:34)".
                            String info = " (" + entry.enclosureType;
                            if (entry.enclosureLength != null) {
                                // Integer division applies, so 5242880 gives 5MB and anything
                                // under 1000000 adds nothing. A length that is not a plain number
                                // adds nothing either.
                                try {
                                    // A length above Integer.MAX_VALUE also throws
                                    // NumberFormatException and adds no size.
                                    final int megabytes = Integer.parseInt(entry.enclosureLength) / 1000000;
                                    if (megabytes > 0) {
                                        info = info + " " + megabytes + "MB";
                                    }
                                }
                                catch (NumberFormatException ex) {}
                            }
                            if (entry.mediaDuration != null) {
                                info = info + " " + entry.mediaDuration;
                            }
                            final String string = info + ")";
                            if (newsItem.body == null) {
                                newsItem.body = string;
                            }
                            else {
                                newsItem.body = string + " " + newsItem.body;
                            }
                        }
                        this.owner.insertItem(newsItem);
                        added = true;
                        // The first document item becomes the marker that stops the next fetch:
                        // its non-blank guid, otherwise its cleaned title.
                        if (i == 0) {
                            if (entry.itemGuid != null && entry.itemGuid.trim().length() > 0) {
                                this.status.link = entry.itemGuid;
                            }
                            else {
                                this.status.link = entry.title;
                            }
                        }
                        // pictureUrl holds the picture source set by stripHtml, whose size was already
                        // checked against the screen.
                        if (entry.pictureUrl != null && !entry.pictureUrl.equals("")) {
                            newsItem.imageWidth = entry.pictureWidth;
                            newsItem.imageHeight = entry.pictureHeight;
                            // The image is fetched separately for this news item, with the entry's
                            // index passed along.
                            ScreenView.navigator.enqueue(new FetchRequest(4, i, entry.pictureUrl, newsItem));
                        }
                    }
                }
            }
            if (added) {
                // The owner is repainted once for the whole batch rather than after each insert.
                ScreenView.navigator.repaintScreen(this.owner);
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            ScreenView.navigator.setBusy(false);
        }
        catch (Throwable t) {}
        // Runs even after a swallowed failure, reporting every collected entry, titled or not; the
        // early returns above never reach it.
        this.owner.getController().updateNewCount(vector.size());
    }

    @Override
    public final int getPriority() {
        return this.status.priority;
    }

    @Override
    public final boolean isComplete() {
        // A priority of zero or below marks the holder complete, which makes handleData discard
        // any later response.
        return this.status.priority <= 0;
    }

    @Override
    public final String getStatusText() {
        // Reports the channel title that handleData fills from the first channel-level title
        // element.
        return this.status.title;
    }
}
