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
    protected MenuCommand border;
    protected WidgetCommandListener link;
	
	protected String id;
	
	private String lang;
	
	/**
	 * Pending whitespace before the next element.
	 */
	protected int pendingSpace;

	/**
	 * Cumulative offset. 
	 */
	private int offset;
	private int lastOffset = 0;

	protected HtmlLayoutBox background;
	
    private String cssStyle = "";

	private int bordered = 0;

	public String getStyle() {
		return this.cssStyle;
	}

	public final void setStyle(String s) {
		cssStyle = s;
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
	 * Does nothing when cond is false and no space is pending; otherwise consumes the pending
	 * space. E.g. offset 10, width 4 gives offset 14 and lastOffset 4.
	 */
	public final void addSpacing(int width, boolean cond) {
		if (!cond && this.pendingSpace == 0) {
			return;
		}
		// pending space is consumed
		this.pendingSpace = 0;
		offset += width;
		lastOffset = width;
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
			box.hideBorder(true);
		}
		if (this.border != null) {
			box.setMenuCommand(this.border);
			box.setFeedCommandListener(this.link);
		}
	}
	
	/** Copy properties from another element.
	 */
	public final void copyFrom(StyledElement element) {
		this.font = element.font;
		this.textColor = element.textColor;
		this.align = element.align;
		this.lang = element.lang;
		this.border = element.border;
		this.link = element.link;
	}

	public final int getPendingSpace() {
		return pendingSpace;
	}
	
	public abstract void render(LayoutContext c, Flow flow, AttributeReader reader);

	public abstract void measure(Flow flow);
	
	public abstract void attach(StyledElement parent, String qname);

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
	 * Marks the element bordered; applyTo then calls hideBorder(true) on target widgets.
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
