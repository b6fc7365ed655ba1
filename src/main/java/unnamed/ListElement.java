package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays out ul, ol and dl lists and their li, dt and dd items, placing each box's contents relative
 * to the enclosing box held in background.
 */
public final class ListElement extends HtmlLayoutBox{
    private int indent = 10;
    private int itemNumber = 0;
    
	public final void render(LayoutContext cx, Flow context, AttributeReader r) {
		String tag = r.getName().toLowerCase();
		this.setStyle(tag);
		StyledElement sb = cx.getCurrentElement();
		if(sb != null) {
			this.copyFrom(sb);
			// A layout box becomes the parent directly; any other element passes on its own
			// parent.
			if(sb instanceof HtmlLayoutBox)
				this.background = (HtmlLayoutBox) sb;
			else
				this.background = sb.background;
		}
		parseCommon(r);
		if("ul".equals(tag) || "ol".equals(tag) || "dl".equals(tag)){
			if(this.background != null) {
				int prevOffset = 0;
				if(this.background instanceof ListElement) {
					// A list nested in another list is indented a further indent (10) past its
					// parent.
					prevOffset = indent;
					// Nested lists alternate filled and hollow bullets; a top-level list keeps the
					// default filled.
					this.bulletFilled = ! ((ListElement) this.background).bulletFilled;
				}
				this.background.contents.add(contents);
				this.background.addSpacing(this.background.font.getHeight(), false);
				contents.setX(this.background.getPendingSpace() + prevOffset);
				contents.setY(this.background.getOffset() - this.background.getLastOffset());
				// Computed against the parent's current pending space; measure later adds this
				// width to the parent's pendingSpace.
				this.leftMargin = this.background.getLeftMargin() - this.background.getPendingSpace()	- prevOffset;
			}
		} else {
			// List items are only laid out inside an enclosing list
			if(this.background == null || !(this.background instanceof ListElement))
				return;
			((ListElement) this.background).itemNumber++;
			this.itemNumber = ((ListElement) this.background).itemNumber;
			// Every item adds a line of its own font height above it; a dd adds a second line in
			// the parent's font.
			this.background.addSpacing(this.font.getHeight(), false);
			if("li".equals(tag)){
				this.bulletFilled = ((ListElement) this.background).bulletFilled;
				int prevOffset = indent;
				Image bullet;
				if("ol".equals(this.background.getStyle())){
					String number = itemNumber + ".";
					// The label width is taken out of the indent, e.g. 10 minus the width of "3.";
					// a wide number can make this negative.
					prevOffset -= font.stringWidth(number);
					this.background.attach(this, number);
				} else {
					// The bullet is drawn once per element and cached, as an (indent - 6) square,
					// 4 by 4 pixels.
					if(this.bulletImage == null){
						this.bulletImage = Image.createImage(indent - 6, indent - 6);
						Graphics bulletgc = this.bulletImage.getGraphics();
						bulletgc.setColor(this.textColor);
						if(this.bulletFilled)
							bulletgc.fillRect(0, 0, indent - 6, indent - 6);
						else {
							if(this.backgroundColor != 0xff000000) {
								bulletgc.setColor(this.backgroundColor);
								bulletgc.fillRect(0, 0, indent - 6, indent - 6);
								bulletgc.setColor(this.textColor);
							}
							bulletgc.drawRect(0, 0, indent - 7, indent - 7);
						}
					}
					bullet = this.bulletImage;
					// With the 4 pixel bullet this leaves 10 - 4 = 6.
					prevOffset -= bullet.getWidth();
					// The label box is indent by indent (10 by 10), larger than the bullet image.
					ImageLabel image = new ImageLabel(bullet, indent, indent, font, "");
					image.setStyle(33);
					applyTo(image);
					this.background.appendBox(this, image);
				}
				this.background.contents.add(contents);
				contents.setX(this.background.getPendingSpace() + prevOffset);
				contents.setY(this.background.getOffset() - this.background.getLastOffset());
				leftMargin = this.background.getLeftMargin() - this.background.getPendingSpace() - prevOffset;
			} else if("dt".equals(tag)){
				this.background.contents.add(contents);
				// Terms sit flush with the parent; definitions are indented by indent.
				contents.setX(this.background.getPendingSpace());
				contents.setY(this.background.getOffset() - this.background.getLastOffset());
				leftMargin = this.background.getLeftMargin() - this.background.getPendingSpace();
			} else if("dd".equals(tag)){
				this.background.addSpacing(this.background.font.getHeight(), false);
				this.background.contents.add(contents);
				contents.setX(this.background.getPendingSpace() + indent);
				contents.setY(this.background.getOffset() - this.background.getLastOffset());
				leftMargin = this.background.getLeftMargin() - this.background.getPendingSpace() - indent;
			}
		}
		applyTo(contents);
	}
	
	private Image bulletImage = null;
	private boolean bulletFilled = true; 
	
	public final void attach(StyledElement sb, String word) {
		super.attach(sb, word);
	}
	
	/**
	 * Shifts the parent by the change since its last offset, then sizes contents to leftMargin
	 * wide and the current offset high.
	 */
	public final void measure(Flow context){
		int dy = getOffset();
		if(background != null) {
			background.shift(dy - background.getLastOffset());
			background.pendingSpace += leftMargin;
		}
		contents.setSize(leftMargin, dy);
	}
}
