package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for elements laid out as a rectangular block.
 */
public abstract class BlockBox extends Widget {

	public BlockBox(Widget parent) {
		this.parent = parent;
	}

	public BlockBox() {
	}

	public abstract boolean isVisible();
	
	public abstract boolean isSelectable();
	
	public abstract void paint(Graphics g);
}
