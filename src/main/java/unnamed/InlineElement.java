/*
 * For each inline start tag, render copies the formatting of the open element below it and finds
 * the nearest enclosing layout box. It then acts on the tag: it sets a link command, a font style
 * or colour, adds a line break or cell gap, or appends an image or form field box. Text read while
 * the element is open goes to that box through attach, and measure has nothing to do.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One element per inline tag (a, b, i, u, font, span, td, br, img, input, ...). It takes the
 * formatting of its parent and puts its text and boxes into the enclosing layout box.
 */
final class InlineElement extends StyledElement {

	public void render(LayoutContext cx, Flow flow, AttributeReader reader) {
		String tag = reader.getName().toLowerCase();
		setTag(tag);
		// render runs before this element is pushed, so the top of the stack is its parent.
		StyledElement parent = cx.getCurrentElement();
		if (parent != null) {
			copyFrom(parent);
			// A block parent is itself the box; an inline parent hands on its own box, so nested
			// inline tags all write into the nearest block.
			if (parent instanceof HtmlLayoutBox) {
				parentBox = (HtmlLayoutBox) parent;
			} else {
				parentBox = parent.parentBox;
			}
		}
		// Without an enclosing box nothing can be laid out, so the tag is ignored.
		if (parentBox == null) {
			return;
		}
		parseCommon(reader);
		String s;
		Integer c;
		if ("a".equals(tag) && (s = reader.getAttributeValue(null, "href")) != null) {
			s = LayoutContext.resolve(cx.base, s.trim());
			linkCommand = new MenuCommand(s, Command.ITEM, 0, s);
			linkListener = (WidgetCommandListener) cx;
			textColor = 0x0000FF;
		} else if ("b".equals(tag) || "strong".equals(tag)) {
			// Styles add to the inherited ones, so b inside i gives bold italic.
			font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize());
		} else if ("i".equals(tag) || "em".equals(tag)) {
			font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_ITALIC, font.getSize());
		} else if ("u".equals(tag)) {
			font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_UNDERLINED, font.getSize());
		} else if ("font".equals(tag) && (s = reader.getAttributeValue(null, "color")) != null
				&& (c = (Integer) StyleUtil.colorNames.get(s.toLowerCase())) != null) {
			textColor = c.intValue();
		} else if ("br".equals(tag)) {
			parentBox.addSpacing(font.getHeight(), true);
		} else if (("td".equals(tag) || "th".equals(tag)) && parentBox.currentX > 0) {
			// A cell after another on the same row keeps a gap from it
			parentBox.currentX += font.charWidth(' ') * 2;
		} else if ("img".equals(tag)) {
			String alt = reader.getAttributeValue(null, "alt");
			if (alt == null) {
				alt = "";
			}
			Image image = null;
			try {
				// The picture is fetched on the page's load thread; without it the alt text shows.
				InputStream in = Connector.openInputStream(LayoutContext.resolve(cx.base,
						reader.getAttributeValue(null, "src").trim()));
				image = Image.createImage(in);
				in.close();
			} catch (Exception e) {
			}
			// A failed fetch, or a missing src whose null throws inside the try, leaves a label
			// showing the alt text at its own width.
			ImageLabel label;
			if (image == null) {
				label = new ImageLabel(null, font.stringWidth(alt), font.getHeight(), font, alt);
			} else {
				label = new ImageLabel(image, image.getWidth(), image.getHeight(), font, alt);
			}
			applyTo(label);
			parentBox.appendBox(this, label);
		} else if ("input".equals(tag) || "textarea".equals(tag)) {
			String type = null;
			if ("input".equals(tag)) {
				type = reader.getAttributeValue(null, "type");
			}
			String value = reader.getAttributeValue(null, "value");
			try {
				if ("textarea".equals(tag)) {
					// A textarea's value is its content. Reading it may leave the parser on the
					// end tag, and then the load measures this element at once instead of keeping
					// it open.
					value = reader.nextText();
				}
			} catch (Exception e) {
			}
			if (type == null) {
				type = "text";
			} else {
				type = type.toLowerCase();
			}
			int kind = -1;
			if ("submit".equals(type)) {
				kind = 6;
			} else if ("hidden".equals(type)) {
				kind = 0;
			} else if ("text".equals(type)) {
				kind = 1;
			}
			HtmlForm form = flow.getForm();
			// Other input types, and fields outside a form, add nothing.
			if (kind < 0 || form == null) {
				return;
			}
			if (value == null && kind == 6) {
				value = "Submit";
			} else if (value == null) {
				value = "";
			}
			ContentWidget field = new ContentWidget(kind, reader.getAttributeValue(null, "name"), value, font);
			form.add(field);
			if (kind == 6) {
				linkCommand = new MenuCommand(field.value, Command.OK, 0, null, form);
				linkListener = (WidgetCommandListener) cx;
			}
			// Hidden fields are sent with the form but take no space on the page.
			if (kind != 0) {
				applyTo(field);
				parentBox.appendBox(this, field);
			}
		}
	}

	public void measure(Flow flow) {
	}

	public void attach(StyledElement parent, String text) {
		if (parentBox != null) {
			parentBox.attach(parent, text);
		}
	}
}
