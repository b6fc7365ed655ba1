/*
 * Each list box is built by render from its tag: it copies style from the current element, finds
 * the enclosing layout box and reserves a region in that box's contents. Containers and dd indent
 * by 10 pixels, and li reserves room for an ordinal label or a generated square bullet. measure
 * then shifts the parent down by the height used and advances its currentX by this box's width.
 * bulletFilled flips at each nesting level, so nested unordered lists alternate between filled and
 * hollow bullets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays out ul, ol and dl lists and their li, dt and dd items, placing each box's contents relative
 * to the enclosing box held in parentBox.
 */
public final class ListElement extends HtmlLayoutBox{
    /**
     * Pixel indent for nested lists, li and dd; it also sizes the bullet, a 4 by 4 square (10
     * minus 6).
     */
    private int indent = 10;
    /**
     * On a container, the count of items rendered so far; on an item, its 1-based number copied
     * from that count.
     */
    private int itemNumber = 0;
    
	public final void render(LayoutContext cx, Flow context, AttributeReader r) {
		String tag = r.getName().toLowerCase();
		this.setTag(tag);
		StyledElement parent = cx.getCurrentElement();
		if(parent != null) {
			this.copyFrom(parent);
			// A text element inside a list is not itself a layout box, so its own enclosing box is
			// used instead.
			if(parent instanceof HtmlLayoutBox)
				this.parentBox = (HtmlLayoutBox) parent;
			else
				this.parentBox = parent.parentBox;
		}
		parseCommon(r);
		if("ul".equals(tag) || "ol".equals(tag) || "dl".equals(tag)){
			if(this.parentBox != null) {
				int prevOffset = 0;
				if(this.parentBox instanceof ListElement) {
					// Only a list nested directly in another list is indented; a top-level list
					// starts at the parent's currentX.
					prevOffset = indent;
					// A top-level list keeps the default true, so its bullets are filled, the next
					// level hollow, and so on.
					this.bulletFilled = ! ((ListElement) this.parentBox).bulletFilled;
				}
				this.parentBox.contents.add(contents);
				this.parentBox.addSpacing(this.parentBox.font.getHeight(), false);
				contents.setX(this.parentBox.getCurrentX() + prevOffset);
				contents.setY(this.parentBox.getOffset() - this.parentBox.getLastOffset());
				// Computed against the parent's current pending space; measure later adds this
				// width to the parent's currentX.
				this.availableWidth = this.parentBox.getAvailableWidth() - this.parentBox.getCurrentX()	- prevOffset;
			}
		} else {
			// List items are only laid out inside an enclosing list
			if(this.parentBox == null || !(this.parentBox instanceof ListElement))
				return;
			((ListElement) this.parentBox).itemNumber++;
			this.itemNumber = ((ListElement) this.parentBox).itemNumber;
			this.parentBox.addSpacing(this.font.getHeight(), false);
			if("li".equals(tag)){
				this.bulletFilled = ((ListElement) this.parentBox).bulletFilled;
				int prevOffset = indent;
				Image bullet;
				if("ol".equals(this.parentBox.getTag())){
					String number = itemNumber + ".";
					// If the "n." label is w pixels wide, the item text starts at the parent's
					// currentX plus 10 minus w.
					prevOffset -= font.stringWidth(number);
					this.parentBox.attach(this, number);
				} else {
					// Built once per element and reused from bulletImage.
					if(this.bulletImage == null){
						this.bulletImage = Image.createImage(indent - 6, indent - 6);
						Graphics bulletgc = this.bulletImage.getGraphics();
						bulletgc.setColor(this.textColor);
						if(this.bulletFilled)
							bulletgc.fillRect(0, 0, indent - 6, indent - 6);
						else {
							// 0xff000000 is treated as no background; otherwise the hollow bullet
							// is first filled with the background colour instead of keeping the
							// mutable image's initial white.
							if(this.backgroundColor != 0xff000000) {
								bulletgc.setColor(this.backgroundColor);
								bulletgc.fillRect(0, 0, indent - 6, indent - 6);
								bulletgc.setColor(this.textColor);
							}
							// drawRect covers width+1 pixels, so 3 gives an outline exactly
							// filling the 4-pixel image.
							bulletgc.drawRect(0, 0, indent - 7, indent - 7);
						}
					}
					bullet = this.bulletImage;
					// With the 4-pixel bullet, prevOffset becomes 6, so the text starts 6 pixels
					// past the parent's currentX.
					prevOffset -= bullet.getWidth();
					ImageLabel image = new ImageLabel(bullet, indent, indent, font, "");
					image.setStyle(33);
					applyTo(image);
					this.parentBox.appendBox(this, image);
				}
				this.parentBox.contents.add(contents);
				contents.setX(this.parentBox.getCurrentX() + prevOffset);
				contents.setY(this.parentBox.getOffset() - this.parentBox.getLastOffset());
				availableWidth = this.parentBox.getAvailableWidth() - this.parentBox.getCurrentX() - prevOffset;
			} else if("dt".equals(tag)){
				this.parentBox.contents.add(contents);
				contents.setX(this.parentBox.getCurrentX());
				contents.setY(this.parentBox.getOffset() - this.parentBox.getLastOffset());
				availableWidth = this.parentBox.getAvailableWidth() - this.parentBox.getCurrentX();
			} else if("dd".equals(tag)){
				this.parentBox.addSpacing(this.parentBox.font.getHeight(), false);
				this.parentBox.contents.add(contents);
				contents.setX(this.parentBox.getCurrentX() + indent);
				contents.setY(this.parentBox.getOffset() - this.parentBox.getLastOffset());
				availableWidth = this.parentBox.getAvailableWidth() - this.parentBox.getCurrentX() - indent;
			}
		}
		// Reached by every container and every item inside a list; items outside a list returned
		// earlier and got no region.
		applyTo(contents);
	}
	
	private Image bulletImage = null;
	private boolean bulletFilled = true; 
	
	public final void attach(StyledElement parent, String text) {
		super.attach(parent, text);
	}
	
	/**
	 * Shifts the parent by the change since its last offset, then sizes contents to availableWidth
	 * wide and the current offset high.
	 */
	public final void measure(Flow context){
		// Example: with offset 40 and parent last offset 10, the parent shifts 30 and contents
		// becomes availableWidth by 40.
		int dy = getOffset();
		if(parentBox != null) {
			parentBox.shift(dy - parentBox.getLastOffset());
			parentBox.currentX += availableWidth;
		}
		contents.setSize(availableWidth, dy);
	}
}
