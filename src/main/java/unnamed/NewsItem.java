package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One entry of a feed screen or a menu, with its wrapped text lines. It also receives the download
 * of its picture.
 */
public final class NewsItem implements ResponseHandler {
	EventListener owner;
	String title, body, description, source;
	FeedItem feed;
	int timestamp;
	boolean laidOut;
	/** Set when the item leaves the feed list; queued picture loads are then dropped. */
	boolean unlisted;
	String[] titleLines = new String[0];
	String[] descriptionLines, bodyLinesForImage, bodyLines;
	/** Text rows taken by the picture block. */
	int imageLines;
	int maxPageLines = 1;
	int bodyHeight, contentTop, totalHeight;
	/** Top of the item, written by the screen that paints it. */
	int top;
	Image image;
	/** Picture width plus the gap before the text beside it. */
	int imageWidth, imageHeight;

	NewsItem(EventListener owner) {
		this.owner = owner;
	}

	/**
	 * Feed screens wrap title, description and body to the content width and page the body. Menus
	 * show the title on one line and the whole body; an item without a body is only its header.
	 * A collapsed feed item is only its header too.
	 */
	void layout(boolean selected) {
		boolean feedStyle = owner instanceof FeedScreen;
		int width = Theme.screenWidth - 2 * Theme.quarterCharWidth;
		if (feedStyle) {
			width = Theme.contentWidth;
			titleLines = wrap(title, new int[1], Theme.boldFont, width, Integer.MAX_VALUE);
			descriptionLines = null;
			contentTop = Theme.lineHeight + titleLines.length * Theme.boldFontHeight + Theme.quarterCharWidth;
			if (description != null) {
				descriptionLines = wrap(description, new int[1], Theme.smallPlainFont, width, Integer.MAX_VALUE);
				contentTop += descriptionLines.length * Theme.smallPlainFontHeight;
			}
		} else {
			titleLines = new String[0];
			if (title != null) {
				titleLines = new String[] { title };
			}
			contentTop = Theme.plainFontHeight + titleLines.length * Theme.mediumBoldFontHeight + Theme.quarterCharWidth;
		}
		int[] at = new int[1];
		imageLines = 0;
		bodyLinesForImage = null;
		if (image != null || (imageWidth > 0 && imageHeight > 0)) {
			imageLines = (imageHeight + Theme.plainFontHeight - 1) / Theme.plainFontHeight;
			bodyLinesForImage = wrap(body, at, Theme.plainFont, width - imageWidth, imageLines);
		}
		bodyLines = wrap(body, at, Theme.plainFont, width, Integer.MAX_VALUE);
		if (bodyLines.length == 0)
			bodyLines = null;
		int rows = imageLines;
		if (bodyLines != null) {
			rows += bodyLines.length;
		}
		maxPageLines = Math.max(1, (Theme.contentHeight - contentTop - Theme.quarterCharWidth - Theme.spacing) / Theme.plainFontHeight);
		if (feedStyle) {
			bodyHeight = Math.min(rows, maxPageLines) * Theme.plainFontHeight;
			totalHeight = contentTop;
			if (selected) {
				totalHeight += bodyHeight + Theme.quarterCharWidth + Theme.spacing;
			}
		} else {
			bodyHeight = rows * Theme.plainFontHeight;
			totalHeight = contentTop + bodyHeight;
		}
		laidOut = true;
	}

	/**
	 * Wraps at most max lines of text from at[0], each at most width pixels wide, and leaves at[0]
	 * after the last line taken. A line ends at '\n', else at the last space that fits, else where
	 * the width runs out. A null text gives no lines.
	 */
	private static String[] wrap(String text, int[] at, Font font, int width, int max) {
		Vector lines = new Vector();
		int len = 0;
		if (text != null) {
			len = text.length();
		}
		int pos = at[0];
		while (pos < len && lines.size() < max) {
			int end = pos, gap = -1, w = 0;
			while (end < len && text.charAt(end) != '\n' && (w += font.charWidth(text.charAt(end))) <= width) {
				if (text.charAt(end) == ' ')
					gap = end;
				end++;
			}
			if (end < len && text.charAt(end) != '\n' && text.charAt(end) != ' ') {
				if (gap > pos)
					end = gap;
				else if (end == pos)
					end++;
			}
			lines.addElement(text.substring(pos, end));
			pos = end;
			if (end < len && (text.charAt(end) == ' ' || text.charAt(end) == '\n')) {
				pos = end + 1;
			}
		}
		at[0] = pos;
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Sets the downloaded picture, shrunk to the reserved size, and tells the owner. */
	public void handleData(FetchRequest request, byte[] data) {
		if (data != null && !unlisted) {
			Image picture = Image.createImage(data, 0, data.length);
			int w = imageWidth - Theme.quarterCharWidth;
			if (picture.getWidth() > w || picture.getHeight() > imageHeight) {
				picture = ScreenView.scaleImage(picture, w, imageHeight);
			}
			image = picture;
			owner.onDataChanged(this);
		}
	}

	public int getPriority() {
		if (feed == null) {
			return 0;
		}
		return feed.priority;
	}

	public boolean isComplete() {
		return unlisted;
	}

	public String getStatusText() {
		return null;
	}
}
