/*
 * FeedScreen shows news items from the inherited items vector as a vertical list. Collapsed items
 * show a title and description, and the current item, unless toggled, expands into a paged body
 * with a row of three touch cells below it. Key and pointer handlers page through that body with
 * subIndex, move to the next item, and change the first item's feed priority, which reorders the
 * items after the current one. insertItem and removeItem keep itemCount and the news page status
 * in step. A screen titled "feed" owns a controller, and reloads and size changes are passed on to
 * its loader's setup screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FeedScreen extends ScrollableView {
    /**
     * Static, so it is shared by every FeedScreen. reloadWhenIdle sets it when another
     * non-scrollable screen is on top, and showSetupScreen clears it.
     */
    public static boolean reloadPending;
    /**
     * Stays true until the first insertItem, which then makes the first list element current;
     * isLoaded reports the inverse.
     */
    boolean firstLoad = true;
    /**
     * Sent to the news page status after every change, while count() returns the full vector size
     * instead.
     */
    int itemCount = 0;
    private NewsFeedController controller;
    /**
     * With triangleY this forms a down-pointing arrow. The X values are centred on the screen
     * width in sizeChanged, and the Y values are recomputed in paint from the icon row.
     */
    private int[] triangleX = new int[3];
    private int[] triangleY = new int[3];
    /**
     * selectWithScroll stores the previous subIndex here before starting the new item at its first
     * page.
     */
    private int savedScroll = 0;
    /**
     * Recomputed on each paint of the expanded item. When true and itemChanged is false, the
     * middle cell shows the arrow instead of the priority bar.
     */
    private boolean hasMore = false;
    /**
     * Created once in sizeChanged. paint draws the shared NewsMenu background only when this is
     * non-null.
     */
    private Image gradientImage;

    /**
     * Only the "feed" title creates a controller. Other titles keep it null, so showSetupScreen
     * needs that title.
     */
    public FeedScreen(UserData feedData, String screenTitle) {
        // The title is checked later: "setup" changes how reorderBy and openSelected behave, and
        // every status update sends the title to the news page.
        title = screenTitle;
        if (screenTitle.equals("feed")) {
            controller = new NewsFeedController(this, feedData);
        }
    }

    /**
     * Walks the navigator's screens from the last element down to the first one that is not
     * scrollable. If that screen is a different screen, the reload is only flagged. If it is this
     * screen, or no such screen exists, the setup screen is shown at once.
     */
    public void reloadWhenIdle(boolean blocking) {
        Screen topScreen = null;
        Vector screens = navigator.getScreens();
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen candidate = (Screen) screens.elementAt(i);
            if (!candidate.isScrollable()) {
                topScreen = candidate;
                break;
            }
        }
        if (topScreen != null && topScreen != this) {
            reloadPending = true;
            return;
        }
        showSetupScreen();
    }

    public void showSetupScreen() {
        // Clearing the flag here also covers calls that come straight from outside reloadWhenIdle.
        // The controller and its feedLoader must be non-null.
        reloadPending = false;
        FeedLoader feedLoader = controller.feedLoader;
        navigator.showScreen(feedLoader.setupScreen);
        navigator.repaintScreen(feedLoader.setupScreen);
    }

    /**
     * Draws the items from y = -offset downward. Each item's top is stored as the sum of the
     * collapsed heights before it, while y advances by the height actually drawn, which is the
     * full height for the expanded item. Only items overlapping 0..height are drawn. Out-of-memory
     * clears the busy flag, and any other failure shows the unknown-response message.
     */
    public void paint(Graphics graphics) {
        navigator.onShow();
        try {
            // A 0x0 size is stored by sizeChanged, and nothing is drawn until a real size arrives.
            if (width == 0 || height == 0) {
                return;
            }
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, width, height);
            // Example: with offset 40 and a first item 30 high, that item spans -40..-10 and is
            // skipped, and the second item starts at -10 and is drawn.
            int y = -offset;
            int nextItemPosition = 0;
            for (int i = 0; i < items.size(); i++) {
                NewsItem item = (NewsItem) items.elementAt(i);
                // Toggling collapses the current item, so only a current, untoggled item shows its
                // body.
                boolean expanded = currentItem == item && !toggled;
                // Layout is cached. Handlers clear laidOut whenever the expanded state or the size
                // changes, so the next paint lays the item out again.
                if (!item.laidOut) {
                    item.layout(expanded);
                }
                item.top = nextItemPosition;
                int itemHeight = (expanded ? item.totalHeight : item.contentTop);
                nextItemPosition += item.contentTop;
                if (y + itemHeight > 0 && y < height) {
                    // A static image shared with NewsMenu, built lazily at this screen's width and
                    // one medium bold line tall.
                    if (NewsMenu.background == null) {
                        NewsMenu.background = navigator.createGradientImage(width, Theme.mediumBoldFontHeight, 0x9898FB, 0xFFFFFF, "vertical");
                    }
                    if (gradientImage != null) {
                        graphics.drawImage(NewsMenu.background, 0, y, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(0xFF);
                    // State 1 with this item active means it is being pressed, so it gets the
                    // highlight colour. A current item that has a source is underlined, and all
                    // other items use plain bold.
                    if (activeItem == item && item.source != null && state == 1) {
                        graphics.setFont(Theme.boldUnderlineFont);
                        graphics.setColor(0x9898FB);
                    }
                    else if (currentItem == item && item.source != null) {
                        graphics.setFont(Theme.boldUnderlineFont);
                    }
                    else {
                        graphics.setFont(Theme.boldFont);
                    }
                    int textY = y + Theme.lineHeight;
                    for (int line = 0; line < item.titleLines.length; line++) {
                        graphics.drawString(item.titleLines[line], Theme.margin, textY, 0);
                        textY += Theme.boldFontHeight;
                    }
                    // Description lines continue from where the title lines ended, drawn in small
                    // green text.
                    if (item.description != null && item.descriptionLines != null) {
                        graphics.setColor(0x228B22);
                        graphics.setFont(Theme.smallPlainFont);
                        for (int line = 0; line < item.descriptionLines.length; line++) {
                            graphics.drawString(item.descriptionLines[line], Theme.margin, textY, 0);
                            textY += Theme.smallPlainFontHeight;
                        }
                    }
                    if (expanded) {
                        graphics.setColor(0x000000);
                        graphics.setFont(Theme.plainFont);
                        hasMore = false;
                        // Body paging. The first page (startLine 0) draws the image plus the
                        // item.imageLines lines beside it, and those lines count toward maxPageLines.
                        // Later pages skip those image lines in bodyLines. For example, index 3
                        // and subIndex 8 skip 5 bodyLines.
                        int startLine = (currentItem == item ? subIndex : savedScroll);
                        int linesDrawn = 0;
                        int skipped = 0;
                        // The body starts below the title and description area, at contentTop.
                        int bodyY = y + item.contentTop;
                        if (startLine <= 0) {
                            if (item.image != null) {
                                graphics.drawImage(item.image, Theme.margin, bodyY, 0);
                            }
                            // Lines beside the image are shifted right by imageWidth. bodyY and
                            // linesDrawn then advance by imageLines even when there are no such
                            // lines. Example: 3 image lines at a font height of 12 move bodyY down
                            // 36 and use 3 of maxPageLines.
                            if (item.bodyLinesForImage != null) {
                                for (int lineIndex = 0; lineIndex < item.bodyLinesForImage.length; lineIndex++) {
                                    graphics.drawString(item.bodyLinesForImage[lineIndex], Theme.margin + item.imageWidth, bodyY + lineIndex
                                            * Theme.plainFontHeight, 0);
                                }
                            }
                            linesDrawn = item.imageLines;
                            bodyY += item.imageLines * Theme.plainFontHeight;
                        }
                        else {
                            // Without image lines, startLine indexes bodyLines directly.
                            if (item.bodyLinesForImage != null) {
                                skipped = startLine - item.imageLines;
                            }
                            else {
                                skipped = startLine;
                            }
                        }
                        // Draws until the page is full. hasMore is set only when the page fills
                        // before the last line. Example: maxPageLines 8 after 3 image lines with
                        // 10 bodyLines draws indices 0 to 4 and sets hasMore; with exactly 5
                        // bodyLines, index 4 is the last line and hasMore stays false.
                        if (item.bodyLines != null && linesDrawn < item.maxPageLines) {
                            for (int lineIndex = skipped; lineIndex < item.bodyLines.length; lineIndex++) {
                                graphics.drawString(item.bodyLines[lineIndex], Theme.margin, bodyY, 0);
                                bodyY += Theme.plainFontHeight;
                                linesDrawn++;
                                if (linesDrawn >= item.maxPageLines && lineIndex != item.bodyLines.length - 1) {
                                    hasMore = true;
                                    break;
                                }
                            }
                        }
                        else {
                            // The image lines alone already fill the page, so any body lines are
                            // left for later pages.
                            if (item.bodyLines != null) {
                                hasMore = true;
                            }
                        }
                        int charWidth = Theme.roundedFontHeight;
                        // The icon row sits a quarter character below the body.
                        int iconTopY = y + item.contentTop + item.bodyHeight + Theme.quarterCharWidth;
                        // The icon row has three cells of width/3. Left is "less" (state 3
                        // maps to onLeft), middle is "more pages" (state 2 maps to
                        // onDown), and right is "more" (state 4 maps to onRight).
                        // Items whose feed type is 1 get only the middle cell.
                        int cellWidth = width / 3;
                        // The horizontal start of the icon inside the current cell, moved right by
                        // one cell once the left cell has been drawn.
                        int cellLeft = (cellWidth - Theme.mediumBoldFontHeight) / 2 + (Theme.smallPlainFontHeight / 4);
                        if (item.feed.type != 1) {
                            if (state == 3) {
                                graphics.setColor(0x9898FB);
                            }
                            else {
                                graphics.setColor(0xFFE0A0);
                            }
                            // The left cell's background is inset by a quarter of the small font
                            // height on each side. The white horizontal bar drawn on it forms a
                            // minus sign.
                            graphics.fillRect(Theme.smallPlainFontHeight / 4, iconTopY, cellWidth - Theme.smallPlainFontHeight / 2,
                                            Theme.spacing - Theme.smallPlainFontHeight / 4);
                            graphics.setColor(0xFFFFFF);
                            graphics.fillRect(cellLeft - (Theme.smallPlainFontHeight / 4), iconTopY
                                                    + (Theme.spacing - (charWidth / 2)) / 2, charWidth, charWidth / 2);
                            cellLeft += cellWidth;
                        }
                        if (hasMore && !itemChanged) {
                            if (state == 2) {
                                graphics.setColor(0x9898FB);
                            }
                            else {
                                graphics.setColor(0x888888);
                            }
                            triangleY[0] = iconTopY + charWidth / 2;
                            triangleY[1] = iconTopY + charWidth / 2;
                            triangleY[2] = iconTopY + charWidth / 2 + charWidth;
                            graphics.fillTriangle(triangleX[0], triangleY[0], triangleX[1], triangleY[1], triangleX[2], triangleY[2]);
                        }
                        else {
                            if (item.feed.type != 1) {
                                // One segment per priority level, each half a character wide and
                                // spaced one character apart, centred on the screen. Example:
                                // priority 3, charWidth 16, width 240 gives barWidth 48 and
                                // barLeft 100, so segments at 100, 116 and 132. Priority 0 gives
                                // width 0 and draws nothing.
                                int barWidth = item.feed.priority * charWidth;
                                if (barWidth > 0) {
                                    if (item.feed.priority <= 2) {
                                        graphics.setColor(0xFFE0A0);
                                    }
                                    else {
                                        if (item.feed.priority == 3) {
                                            graphics.setColor(0xEEE8AA);
                                        }
                                        else {
                                            graphics.setColor(0xCCFFCC);
                                        }
                                    }
                                    int barLeft = (width - barWidth) / 2 + charWidth / 4;
                                    int barY = iconTopY + (Theme.spacing - (charWidth / 2)) / 2;
                                    int barHeight = charWidth / 2;
                                    int barSegWidth = charWidth / 2;
                                    for (int b = 0; b < item.feed.priority; b++) {
                                        graphics.fillRect(barLeft + b * charWidth, barY, barSegWidth, barHeight);
                                    }
                                }
                            }
                        }
                        // The two crossed white bars on the right cell form a plus sign.
                        if (item.feed.type != 1) {
                            cellLeft = cellLeft + (cellWidth - Theme.smallPlainFontHeight / 4);
                            if (state == 4) {
                                graphics.setColor(0x9898FB);
                            }
                            else {
                                graphics.setColor(0xCCFFCC);
                            }
                            graphics.fillRect(cellWidth * 2 + Theme.smallPlainFontHeight / 4, iconTopY, cellWidth - Theme.smallPlainFontHeight / 2,
                                            Theme.spacing - Theme.smallPlainFontHeight / 4);
                            graphics.setColor(0xFFFFFF);
                            graphics.fillRect(cellLeft, iconTopY + (Theme.spacing - (charWidth / 2)) / 2, charWidth, charWidth / 2);
                            graphics.fillRect(cellLeft + charWidth / 4, iconTopY + (Theme.spacing - (charWidth / 2)) / 2 - (charWidth / 4), charWidth / 2,
                                            charWidth);
                        }
                    }
                    // y also advances for items off screen, so later items keep their positions.
                    y += itemHeight;
                }
                else {
                    y += itemHeight;
                }
            }
        }
        catch (OutOfMemoryError ex) {
            navigator.setBusy(false);
        }
        catch (Throwable throwable) {
            navigator.showMessage(Strings.msgUnknownResponse);
        }
    }

    /**
     * Reacts only when the changed object is the first item: it marks that item for layout and
     * repaints. An empty list, any other object and any exception are ignored.
     */
    public void onDataChanged(Object param) {
        try {
            if (items.isEmpty()) {
                return;
            }
            if (param == items.firstElement()) {
                ((NewsItem) param).laidOut = false;
                navigator.repaintScreen(this);
            }
        }
        catch (Throwable e) {
            // don't care
        }
    }

    /**
     * Applies the size to this screen and then to each setup screen reached through
     * controller.feedLoader.setupScreen. It stops when a screen already has the size or has no
     * setup screen. For each screen it runs the base handler, creates the gradient once,
     * re-centres the arrow and marks every item for layout. A 0x0 size only zeroes width and
     * height, without calling the base handler.
     */
    public void sizeChanged(int w, int h) {
        FeedScreen screen = this;
        while (w != screen.width || h != screen.height) {
            if (w != 0 || h != 0) {
                screen.baseSizeChanged(w, h);
                if (screen.gradientImage == null) {
                    // The larger dimension is used so the image still covers the screen after
                    // rotation. Example: 240x320 gives 320.
                    int gradientWidth = Theme.screenWidth;
                    if (Theme.screenHeight > gradientWidth) {
                        gradientWidth = Theme.screenHeight;
                    }
                    screen.gradientImage = navigator.createGradientImage(gradientWidth, Theme.plainFontHeight, 0x9898FB, 0xFFFFFF, "vertical");
                }
                int tsize = Theme.plainFontHeight;
                // Example: width 240 and tsize 14 give X values of 113, 127 and 120.
                screen.triangleX[0] = (screen.width - tsize) / 2;
                screen.triangleY[0] = 0;
                screen.triangleX[1] = screen.triangleX[0] + tsize;
                screen.triangleY[1] = 0;
                screen.triangleX[2] = screen.triangleX[0] + tsize / 2;
                screen.triangleY[2] = 0;
                for (int i = 0; i < screen.items.size(); i++) {
                    ((NewsItem) screen.items.elementAt(i)).laidOut = false;
                }
                if (screen.controller == null || screen.controller.feedLoader == null || screen.controller.feedLoader.setupScreen == null) {
                    return;
                }
                screen = screen.controller.feedLoader.setupScreen;
            }
            else {
                screen.width = 0;
                screen.height = 0;
                return;
            }
        }
    }

    public boolean isLoaded() {
        return !firstLoad;
    }

    /**
     * Pages through the current item's body, or moves on to the next item. Image lines count only
     * when bodyLinesForImage exists. Example: 3 image lines, 10 body lines and maxPageLines 8 make
     * 13 lines; subIndex goes from 0 to 8, and the next press (16 ≥ 13) calls onNext. When
     * toggled, it skips straight to the next item.
     */
    void onDown() {
        if (items.isEmpty()) {
            showError();
            return;
        }
        NewsItem item = currentItem;
        if (toggled) {
            subIndex = 0;
            onNext();
            return;
        }
        if (item == null) {
            item = (NewsItem) items.firstElement();
            subIndex = 0;
            setCurrentItem(item);
        }
        int bodyTotalLines = 0;
        if (item.bodyLinesForImage != null) {
            bodyTotalLines += item.imageLines;
        }
        if (item.bodyLines != null) {
            bodyTotalLines += item.bodyLines.length;
        }
        if (subIndex + item.maxPageLines < bodyTotalLines) {
            subIndex += item.maxPageLines;
            navigator.repaintScreen(this);
        }
        else {
            onNext();
        }
    }

    /**
     * Steps back one page. On the first page it instead flips toggled, collapsing or expanding the
     * current item. Example: subIndex 8 with maxPageLines 8 returns to 0.
     */
    void onUp() {
        if (items.isEmpty()) {
            navigator.onShow();
            return;
        }
        NewsItem item = currentItem;
        if (subIndex > 0) {
            subIndex -= item.maxPageLines;
            navigator.repaintScreen(this);
        }
        else {
            if (currentItem != null) {
                toggled = !toggled;
                currentItem.laidOut = false;
                navigator.repaintScreen(this);
            }
        }
    }

    /**
     * Acts on the feed of the first list element and is ignored while an animation runs. Example:
     * priority 3 becomes 2 with the "show less" message. At priority 1, types 2 and 5 drop to 0,
     * while other types stay at 1 and show the ads message. A priority of 0 on other types is
     * raised to 1 silently.
     */
    void onLeft() {
        if (items.isEmpty()) {
            showError();
            return;
        }
        NewsItem item = (NewsItem) items.firstElement();
        if (item.feed.type == 1) {
            return;
        }
        if (animation != null) {
            return;
        }
        // Lowers priority by one. For feed types other than 2 and 5, it never goes below 1. Those two
        // can drop to 0, which reorderBy then removes from the list.
        int priority = item.feed.priority;
        if (priority <= 1) {
            if (item.feed.type != 2 && item.feed.type != 5) {
                if (priority == 1) {
                    navigator.showMessage(Strings.msgNeedAds);
                }
                priority = 1;
            }
            else {
                priority = 0;
                navigator.showMessage(Strings.msgShowNoneFeed);
            }
        }
        else {
            priority--;
            navigator.showMessage(Strings.msgShowLessFeed);
        }
        item.feed.priority = priority;
        reorderBy(item.feed);
        navigator.repaintScreen(this);
    }

    /**
     * Raises the first item's feed priority by one, up to 5. From 4 or more it goes straight to 5
     * with the "show all" message; for example, 2 becomes 3 with "show more".
     */
    void onRight() {
        if (items.isEmpty()) {
            showError();
            return;
        }
        NewsItem item = (NewsItem) items.firstElement();
        if (item.feed.type == 1) {
            return;
        }
        if (animation != null) {
            return;
        }
        int priority = item.feed.priority;
        if (priority >= 4) {
            priority = 5;
            navigator.showMessage(Strings.msgShowAllFeed);
        }
        else {
            priority++;
            navigator.showMessage(Strings.msgShowMoreFeed);
        }
        item.feed.priority = priority;
        reorderBy(item.feed);
        navigator.repaintScreen(this);
    }

    /**
     * Selects the second list element. With one item or none, it clears the selection and scroll
     * and removes the only item.
     */
    void onNext() {
        if (items.size() > 1) {
            selectWithScroll((NewsItem) items.elementAt(1));
        }
        else {
            offset = 0;
            subIndex = 0;
            setCurrentItem(null);
            if (!items.isEmpty()) {
                removeItem((NewsItem) items.firstElement());
            }
        }
    }

    void onSelect() {
        if (items.isEmpty()) {
            showError();
            return;
        }
        openSelected();
    }

    /**
     * Adds up item heights, using the full height for the expanded current item, and selects the
     * first item whose bottom lies past offset + contentHeight. Example: offset 0, contentHeight
     * 200 and heights 60, 150, 60 give sums of 60 and 210, so the second item is chosen.
     * pendingItem is cleared first and read after selectItem, so selectItem must leave it
     * non-null.
     */
    void onKeyZero() {
        pendingItem = null;
        int itemPosition = 0;
        for (int i = 0; i < items.size(); i++) {
            NewsItem item = (NewsItem) items.elementAt(i);
            int itemHeight = item.contentTop;
            if (item == currentItem && !toggled) {
                itemHeight = item.totalHeight;
            }
            itemPosition += itemHeight;
            if (itemPosition > offset + Theme.contentHeight) {
                selectItem(item);
                pendingItem.laidOut = false;
                setCurrentItem(pendingItem);
                return;
            }
        }
        // When no item reaches past the view, the last item is selected, or the only item is
        // removed as in onNext.
        if (pendingItem != null || items.isEmpty()) {
            showError();
        }
        else {
            if (items.size() != 1) {
                selectItem((NewsItem) items.lastElement());
                pendingItem.laidOut = false;
                setCurrentItem(pendingItem);
            }
            else {
                offset = 0;
                subIndex = 0;
                setCurrentItem(null);
                if (!items.isEmpty()) {
                    removeItem((NewsItem) items.firstElement());
                }
            }
        }
    }

    /**
     * Dispatches on the state left by the base handler. State 1 is an item tap, states 2, 3 and 4
     * are the middle, left and right cells, and state 7 acts like key zero. Tapping the current
     * item opens it, and tapping another item expands and selects it. Afterwards state and
     * activeItem are reset, which removes the pressed highlight drawn in paint.
     */
    public void pointerReleased(int x, int y) {
        // Saved before super, which updates state and activeItem for this release.
        int oldAction = state;
        super.pointerReleased(x, y);
        switch (state) {
            case 1:
                if (activeItem == currentItem) {
                    openSelected();
                }
                else {
                    if (activeItem != null) {
                        toggled = false;
                        activeItem.laidOut = false;
                        selectWithScroll(activeItem);
                    }
                }
                break;
            case 2:
                onDown();
                break;
            case 3:
                onLeft();
                break;
            case 4:
                onRight();
                break;
            case 7:
                onKeyZero();
                break;
            default:
                // An error is shown only for a plain tap on an empty list, not after a drag or an
                // earlier action.
                if (items.isEmpty() && oldAction == 0 && !dragging) {
                    showError();
                }
                break;
        }
        if (state != 0 || activeItem != null) {
            state = 0;
            activeItem = null;
            navigator.repaintScreen(this);
        }
    }

    /**
     * Rebuilds the list with the current item first, followed by the items after it grouped from
     * priority 5 down to 0, keeping their order within each level. Items before the current one
     * are not kept. Example: current, then priorities 2, 5, 2, 4, becomes current, 5, 4, 2, 2.
     * Setting itemChanged hides the more-pages arrow in paint.
     */
    void reorderBy(FeedItem source) {
        if (items.isEmpty()) {
            return;
        }
        itemChanged = true;
        Vector newItems = new Vector();
        // Only items after this index are regrouped; index 0 is used when there is no current
        // item.
        int lowerBound = (currentItem == null ? 0 : items.indexOf(currentItem));
        // On the setup screen the change is also passed to the controller's app screen, so that
        // list is reordered too.
        if (title.equals("setup")) {
            ((NewsFeedController) navigator.getFeedController()).app.reorderBy(source);
        }
        for (int priorityLevel = 5; priorityLevel >= 0; priorityLevel--) {
            for (int index = lowerBound + 1; index < items.size(); index++) {
                NewsItem item = (NewsItem) items.elementAt(index);
                if (title.equals("setup")) {
                    if (item.feed.priority != priorityLevel) {
                        continue;
                    }
                }
                else {
                    if (item.feed.priority != priorityLevel) {
                        continue;
                    }
                    // Outside setup, priority 0 items are dropped from the list. Each one is
                    // marked unlisted, and the count and status are updated as in removeItem.
                    if (priorityLevel == 0) {
                        item.unlisted = true;
                        if (item.feed.type != 1) {
                            itemCount--;
                        }
                        ((NewsPage) navigator.getNewsPage()).setStatus(title, itemCount);
                        continue;
                    }
                }
                newItems.addElement(item);
            }
        }
        // The old vector is emptied before being replaced by the new one.
        items.removeAllElements();
        items = newItems;
        items.insertElementAt(currentItem, 0);
    }

    /**
     * Marks the item unlisted and removes it. If it was current, the new first item, or null,
     * becomes current. Then the count and the page status are updated.
     */
    private void removeItem(NewsItem item) {
        item.unlisted = true;
        items.removeElement(item);
        if (currentItem == item) {
            if (!items.isEmpty()) {
                setCurrentItem((NewsItem) items.firstElement());
            }
            else {
                setCurrentItem(null);
            }
        }
        if (item.feed.type != 1) {
            itemCount--;
        }
        ((NewsPage) navigator.getNewsPage()).setStatus(title, itemCount);
    }

    /**
     * Runs only once the fling has no animation running, so the list is trimmed to start at the
     * current item.
     */
    public void onFling() {
        super.onFling();
        if (animation == null) {
            // drop the items above the current one
            int currentIndex = items.indexOf(currentItem);
            for (int i = 0; i < currentIndex; i++) {
                removeItem((NewsItem) items.firstElement());
            }
            if (currentIndex > 0) {
                offset = 0;
            }
            if (items.isEmpty()) {
                currentItem = null;
                return;
            }
            currentItem = (NewsItem) items.firstElement();
        }
    }

    /**
     * Removes items one at a time so each removal updates the current item, the count and the
     * status.
     */
    public void clear() {
        while (!items.isEmpty()) {
            removeItem((NewsItem) items.firstElement());
        }
        navigator.repaintScreen(this);
    }

    public NewsFeedController getController() {
        return controller;
    }

    /**
     * Includes items of feed type 1, unlike itemCount.
     */
    public int count() {
        return items.size();
    }

    /**
     * With no current item, the new item goes first and becomes current. Otherwise it goes after
     * the current item and stops at the first item from the same feed or with a lower priority.
     * Example: current, 5, 3, 2 and a new priority-3 item from another feed give current, 5, 3,
     * new, 2.
     */
    void insertItem(NewsItem item) {
        int insertIndex = 0;
        if (currentItem != null) {
            insertIndex = items.indexOf(currentItem) + 1;
            while (insertIndex < items.size()) {
                NewsItem next = (NewsItem) items.elementAt(insertIndex);
                if (next.feed == item.feed) {
                    break;
                }
                if (next.feed.priority < item.feed.priority) {
                    break;
                }
                insertIndex++;
            }
        }
        items.insertElementAt(item, insertIndex);
        if (insertIndex == 0) {
            subIndex = 0;
            setCurrentItem(item);
        }
        // The first insert makes the first element current even if the item went elsewhere.
        if (firstLoad) {
            firstLoad = false;
            subIndex = 0;
            setCurrentItem((NewsItem) items.firstElement());
        }
        // itemCount leaves out items whose feed type is 1. Insert and remove keep it and the
        // page status in step.
        if (item.feed.type != 1) {
            itemCount++;
        }
        ((NewsPage) navigator.getNewsPage()).setStatus(title, itemCount);
    }

    /**
     * With nothing selected, or while toggled, it only expands the current item. On the setup
     * screen, an item with a source sets its feed to priority 5, closes this screen and shows the
     * app screen. Otherwise the item's source is opened as a URL.
     */
    private void openSelected() {
        if (currentItem == null || toggled) {
            toggled = false;
            if (currentItem != null) {
                currentItem.laidOut = false;
                navigator.repaintScreen(this);
            }
            return;
        }
        if (title.equals("setup")) {
            if (currentItem.source != null) {
                currentItem.feed.priority = 5;
                navigator.removeScreen(this);
                navigator.showScreen(((NewsFeedController) navigator.getFeedController()).app);
                navigator.showMessage("Loading news...");
            }
        }
        else {
            navigator.openUrl(currentItem.source);
        }
    }

    /**
     * Builds a single line of key=value pairs: uid, then the item's timestamp, feed title and
     * title. It returns an empty string when nothing is current.
     */
    public String describe() {
        if (currentItem == null) {
            return "";
        }
        String result = "uid=" + navigator.getSettings().getUid();
        result += " id=" + currentItem.timestamp;
        result += " feed=" + currentItem.feed.title;
        result += " title=" + currentItem.title;
        return result;
    }

    void resetScroll() {
        subIndex = 0;
    }

    /**
     * Shows the no-more-news message, then repaints and calls onShow.
     */
    private void showError() {
        navigator.showMessage(Strings.msgNoMoreNews);
        navigator.repaintScreen(this);
        navigator.onShow();
    }

    /**
     * Ignored while an animation runs. The old subIndex is saved, and the new item starts at its
     * first page.
     */
    private void selectWithScroll(NewsItem newItem) {
        if (animation != null) {
            return;
        }
        savedScroll = subIndex;
        subIndex = 0;
        setCurrentItem(newItem);
    }

    /**
     * Leaves toggled mode and lays the current item out again expanded.
     */
    public void setActive(boolean afterDrag) {
        toggled = false;
        if (currentItem != null) {
            currentItem.laidOut = false;
            navigator.repaintScreen(this);
        }
    }

    // runs the inherited sizeChanged on the given instance
    private void baseSizeChanged(int w, int h) {
        super.sizeChanged(w, h);
    }
}
