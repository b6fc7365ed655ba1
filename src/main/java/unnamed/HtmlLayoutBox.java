package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.xmlpull.v1.XmlPullParser;

/**
 * One box per block tag. New items sit at x = currentX with their bottom at getOffset().
 * getLastOffset() is the height of the current line.
 */
public class HtmlLayoutBox extends StyledElement {

	/** document container */
	protected Container contents;

	/** width available for the content of this box */
	protected int availableWidth;

	/**
	 * Creates a new <code>HtmlLayoutBox</code> object
	 */
	public HtmlLayoutBox() {

		contents = new Container();
		font = BrowserView.getTheme().getFont("font");
	}

	/**
	 * it means the beginning of one block (paragraph, header, preformatted),
	 * cuts of connection between layout box of this block and its parent
	 * 
	 * @param parentElement
	 *            previous layout box, parent to this new block
	 * @param white
	 *            says whether new block is preceded with whitespace
	 */
	private void startBlock(StyledElement parentElement, boolean white) {

		// if current box isn't root, copies formating from parent
		if (parentElement != null) {
			copyFrom(parentElement);

			// superordinate layout box is also parent
			if (parentElement instanceof HtmlLayoutBox)
				parentBox = (HtmlLayoutBox) parentElement;
			// parent has him as superordinate
			else
				parentBox = parentElement.parentBox;
		}

		// Parent spacing is added before its pending space and offset are read. The block
		// therefore starts at the top of the parent's updated current line, and its width is
		// whatever remains to the right. A parent availableWidth of 240 with currentX 40 gives
		// 200.
		if (parentBox != null) {

			// attaches the container to the parent box
			parentBox.contents.add(contents);
			parentBox.addSpacing(parentBox.font.getHeight(), false);

			contents.setX(parentBox.getCurrentX());
			contents.setY(parentBox.getOffset() - parentBox.getLastOffset());

			// width left for the new block
			availableWidth = parentBox.availableWidth - parentBox.getCurrentX();
		}
	}

	/**
	 * 
	 * 
	 * @param document
	 *            layout context of the document
	 * @param holder
	 *            receives forms, meta tags, title and root container
	 * @param tagReader
	 *            parser positioned at the current tag
	 */
	public void render(LayoutContext document, Flow holder,
			AttributeReader tagReader) {

		// HTML tag
		String tags = tagReader.getName().toLowerCase();
		setTag(tags);

		// The current element must be read after setTag and before startBlock, since startBlock
		// copies its formatting.
		StyledElement parent = document.getCurrentElement();

		if ("p".equals(tags)) { // NOTE: line break before
			startBlock(parent, true);
			parseCommon(tagReader);
			if (parentBox != null)
				parentBox.addSpacing(parentBox.font.getHeight(), true);
		} else if ("div".equals(tags)) { // NOTE: line break before
			startBlock(parent, true);
			parseCommon(tagReader);
			parseAlignment(tagReader);
		} else if ("form".equals(tags)) { // NOTE: line break before
			startBlock(parent, true);
			parseCommon(tagReader);
			addSpacing(font.getHeight(), false);

			String formAction = tagReader.getAttributeValue(null, "action");
			String formMethod = tagReader.getAttributeValue(null, "method");

			String enc = tagReader.getAttributeValue(null, "enctype");

			// Only a missing method or "get" in any case gives GET; every other value becomes
			// POST.
			if (formMethod == null
					|| formMethod.toLowerCase().toLowerCase().equals("get"))
				formMethod = "GET";
			else
				formMethod = "POST";

			HtmlForm form = new HtmlForm(document, formAction, formMethod, enc);

			if (document.script != null)
				form.setScript(document.script);

			// registers the form as the current one
			holder.setForm(form);
		} else if ("table".equals(tags)) {
			startBlock(parent, true);
			parseCommon(tagReader);
			parseAlignment(tagReader);

			addSpacing(font.getHeight(), false);
		} else if ("tr".equals(tags)) {
			startBlock(parent, true);
			parseCommon(tagReader);
			parseAlignment(tagReader);

			addSpacing(font.getHeight(), true);
		} else if ("h1".equals(tags)) {
			startHeading(parent, tagReader, Font.getFont(font.getFace(),
					Font.STYLE_BOLD, Font.SIZE_LARGE));
		} else if ("h2".equals(tags)) {
			startHeading(parent, tagReader, Font.getFont(font.getFace(),
					Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));
		} else if ("h3".equals(tags)) {
			startHeading(parent, tagReader, Font.getFont(font.getFace(),
					Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		} else if ("h4".equals(tags)) {
			startHeading(parent, tagReader, Font.getFont(font.getFace(),
					Font.STYLE_BOLD, Font.SIZE_SMALL));
		} else if ("h5".equals(tags) || "h6".equals(tags)) {
			startHeading(parent, tagReader, Font.getFont(font.getFace(),
					Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		} else if ("hr".equals(tags)) { // NOTE: line break before
			startBlock(parent, true);
			parseCommon(tagReader);
			if (parentBox != null)
				parentBox.addSpacing(parentBox.font.getHeight(), false);

			addSpacing(font.getHeight() / 2, true);
		} else if ("html".equals(tags) || "body".equals(tags)) {
			parseCommon(tagReader);
			parseColors(tagReader);
			// The root takes the viewport width; every nested block width is derived from it.
			availableWidth = BrowserView.getViewport().getWidth();
			addSpacing(font.getHeight(), false);
			applyTo(contents);
			contents.setLabel(id);
			holder.setRoot(contents);
			return;
		} else if ("script".equals(tags) || "style".equals(tags)) {
			String endScript = "<" + tags + ">";
			String endTag = "</" + tags + ">";
			return;
		} else if ("meta".equals(tags)) {
			// meta, title, script and style return before applyTo and setLabel, so they never
			// label the container.
			holder.addMeta(tagReader);
			return;
		} else if ("title".equals(tags)) {

			try {
				int evt = tagReader.next();
				if (evt == XmlPullParser.TEXT) {

					// The title is set only when the next event is text. Parser exceptions are
					// ignored and leave the title unset.
					holder.setTitle(tagReader.getText().trim());
					evt = tagReader.next();
				}
			} catch (Exception e) {
			}
			return;
		}

		applyTo(contents);
		contents.setLabel(id);
	}

	/** measures layout box resting here, also set up layout box behind */
	public void measure(Flow holder) {

		String tagType = getTag();
		if ("p".equals(tagType)) {
			int yPos = getOffset();

			// shift layout box behind
			if (parentBox != null) {

				parentBox.shift(yPos - parentBox.getLastOffset());
				parentBox.addSpacing(parentBox.font.getHeight(), true);
			}
			contents.setSize(availableWidth, yPos);
		} else if ("h1".equals(tagType) || "h2".equals(tagType)
				|| "h3".equals(tagType) || "h4".equals(tagType)
				|| "h5".equals(tagType) || "h6".equals(tagType)) {

			addSpacing(font.getHeight(), true);

			if (parentBox != null) {
				parentBox.shift(getOffset() - parentBox.getLastOffset());
				parentBox.currentX += availableWidth;
			}
			contents.setSize(availableWidth, getOffset());
		} else if ("div".equals(tagType)) {
			int ypos = getOffset();

			if (parentBox != null) {
				int lastLineHeight = getLastOffset();
				// A div whose last line is empty drops that line's height so no blank line is
				// reserved.
				if (currentX == 0 && lastLineHeight > 0)
					ypos -= lastLineHeight;
				parentBox.shift(ypos - parentBox.getLastOffset());
				parentBox.currentX += availableWidth;
			}
			contents.setSize(availableWidth, ypos);
		} else if ("table".equals(tagType) || "tr".equals(tagType)) {

			if (parentBox != null) {
				parentBox.shift(getOffset() - parentBox.getLastOffset());
				parentBox.currentX += availableWidth;
			}

			contents.setSize(availableWidth, getOffset());
		} else if ("form".equals(tagType)) {
			int ypos = getOffset();

			if (parentBox != null) {
				parentBox.shift(ypos - parentBox.getLastOffset());
				parentBox.currentX += availableWidth;
			}

			contents.setSize(availableWidth, ypos);

			// clears the current form
			holder.setForm(null);
		} else if ("hr".equals(tagType)) {
			// An hr narrower than 4 pixels adds nothing and leaves the parent and the container
			// size untouched.
			if (availableWidth > 3) {
				Image im = Image.createImage(availableWidth, 2);
				Graphics g = im.getGraphics();
				g.setColor(textColor);
				g.drawLine(0, 0, availableWidth - 2, 0);
				ImageLabel label = new ImageLabel(im, availableWidth, 2, font, "");

				applyTo(label);
				appendBox(this, label);
				addSpacing(2, true);

				int ypos = getOffset();

				if (parentBox != null) {
					parentBox.shift(ypos - parentBox.getLastOffset());
					parentBox.currentX += availableWidth;
				}
				contents.setSize(availableWidth, ypos);

			}
		} else if ("body".equals(tagType) || "html".equals(tagType)) {
			contents.setSize(availableWidth, getOffset());
		}
	}

	private void startHeading(StyledElement parent, AttributeReader tagReader,
			Font headingFont) {
		startBlock(parent, true);
		parseCommon(tagReader);
		parseAlignment(tagReader);

		// The heading font is set after parseCommon, so it overrides any font that came from
		// attributes.
		this.font = headingFont;

		addSpacing(headingFont.getHeight(), false);
		addSpacing(headingFont.getHeight(), true);
	}

	/**
	 * parses plain text introducing it to proper box
	 * 
	 * @param parent
	 *            layout box to which this text is appended
	 * @param text
	 *            representing sequence of signs to be parsed
	 */
	public void attach(StyledElement parent, String text) {

		// Normalisation is skipped only when the current line already has content and the box is a
		// p or tr.
		if (currentX == 0 || !(getTag().equals("p") || getTag().equals("tr")))
			text = PropertiesParser.normalize(text);

		if (text.length() == 0)
			return;

		int lineWidth = availableWidth;
		int viewportWidth = BrowserView.getViewport().getWidth();
		// maximum line width should not be longer than virtual screen
		lineWidth = (lineWidth > viewportWidth) ? viewportWidth : lineWidth;

		TextBlock line;

		line = new TextBlock(text, lineWidth, currentX);
		parent.applyTo(line);

		line.invalidate();
		// number of lines text consist of
		int split;
		if ((split = line.getLines().size()) == 0)
			return;

		int stringHeight = parent.font.getHeight();
		growLine(stringHeight);
		line.setX(0);
		line.setY(getOffset() - stringHeight);

		int lastLineWidth = line.getLastLineWidth();
		int textHeight = line.getContentHeight();

		contents.add(line);

		// A single line continues the current line. For several lines, offset moves down by all
		// but the last line; textHeight 36 with a last line of 12 adds 24. The last line then becomes
		// the current line and sets currentX.
		if (split == 1)
			currentX += lastLineWidth;
		else {
			setOffset(getOffset() + (textHeight - line.getLastLineHeight()));
			setLastOffset(line.getLastLineHeight());
			currentX = lastLineWidth;
		}

		line.setLabel(parent.id);

	}

	/** appends box of text or link or image, which is suitable to parent */
	public final void appendBox(StyledElement parent, Widget box) {

		box.invalidate();
		int[] boxSize = box.getFixedSize();
		int boxWidth = boxSize[0];
		int boxHeight = boxSize[1];

		// Wraps to a new line only if the line already holds something; a too-wide box on an empty
		// line stays.
		if (currentX > 0 && currentX + boxWidth > availableWidth) {
			addSpacing(parent.font.getHeight(), false);

		}

		// broader then left margin
		if (boxWidth > availableWidth) {
			int excess = boxWidth - availableWidth;
			HtmlLayoutBox upper = this;

			while (upper != null && excess > 0) {
				if ((excess -= upper.currentX) > 0) {
					upper.availableWidth += excess;

					upper = upper.parentBox;
				}
			}
		}

		growLine(boxHeight);

		box.setX(currentX);
		box.setY(getOffset() - boxHeight);
		contents.add(box);

		currentX += boxWidth;
		box.setLabel(parent.id);

	}

	/**
	 * grows line resting at contents and labels, if new object is of greater
	 * hight then last line part
	 * 
	 * @param boxHeight
	 *            hight of newly appended box
	 */
	private void growLine(int boxHeight) {
		// When a taller item joins the line, earlier items on the line move down so that all
		// bottoms stay aligned. With a line of 12 and a box of 20, everything shifts 8 and
		// lastOffset becomes 20. The walk stops at the first child whose bottom is not the line
		// bottom. Text blocks grow through top padding instead of moving.
		int yPos = getOffset();
		int lastOffset = getLastOffset();

		if (boxHeight > lastOffset) {
			int addition = boxHeight - lastOffset;

			// moves down all items in last line
			for (int i = contents.getChildCount() - 1; i >= 0; i--) {
				Widget widget = contents.getChild(i);

				if (widget.getY() + widget.getContentHeight() != yPos)
					break;

				if (widget instanceof TextBlock) {
					TextBlock line = (TextBlock) widget;

					line.setTopPadding(line.getTopPadding() + addition);

					int[] lineSize;
					if ((lineSize = line.getFixedSize()) == null)
						lineSize = line.getPreferredSize();

					line.setSize(lineSize[0], lineSize[1] + addition);
					line.invalidate();
				} else
					widget.setY(widget.getY() + addition);
			}

			setOffset(yPos + addition);
			setLastOffset(boxHeight);

		}
	}

	/**
	 * retrievs the width available for the content of this box
	 * 
	 * @return the content width
	 */
	public final int getAvailableWidth() {
		return availableWidth;
	}

}
