/*
 * Sizes and places a container's children along one axis. visit picks the pass by mode. measure
 * first lays out nested containers, then sums the children's fixed or preferred sizes along the
 * axis and takes the largest across it. Each pass sets the container's size, then either shrinks
 * fixed children by a per-mille ratio when they overflow or gives each flexible child an equal
 * share of the spare space. It places the children end to end from 0, centers them across the axis
 * and stretches the last child to the edge.
 */
package unnamed;

/**
 * Lays out children in a row or column. A child with a non-null getFixedSize() keeps that size,
 * or shrinks in proportion. Any other child gets its preferred size plus an equal share of the
 * free space.
 */
public final class WeightLayout implements ElementVisitor {
	public static final int HORIZONTAL  = 0;
	public static final int VERTICAL    = 1;

	/**
	 * Any value other than HORIZONTAL or VERTICAL makes visit do nothing.
	 */
	private int mode = VERTICAL;

	public WeightLayout(int layoutMode) {
		mode = layoutMode;
	}

	public void visit(Container container) {
		if (mode == HORIZONTAL) {
			doHorizontal(container);
		} else if (mode == VERTICAL) {
			doVertical(container);
		}
	}

	private int[] measure(Container container) {
		int maxW = 0;
		int maxH = 0;
		int allW = 0;
		int allH = 0;
		for (int i = 0; i < container.children.size(); i++) {
			Widget element = (Widget) container.children.elementAt(i);
			// Nested layouts run first, before this container reads its children's sizes.
			if (element instanceof  Container) {
				((Container) element).layoutManager.visit((Container) element);
			}
			int size[] = element.getFixedSize();
			if (size == null) {
				size = element.getPreferredSize();
			}
			if (size != null) {
				int w = size[0];
				int h = size[1];
				if (w > maxW) {
					maxW = w;
				}
				if (h > maxH) {
					maxH = h;
				}
				allW += w;
				allH += h;
			}
		}
		int theW = allW;
		int theH = allH;
		// Along the axis sizes add up; across it only the largest counts, so vertical children
		// 40x10 and 60x20 measure 60x30.
		if (mode == HORIZONTAL) {
			theH = maxH;
		} else if (mode == VERTICAL) {
			theW = maxW;
		}
		return new int[] {theW, theH};
	}
	
	private void doHorizontal(Container container) {
		int size[] = measure(container);
		// A container with a fixed size keeps that size. Otherwise its preferred size is grown to
		// fit the measured children.
		int bounds[] = container.getFixedSize();
		if (bounds == null) {
			bounds = container.getPreferredSize();
			if (size[0] > bounds[0]) {
				bounds[0] = size[0];
			}
			if (size[1] > bounds[1]) {
				bounds[1] = size[1];
			}
		}
		int theW = bounds[0];
		int theH = bounds[1];

		container.width = theW;
		container.height = theH;

		int totalW = 0;
		int maxH = 0;
		int flexibles = 0;
		for (int i = 0; i < container.children.size(); i++) {
			Widget element = (Widget) container.children.elementAt(i);
			int ssize[] = element.getFixedSize();
			if (ssize == null) {
				ssize = element.getPreferredSize();
				// This counts every child without a fixed size, even when its preferred size is
				// null.
				flexibles++;
			}
			if (ssize != null) {
				totalW += ssize[0];
				int h = ssize[1];
				if (h > maxH) {
					maxH = h;
				}
			}
		}

		int extraPerWidget = 0;
		int percent = 0;
		
		if (totalW > theW) {
			// Per-mille keeps the math in integers: 300 needed in 240 gives 800, so a fixed child
			// 100 wide becomes 80.
			percent = (theW * 1000 / totalW);
		} else if (totalW < theW) {
			if (flexibles == 0) {
				// Avoids division by zero when every child is fixed; no child then takes the
				// share, and the last-child stretch fills the gap.
				flexibles = 1;
			}
			// For example, 240 wide with 180 used and 3 flexible children gives each 20 more.
			extraPerWidget = (theW - totalW) / flexibles;
		}

		// All children get one height: the tallest, capped at the container, or the full height
		// when no child reports a size.
		if (maxH > theH || maxH == 0) {
			maxH = theH;
		}
		
		// Centers the row; a height of 50 with the tallest child at 30 gives yOff 10.
		int yOff = (theH - maxH) / 2;
		int ptr = 0;
		for (int i = 0; i < container.children.size(); i++) {
			Widget element = (Widget) container.children.elementAt(i);
			int ssize[] = element.getFixedSize();
			if (ssize != null) {
				int w = ssize[0];
				// When shrinking, extraPerWidget stays 0 and flexible children are not scaled, so
				// they keep exactly their preferred width.
				if (percent != 0) {
					element.width = w * percent / 1000;
				} else {
					element.width = w;
				}
			} else {
				ssize = element.getPreferredSize();
				int w = extraPerWidget;
				if (ssize != null) {
					w += ssize[0];
				}
				element.width = w;
			}
			element.height = maxH;
			element.x = ptr;
			element.y = yOff;
			// Children sit end to end, each starting where the previous one ends.
			ptr += element.width;
		}

		// Stretch the last child to fill the remaining width
		if (container.children.size() > 0) {
			Widget lastChild = (Widget) container.children.elementAt(container
					.children.size() - 1);
			// Integer division can leave a few pixels; 61 spare over 3 children gives 20 each, and
			// the last child takes the remaining 1.
			if (lastChild.x + lastChild.width < theW) {
				lastChild.width = theW - lastChild.x;
			}
		}
	}

	private void doVertical(Container container) {
		int size[] = measure(container);
		int bounds[] = container.getFixedSize();
		if (bounds == null) {
			bounds = container.getPreferredSize();
			if (size[0] > bounds[0]) {
				bounds[0] = size[0];
			}
			if (size[1] > bounds[1]) {
				bounds[1] = size[1];
			}
		}
		int theW = bounds[0];
		int theH = bounds[1];

		container.width = theW;
		container.height = theH;

		int totalH = 0;
		int maxW = 0;
		int flexibles = 0;
		for (int i = 0; i < container.children.size(); i++) {
			Widget element = (Widget) container.children.elementAt(i);
			int ssize[] = element.getFixedSize();
			if (ssize == null) {
				ssize = element.getPreferredSize();
				flexibles++;
			}
			if (ssize != null) {
				totalH += ssize[1];
				int w = ssize[0];
				if (w > maxW) {
					maxW = w;
				}
			}
		}

		int extraPerWidget = 0;
		int percent = 0;

		if (totalH > theH) {
			// Same rule as the horizontal pass, applied to heights.
			percent = (theH * 1000 / totalH);
		} else if (totalH < theH) {
			if (flexibles == 0) {
				flexibles = 1;
			}
			extraPerWidget = (theH - totalH) / flexibles;
		}

		if (maxW > theW || maxW == 0) {
			maxW = theW;
		}

		// Centers the column across its width, as yOff does for rows.
		int xOff = (theW - maxW) / 2;
		int ptr = 0;
		for (int i = 0; i < container.children.size(); i++) {
			Widget element = (Widget) container.children.elementAt(i);
			int ssize[] = element.getFixedSize();
			if (ssize != null) {
				int h = ssize[1];
				if (percent != 0) {
					element.height = h * percent / 1000;
				} else {
					element.height = h;
				}
			} else {
				ssize = element.getPreferredSize();
				int h = extraPerWidget;
				if (ssize != null) {
					h += ssize[1];
				}
				element.height = h;
			}
			element.width = maxW;
			element.x = xOff;
			element.y = ptr;
			ptr += element.height;
		}

		// Stretch the last child to fill the remaining height
		if (container.children.size() > 0) {
			Widget lastChild = (Widget) container.children.elementAt(container
					.children.size() - 1);
			if (lastChild.y + lastChild.height < theH) {
				// Gives the last child the pixels left over from rounding, or the whole gap when
				// every child is fixed.
				lastChild.height = theH - lastChild.y;
			}
		}
	}
}
