package unnamed;

/**
 * Default layout for container
 * 
 */

public final class ContainerLayout implements ElementVisitor {

	public final static ContainerLayout INSTANCE = new ContainerLayout();

	/*
	 * The Layout here is simple, we find out the preferred size of Container,
	 * and all the Widgets inside the container. If children are Container,
	 * their children also get layout applied in this method.
	 */

	public final void visit(Container container) {
		int width = 0;
		int height = 0;

		Widget w;

		// Nested containers are laid out first, depth first.
		for (int idx = 0; idx < container.children.size(); idx++) {
			w = (Widget) container.children.elementAt(idx);
			if (w instanceof Container) ((Container) w).layoutManager
					.visit((Container) w);

			// XXX Do not invoke this method several times for the same WIDGET.
			int[] widgetPreferredSize = null;
			// A non-null fixed size replaces the preferred size. A child with neither does not
			// count toward the extent.
			if ((widgetPreferredSize = w.getFixedSize()) == null) widgetPreferredSize = w
					.getPreferredSize();
			if (widgetPreferredSize != null) {
				w.width = widgetPreferredSize[0];
				w.height = widgetPreferredSize[1];

				// The extent is the farthest child edge. A child at x=10 with width 30 reaches 40.
				int maxWidth = w.x + w.width;
				int maxHeight = w.y + w.height;
				if (maxWidth > width) width = maxWidth;
				if (maxHeight > height) height = maxHeight;
			}
		}

		// XXX Do not invoke this method several times for the same CONTAINER.
		int[] containerFixedSize = null;
		int[] containerPreferredSize = null;
		// On each axis the container takes the larger of its preferred size and the children's
		// extent, unless a fixed size overrides both.
		if ((containerFixedSize = container.getFixedSize()) == null) {
			containerPreferredSize = container.getPreferredSize();
			container.width = containerPreferredSize[0] > width ? containerPreferredSize[0]
					: width;
			container.height = containerPreferredSize[1] > height ? containerPreferredSize[1]
					: height;
		} else {
			container.width = containerFixedSize[0];
			container.height = containerFixedSize[1];
		}
	}
}
