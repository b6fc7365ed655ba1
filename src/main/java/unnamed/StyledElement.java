package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 
 * Base class for border, background and font properties for widgets and layout boxes.
 */
public abstract class StyledElement {
	
	/**
     * The additional font style.
     */
    protected Font font;
    
    /** Text color. */
    protected int textColor = 0;

    /** Background color */
    protected int backgroundColor = 0xFF000000;

    protected int align;
    
	/** Link command and its listener, copied to boxes.
     */
    protected MenuCommand linkCommand;
    protected WidgetCommandListener linkListener;
	
	protected String id;
	
	private String lang;
	
	/**
	 * x of the next element on the current line.
	 */
	protected int currentX;

	/**
	 * Cumulative offset. 
	 */
	private int offset;
	private int lastOffset = 0;

	protected HtmlLayoutBox parentBox;
	
    private String tagName = "";

	private int bordered = 0;

	public String getTag() {
		return this.tagName;
	}

	public final void setTag(String s) {
		tagName = s;
	}
	
	/**
	 * Only the id, style and lang attributes are kept; an empty style attribute is ignored.
	 */
	protected final void parseCommon(AttributeReader reader) {
		String s;
		if ((s = reader.getAttributeValue(null, "id")) != null) {
			id = s;
		}
		reader.getAttributeValue(null, "class");
		reader.getAttributeValue(null, "title");
		if ((s = reader.getAttributeValue(null, "style")) != null && s.length() > 0) {
			StyleUtil.applyStyle(this, s);
		}
		if ((s = reader.getAttributeValue(null, "lang")) != null) {
			lang = s;
		}
	}
	
	/**
	 * Does nothing when force is false and currentX is 0; otherwise starts a new line at x 0.
	 * E.g. offset 10, height 4 gives offset 14 and lastOffset 4.
	 */
	public final void addSpacing(int height, boolean force) {
		if (!force && this.currentX == 0) {
			return;
		}
		// the new line starts at x 0
		this.currentX = 0;
		offset += height;
		lastOffset = height;
	}
	
	public final void shift(int delta) {
		offset += delta;
	}
	
	/**
	 * Bits are ORed in, so alignment already set is kept.
	 */
	protected final void parseAlignment(AttributeReader reader) {
		
		String s;
        if ((s = reader.getAttributeValue(null, "align")) != null) {
            align |= StyleUtil.parseAlign(s);
        }
        if ((s = reader.getAttributeValue(null, "valign")) != null) {
            align |= StyleUtil.parseValign(s);
        }
	}
	
	/**
	 * Parse text and background color attributes.
	 */
	protected final void parseColors(AttributeReader reader) {
		 String s;
		 Integer c;
         if ((s = reader.getAttributeValue(null, "bgcolor")) != null) {
        	 s = s.toLowerCase();
             if ((c = (Integer) StyleUtil.colorNames.get(s)) != null) {
            	 backgroundColor = c;
             }
         }
         if ((s = reader.getAttributeValue(null, "text")) != null) {
        	 s = s.toLowerCase();
             if ((c = (Integer) StyleUtil.colorNames.get(s)) != null) {
                 textColor = c;
             }
         }
     }
	
	/** Copy properties to another box.
	 */
	public final void applyTo(Widget box) {
		box.setFont(this.font);
		box.setFgColor(textColor);
		box.setBgColor(backgroundColor);
		box.setStyle(box.getStyle() | align);
		if (bordered > 0) {
			box.showBorder(true);
		}
		if (this.linkCommand != null) {
			box.setMenuCommand(this.linkCommand);
			box.setWidgetCommandListener(this.linkListener);
		}
	}
	
	/** Copy properties from another element.
	 */
	public final void copyFrom(StyledElement element) {
		this.font = element.font;
		this.textColor = element.textColor;
		this.align = element.align;
		this.lang = element.lang;
		this.linkCommand = element.linkCommand;
		this.linkListener = element.linkListener;
	}

	public final int getCurrentX() {
		return currentX;
	}
	
	public abstract void render(LayoutContext c, Flow flow, AttributeReader reader);

	public abstract void measure(Flow flow);
	
	public abstract void attach(StyledElement parent, String text);

	public final int getOffset() {
		return offset;
	}

	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public final int getLastOffset() {
		return lastOffset;
	}

	public final void setLastOffset(int lastOffset) {
		this.lastOffset = lastOffset;
	}		

	public final void setTextColor(int c) {
		this.textColor = c;
	}

	public final void setBackgroundColor(int c) {
		this.backgroundColor = c;
		
	}

	/**
	 * Marks the element bordered; applyTo then calls showBorder(true) on target widgets.
	 */
	public final void setBordered(int t) {
		bordered = 1;
	}

	public final Font getFont() {
		return font;
	}

	public final void setFont(Font font) {
		this.font = font;
	}
}
