package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One box per block tag. New items sit at x = pendingSpace with their bottom at getOffset().
 * getLastOffset() is the height of the current line.
 */
public class HtmlLayoutBox extends StyledElement {

	/** document container */
	protected Container contents;

	/** width available for the content of this box */
	protected int leftMargin;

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
	 * @param pp
	 *            previous layout box, parent to this new block
	 * @param white
	 *            says whether new block is preceded with whitespace
	 */
	private void startBlock(StyledElement pp, boolean white) {

		// if current box isn't root, copies formating from parent
		if (pp != null) {
			copyFrom(pp);

			// superordinate layout box is also parent
			if (pp instanceof HtmlLayoutBox)
				background = (HtmlLayoutBox) pp;
			// parent has him as superordinate
			else
				background = pp.background;
		}

		// Parent spacing is added before its pending space and offset are read. The block
		// therefore starts at the top of the parent's updated current line, and its width is
		// whatever remains to the right. A parent leftMargin of 240 with pendingSpace 40 gives
		// 200.
		if (background != null) {

			// attaches the container to the parent box
			background.contents.add(contents);
			background.addSpacing(background.font.getHeight(), false);

			contents.setX(background.getPendingSpace());
			contents.setY(background.getOffset() - background.getLastOffset());

			// width left for the new block
			leftMargin = background.leftMargin - background.getPendingSpace();
		}
	}

	/**
	 * 
	 * 
	 * @param document
	 *            layout context of the document
	 * @param holder
	 *            receives forms, meta tags, title and root container
	 * @param tagname
	 *            parser positioned at the current tag
	 */
	public void render(LayoutContext document, Flow holder,
			AttributeReader tagname) {

		// HTML tag
		String tags = tagname.getName().toLowerCase();
		setStyle(tags);

		// The current element must be read after setStyle and before startBlock, since startBlock
		// copies its formatting.
		StyledElement parent = document.getCurrentElement();

		if ("p".equals(tags)) { // NOTE: line break before
			startBlock(parent, true);
			parseCommon(tagname);
			if (background != null)
				background.addSpacing(background.font.getHeight(), true);
		} else if ("div".equals(tags)) { // NOTE: line break before
			startBlock(parent, true);
			parseCommon(tagname);
			parseAlignment(tagname);
		} else if ("form".equals(tags)) { // NOTE: line break before
			startBlock(parent, true);
			parseCommon(tagname);
			addSpacing(font.getHeight(), false);

			String action0 = tagname.getAttributeValue(null, "action");
			String method0 = tagname.getAttributeValue(null, "method");

			String enc = tagname.getAttributeValue(null, "enctype");

			// Only a missing method or "get" in any case gives GET; every other value becomes
			// POST.
			if (method0 == null
					|| method0.toLowerCase().toLowerCase().equals("get"))
				method0 = "GET";
			else
				method0 = "POST";

			HtmlForm form = new HtmlForm(document, action0, method0, enc);

			if (document.script != null)
				form.setScript(document.script);

			// registers the form as the current one
			holder.setForm(form);
		} else if ("table".equals(tags)) {
			startBlock(parent, true);
			parseCommon(tagname);
			parseAlignment(tagname);

			addSpacing(font.getHeight(), false);
		} else if ("tr".equals(tags)) {
			startBlock(parent, true);
			parseCommon(tagname);
			parseAlignment(tagname);

			addSpacing(font.getHeight(), true);
		} else if ("h1".equals(tags)) {
			startHeading(parent, tagname, Font.getFont(font.getFace(),
					Font.STYLE_BOLD, Font.SIZE_LARGE));
		} else if ("h2".equals(tags)) {
			startHeading(parent, tagname, Font.getFont(font.getFace(),
					Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));
		} else if ("h3".equals(tags)) {
			startHeading(parent, tagname, Font.getFont(font.getFace(),
					Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		} else if ("h4".equals(tags)) {
			startHeading(parent, tagname, Font.getFont(font.getFace(),
					Font.STYLE_BOLD, Font.SIZE_SMALL));
		} else if ("h5".equals(tags) || "h6".equals(tags)) {
			startHeading(parent, tagname, Font.getFont(font.getFace(),
					Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		} else if ("hr".equals(tags)) { // NOTE: line break before
			startBlock(parent, true);
			parseCommon(tagname);
			if (background != null)
				background.addSpacing(background.font.getHeight(), false);

			addSpacing(font.getHeight() / 2, true);
		} else if ("html".equals(tags) || "body".equals(tags)) {
			parseCommon(tagname);
			parseColors(tagname);
			// The root takes the viewport width; every nested block width is derived from it.
			leftMargin = BrowserView.getViewport().getWidth();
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
			holder.addMeta(tagname);
			return;
		} else if ("title".equals(tags)) {

			try {
				int evt = tagname.next();
				// 4 marks text content
				if (evt == 4) {

					// The title is set only when the next event is text. Parser exceptions are
					// ignored and leave the title unset.
					holder.setTitle(tagname.getText().trim());
					evt = tagname.next();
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

		String tagType = getStyle();
		if ("p".equals(tagType)) {
			int yPos = getOffset();

			// shift layout box behind
			if (background != null) {

				background.shift(yPos - background.getLastOffset());
				background.addSpacing(background.font.getHeight(), true);
			}
			contents.setSize(leftMargin, yPos);
		} else if ("h1".equals(tagType) || "h2".equals(tagType)
				|| "h3".equals(tagType) || "h4".equals(tagType)
				|| "h5".equals(tagType) || "h6".equals(tagType)) {

			addSpacing(font.getHeight(), true);

			if (background != null) {
				background.shift(getOffset() - background.getLastOffset());
				background.pendingSpace += leftMargin;
			}
			contents.setSize(leftMargin, getOffset());
		} else if ("div".equals(tagType)) {
			int ypos = getOffset();

			if (background != null) {
				int lll = getLastOffset();
				// A div whose last line is empty drops that line's height so no blank line is
				// reserved.
				if (pendingSpace == 0 && lll > 0)
					ypos -= lll;
				background.shift(ypos - background.getLastOffset());
				background.pendingSpace += leftMargin;
			}
			contents.setSize(leftMargin, ypos);
		} else if ("table".equals(tagType) || "tr".equals(tagType)) {

			if (background != null) {
				int ypos = getOffset();
				background.shift(ypos - background.getLastOffset());
				background.pendingSpace += leftMargin;
			}

			contents.setSize(leftMargin, getOffset());
		} else if ("form".equals(tagType)) {
			int ypos = getOffset();

			if (background != null) {
				background.shift(ypos - background.getLastOffset());
				background.pendingSpace += leftMargin;
			}

			contents.setSize(leftMargin, ypos);

			// clears the current form
			holder.setForm((HtmlForm) null);
		} else if ("hr".equals(tagType)) {
			// An hr narrower than 4 pixels adds nothing and leaves the parent and the container
			// size untouched.
			if (leftMargin > 3) {
				Image im = Image.createImage(leftMargin, 2);
				Graphics g = im.getGraphics();
				g.setColor(textColor);
				g.drawLine(0, 0, leftMargin - 2, 0);
				ImageLabel label = new ImageLabel(im, leftMargin, 2, font, "");

				applyTo(label);
				appendBox(this, label);
				addSpacing(2, true);

				int ypos = getOffset();

				if (background != null) {
					background.shift(ypos - background.getLastOffset());
					background.pendingSpace += leftMargin;
				}
				contents.setSize(leftMargin, ypos);

			}
		} else if ("body".equals(tagType) || "html".equals(tagType)) {
			contents.setSize(leftMargin, getOffset());
		}
	}

	private void startHeading(StyledElement parent, AttributeReader tagname,
			Font large) {
		startBlock(parent, true);
		parseCommon(tagname);
		parseAlignment(tagname);

		// The heading font is set after parseCommon, so it overrides any font that came from
		// attributes.
		this.font = large;

		addSpacing(large.getHeight(), false);
		addSpacing(large.getHeight(), true);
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
		if (pendingSpace == 0 || !(getStyle().equals("p") || getStyle().equals("tr")))
			text = PropertiesParser.normalize(text);

		if (text.length() == 0)
			return;

		int lineWidth = leftMargin;
		int real所最大的 = BrowserView.getViewport().getWidth();
		// maximum line width should not be longer than virtual screen
		lineWidth = (lineWidth > real所最大的) ? real所最大的 : lineWidth;

		TextBlock line;

		line = new TextBlock(text, lineWidth, pendingSpace);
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

		int scrw = line.getLastLineWidth();
		int rows = line.getContentHeight();

		contents.add(line);

		// A single line continues the current line. For several lines, offset moves down by all
		// but the last line; rows 36 with a last line of 12 adds 24. The last line then becomes
		// the current line and sets pendingSpace.
		if (split == 1)
			pendingSpace += scrw;
		else {
			setOffset(getOffset() + (rows - line.getLastLineHeight()));
			setLastOffset(line.getLastLineHeight());
			pendingSpace = scrw;
		}

		line.setLabel(parent.id);

	}

	/** appends box of text or link or image, which is suitable to parent */
	public final void appendBox(StyledElement parent, Widget box) {

		box.invalidate();
		int[] sub = box.getFocusPoint();
		int boxWidth = sub[0];
		int boxHeight = sub[1];

		// Wraps to a new line only if the line already holds something; a too-wide box on an empty
		// line stays.
		if (pendingSpace > 0 && pendingSpace + boxWidth > leftMargin) {
			addSpacing(parent.font.getHeight(), false);

		}

		// broader then left margin
		if (boxWidth > leftMargin) {
			int ttt = boxWidth - leftMargin;
			HtmlLayoutBox node = this;
			HtmlLayoutBox upper = this;

			while (upper != null && ttt > 0) {
				if ((ttt -= upper.pendingSpace) > 0) {
					upper.leftMargin += ttt;

					upper = upper.background;
				}
			}
		}

		growLine(boxHeight);

		box.setX(pendingSpace);
		box.setY(getOffset() - boxHeight);
		contents.add(box);

		pendingSpace += boxWidth;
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

					int rows = line.getTopPadding() + addition;

					line.setTopPadding(rows);

					int[] desc;
					if ((desc = line.getFocusPoint()) == null)
						desc = line.getPreferredSize();

					line.setSize(desc[0], desc[1] + addition);
					line.invalidate();
				} else
					widget.setY(widget.getY() + addition);
			}

			setOffset(yPos + addition);
			setLastOffset(boxHeight);

		}
	}

	/**
	 * retrievs indent of the left page margin
	 * 
	 * @return the left indentation value
	 */
	public final int getLeftMargin() {
		return leftMargin;
	}

}
