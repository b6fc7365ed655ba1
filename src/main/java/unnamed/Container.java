package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for widgets that contain child {@link Widget}s.
 * <p>Container lays out its children with an 
 * {@link ElementVisitor} implementation - the 
 * default value being {@link ContainerLayout}.</p>
 */
public class Container extends Widget {

    /** Child elements of this container */
	protected Vector children;

    /** The visitor for this Container used to layout elements */
	ElementVisitor layoutManager = ContainerLayout.INSTANCE;
	
	/** Cached array of current focusable children */
	protected Vector focusableChildren = null;

    /** Constructor */
	public Container() {
		this(null);
	}
	
    /** Constructor */
	public Container(ElementVisitor layoutManager) {
		children = new Vector<Widget>();
		if (layoutManager != null) {
			this.layoutManager = layoutManager;
		}
	}
	
	/** A container has no handlers of its own */
	public final boolean hasHandlers() {return false;}
	
	/** Adds an element to this Container. If the element already 
	 *  belongs to another Container, it is removed from it.
	 *  @param widget	the widget to add as a child
	 */
	public final void add(Widget widget) {
		// Detaching from the old parent first keeps a widget in only one child list.
		if (widget.parent != null && widget.parent instanceof Container) {
			((Container)widget.parent).remove(widget);
		}
		widget.parent = this;
		children.addElement(widget);
		// In this code a false laidOut flag marks a widget as not laid out. Paint reacts to it by
		// requesting a repaint.
		laidOut = false;
	}
	
	/** Removes an existing element from a Container. */
	public boolean remove(Widget widget) {
		Widget c = widget;
		int index = children.indexOf(c);
		if (index < 0) {
            return false;
        }
        
        c = (Widget)children.elementAt(index);
        if (c != null) {
	        c.parent = null;
	        children.removeElementAt(index);
	        laidOut = false;
	        // The child's container box is released through BrowserView when the child leaves.
	        if (c.container != null) {
				BrowserView.getInstance().releaseContainer(c.container);
	        }
	        c.parent = null;
        }
		
		return true;
	}

	/** Forces any children below y (relative to a container) to shift
	 *  height pixels.
	 *  @param y		y absolute position to check below
	 *  @param root		root container to calculate from
	 *  @param height	height to shift items by in pixels
	 */
	public final void shiftItemsBelow(int y, Container root, int height) {
		// Only direct children are moved. Each is tested by its position summed up to root, not by
		// its own y.
		for (int i = 0; i < children.size(); i++) {
			Widget c = (Widget)children.elementAt(i);
			int []pos = Container.getAbsolutePosition(c, root);
			if (pos[1] > y) {
				c.y += height;
			}	
		}
		return;
    }
        
    // Drawing methods
    public void paint(Graphics g) {
		// Translation and clip are saved so they can be restored after each child, whatever the
		// child changes.
		int oldTX = g.getTranslateX();
		int oldTY = g.getTranslateY();
    	int oldCX = g.getClipX();
    	int oldCY = g.getClipY();
    	int oldCW = g.getClipWidth();
    	int oldCH = g.getClipHeight();
        
        // Fill the background of this container
        if (bgColor != -0x1000000) {
        	g.setColor(bgColor);
        	g.fillRect(oldCX, oldCY, oldCW, oldCH);
        }
		
		// Paint the visible children
        Widget child;
		for (int i = 0; i < children.size(); i++) {
            child = (Widget)children.elementAt(i);
            
            // One child that is not laid out stops the whole pass. The remaining children are not
            // painted until the repaint runs.
            if (!child.laidOut) {
                // An invalid child: request a repaint from the parent
                laidOut = false;	
                if (parent != null) {
                	parent.repaint();
                } else {
                	repaint();
                }
                return;
            }

			if (!child.visible) {
				continue;
			}
         	if (child.container == null) {
         	    // Draw the child itself
	         	if (child.overlaps(oldCX, oldCY, oldCW, oldCH)) {
			        // clipRect intersects with the current clip, so a child cannot draw outside
			        // either area. The translate lets it paint from its own origin.
			        g.clipRect(child.x, child.y, child.width, child.height);
			        g.translate(child.x, child.y);
	         	    child.paint(g); 
					// Translating by the difference returns to the saved origin even if the child
					// left its own translation in place.
					g.translate(oldTX - g.getTranslateX(), oldTY - g.getTranslateY());
	                g.setClip(oldCX, oldCY, oldCW, oldCH);
                  	}
            } else {
                // Draw the child through its container box
                if (child.container.overlaps(oldCX, oldCY, oldCW, oldCH)) {
	                g.clipRect(child.container.x, child.container.y, child.container.width, child.container.height);
			        g.translate(child.container.x, child.container.y);
			        child.container.paint(g);
					g.translate(oldTX - g.getTranslateX(), oldTY - g.getTranslateY());
	                g.setClip(oldCX, oldCY, oldCW, oldCH);
	            }
            }
        }
        
        if (borderShown) {
			int color = BrowserView.getTheme().getColor("border.color");
		    g.setColor(color);
		    g.drawRect(0, 0, width - 1, height - 1);
        }
	}
	
	/** Invalidates the child widgets and lays this container out again */
	public void invalidate() {
		// Children may change, so the focus list is rebuilt on the next direction key.
		focusableChildren = null;
		
		Widget child;
		for (int i = 0; i < children.size(); i++) {
			child = (Widget)children.elementAt(i);
			child.invalidate();
            if (!child.laidOut) {
                new StringBuffer().append("Failed to validate component ").append(child.getClass().getName()).toString();
            }
		}
		// Layout runs after every child is invalidated, so nested sizes are current. Only then is
		// this container marked laid out.
		layoutManager.visit(this);
		laidOut = true;
	}

	/** Passes the event to the topmost child containing the point */
	protected void onDrag(int x, int y) {
		// The search runs from last to first because later children are painted on top.
		// Coordinates are made relative to the child. The first child containing the point ends
		// the search even if it has no handlers. super always gets the original coordinates.
		for (int i = children.size() - 1; i >= 0; i--) {
			Widget w = (Widget)children.elementAt(i);
			int sx = x - w.x;
			int sy = y - w.y;
			if (!w.containsPoint(sx, sy)) {
				continue;
			}
			if (w.hasHandlers() || w instanceof Container) {
				// Unlike press and release, a drag also moves focus to the child.
				BrowserView.getInstance().setFocus(w);
				w.onDrag(sx, sy);
			}
			break;
		}		
		super.onDrag(x, y);
	}

	/** Passes the event to the topmost child containing the point */
	protected void onPress(int x, int y) {
		for (int i = children.size() - 1; i >= 0; i--) {
			Widget w = (Widget)children.elementAt(i);
			int sx = x - w.x;
			int sy = y - w.y;
			if (!w.containsPoint(sx, sy)) {
				continue;
			}
			if (w.hasHandlers() || w instanceof Container) {
				w.onPress(sx, sy);
			}
			break;
		}		
		super.onPress(x, y);
	}

	/** Passes the event to the topmost child containing the point */
	protected void onRelease(int x, int y) {
		for (int i = children.size() - 1; i >= 0; i--) {
			Widget w = (Widget)children.elementAt(i);
			int sx = x - w.x;
			int sy = y - w.y;
			if (!w.containsPoint(sx, sy)) {
				continue;
			}
			if (w.hasHandlers() || w instanceof Container) {
				w.onRelease(sx, sy);
			}
			break;
		}		
		super.onRelease(x, y);
	}

	/** Returns the absolute position of a component relative to a root parent */
	public static int[] getAbsolutePosition(Widget t, Container p) {
		int[] pos = {0, 0};
		
		// Sum the offsets up the parent chain
		Widget c = t;
		// Sums the offsets of t and its ancestors, excluding p. t at (5,10) inside a widget at
		// (20,30) inside p gives (25,40). If p is not an ancestor, the sum runs to the top.
		while (c != null && c != p) {
			pos[0] += c.x;
			pos[1] += c.y;
			c = c.parent;
		}
		
		return pos;
	}

	/** Moves the focus between children on direction keys */
	protected void fireSelected(int key) {
		BrowserView ctrl = BrowserView.getInstance();
		int action = BrowserView.keyToAction(key);
		if (action == Canvas.UP || action == Canvas.DOWN
				|| action == Canvas.LEFT || action == Canvas.RIGHT) {
			// The list is built lazily and recursively, and kept until invalidate clears it.
			if (this.focusableChildren == null) {
				this.focusableChildren = getFocusableChildren(true);
			}
			if (this.focusableChildren.size() > 0) {
				int increment;
				int index;
				// Without a grid, every direction moves one step. With nothing focused, UP and
				// LEFT start from the last child.
				if (!(layoutManager instanceof GridLayout)) {
					if (action == Canvas.UP || action == Canvas.LEFT)  {
						increment = -1;
						index = this.focusableChildren.size() - 1;
					} else {
						increment = 1;
						index = 0;
					}
				} else {
					// In a grid, UP and DOWN step by the column count. With 3 columns, index 4
					// moves up to 1.
					int columns = ((GridLayout)layoutManager).getColumns();
					if (action == Canvas.UP) {
						increment = -columns;
						index = this.focusableChildren.size() - 1;
					} else if (action == Canvas.DOWN) {
						increment = columns;
						index = 0;
					} else {
						if (action == Canvas.LEFT)  {
							increment = -1;
							index = this.focusableChildren.size() - 1;
						} else {
							increment = 1;
							index = 0;
						}						
					}
				}
				Widget current;
				int currentIndex;
				if ((current = ctrl.getCurrentItem()) != null
						&& (currentIndex = this.focusableChildren
								.indexOf(current)) >= 0) {
					index = currentIndex + increment;
					// Clamping applies only when the current child is neither first nor last. From
					// either end, an out-of-range step falls through to scrolling or to handing
					// the key upward. For example, index 0 with UP gives -1.
					if (currentIndex > 0
							&& currentIndex < this.focusableChildren.size() - 1) {
						if (index < 0) {
							index = 0;
						} else if (index > this.focusableChildren.size() - 1) {
							index = this.focusableChildren.size() - 1;
						}
					}
				}
				if (index >= 0 && index < this.focusableChildren.size()) {
					Widget c = (Widget) this.focusableChildren.elementAt(index);
					ctrl.setFocus(c);
					c.fireSelected(key);
				} else if (parent != null && parent instanceof HistoryEntry) {
	                // No child to focus: scroll the enclosing entry
	                HistoryEntry entry = (HistoryEntry)parent;
	                switch (action) {
						case Canvas.UP:
		                    entry.scrollBy(0, -entry.upOffset);
		                    return;
	                    case Canvas.LEFT:
			                // With bit 0x100 of the entry's flags set, LEFT and RIGHT scroll
			                // horizontally by leftOffset. Otherwise they scroll vertically by
			                // downOffset.
			                if ((entry.getFlags() & 0x100) == 256) {
			                    entry.scrollBy(-entry.leftOffset, 0);
			                    return;
			                }
		                    entry.scrollBy(0, -entry.downOffset);
			                return;
	                    case Canvas.RIGHT:
			                if ((entry.getFlags() & 0x100) == 256) {
			                    entry.scrollBy(entry.leftOffset, 0);
			                    return;
			                }
		                    entry.scrollBy(0, entry.downOffset);
			                break;
						case Canvas.DOWN:
		                    entry.scrollBy(0, entry.upOffset);
		                    return;
						default:
							break;
	                }
	                return;
	            } else if (this.parent == null
						&& this.focusableChildren.size() > 0) {
					// At the root, focus is cleared and the key is dispatched again.
					ctrl.setFocus(null);
					ctrl.pressKey(key);
					return;
				}
			}
		}
		// This is reached for non-direction keys, when nothing is focusable, and for a non-root
		// container with no HistoryEntry parent.
		super.fireSelected(key);
	}

	/** Returns the children that can take focus, descending into child containers if recurse is set */
	public Vector getFocusableChildren(boolean recurse) {
		Vector c = new Vector(); 
		for (int i = 0; i < children.size(); i++) {
			Widget w = (Widget)children.elementAt(i);
			// A widget with handlers, or a HistoryEntry, is a focus stop of its own, and its
			// children are not searched. Other containers are flattened in order when recurse is
			// set.
			if (w.hasHandlers() || w instanceof HistoryEntry) {
				c.addElement(w);
			} else if (recurse && (w instanceof Container)) {
				Container n = (Container)w;
				Vector v = n.getFocusableChildren(recurse);
				for (int j = 0; j < v.size(); j++) {
					c.addElement(v.elementAt(j));
				}
			}
		}
		return c;
	}

	/** Returns number of children contained within this Element. */
	public int getChildCount() {
		return children.size();
	}
	
	/** Returns a child Component in this Container relative to the index */
	public Widget getChild(int index) {
		return (Widget)children.elementAt(index);
	}
	
	/** Returns the (packed) minimum dimensions of this container.
	 *  Without a parent, this is the size of the canvas.
	 */
	public int[] getPreferredSize() { 
		// A root container fills the canvas. Inside a HistoryEntry it takes the entry's size.
		if (this.parent == null) {
			// By default take up the whole screen
			BrowserView ctrl = BrowserView.getInstance();
			return new int[] {
				ctrl.getWidth(),
				ctrl.getHeight()
			};
		} else if (this.parent instanceof HistoryEntry) {
            HistoryEntry ref = (HistoryEntry)this.parent;
			return new int[]{ref.entryWidth, ref.entryHeight};
		} else {
			return super.getPreferredSize();
		}
	}
	
	/** Returns a string representation of this Widget */
	@Override
	public String toString() {
		return super.toString() + " (" + children.size() + ")";
	}
}
