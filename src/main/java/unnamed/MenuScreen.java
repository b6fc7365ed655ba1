/*
 * Shows a menu panel that rises from the bottom of the content area and stacks its NewsItem
 * entries downward from the panel's top edge. sizeChanged lays out every item and sums their
 * heights. show then restarts the panel at one scrollStep tall and schedules tick every 25 ms;
 * tick grows the panel until it reaches full height, then cancels itself. Key navigation cycles
 * currentItem over indices 1 to the last item. Selecting an item closes the screen and passes the
 * item to its owner's onItemChanged, which here maps fixed source strings to exit, reset, a
 * message, closing or opening a URL.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends ScrollableView implements Screen, Tickable
{
	/**
	 * Task scheduled by show; null when no animation runs, so show never schedules a second one
	 * while one is active.
	 */
	private ScheduledTask animator;
	/**
	 * Sum of the item heights from the last layout; the panel's full height.
	 */
	private int totalHeight;
	/**
	 * Height of the panel currently shown; it grows from scrollStep to totalHeight while the
	 * animation runs.
	 */
	private int panelHeight;
	/**
	 * Pixels added to panelHeight on each tick.
	 */
	private int  scrollStep;
	
	public final void tick()
	{
		try
		{
			// The panel is clamped to totalHeight once the next step would reach or pass it, so it
			// never overshoots. With totalHeight 100 and step 30, starting from 30, the ticks give
			// 60, 90 and then 100.
			if (panelHeight + scrollStep >= totalHeight)
			{
				navigator.cancelTask(animator);
				animator = null;
				panelHeight = totalHeight;
			}
			else
			{
				panelHeight += scrollStep;
			}
			
			// Moves the panel's top edge up as it grows, keeping its bottom fixed at
			// contentHeight.
			scrollOffset = Theme.contentHeight - panelHeight;
			
			navigator.repaintScreen(this);
		}
		catch (Throwable e)
		{
		}
	}

	public MenuScreen()
	{
		title = "option";
	}
	
	public final void addItem(String title, String body)
	{
		// The item is owned by this screen and gets a body but no source. It does not become
		// current, is painted in black and cannot be selected by the pointer.
		NewsItem item = new NewsItem(this);
		item.title = title;
		item.body = body;
		
		items.addElement(item);
	}
	
	public final NewsItem addItemFor(String title, String source, EventListener owner)
	{
		NewsItem item = new NewsItem(owner);
		item.title = title;
		item.source = source;
		
		items.addElement(item);
		
		// The first selectable item added becomes current, so keyboard navigation has a starting
		// point.
		if (currentItem == null) setCurrentItem(item);
		
		return item;
	}
	
	public final NewsItem addSimpleItem(String title, String source)
	{
		return addItemFor(title, source, this);
	}
	
	public final void sizeChanged(int width, int height)
	{
		// Layout is redone only when the size actually differs.
		if (width != this.width || height != this.height)
		{
			super.sizeChanged(width, height);
			
			// With a 16-pixel bold font and a 12-pixel plain font, the step is (16 + 18) / 2 = 17
			// pixels per tick.
			scrollStep = (Theme.mediumBoldFontHeight + Theme.plainFontHeight * 3 / 2) / 2;
			scrollOffset = Theme.contentHeight;
			totalHeight = 0;
			
			for (int i = 0; i < items.size(); i ++)
			{
				NewsItem item = (NewsItem)items.elementAt(i);
				// Clearing laidOut makes the item recompute its lines for the new width. The flag
				// passed to layout is true for the first item and for the current one.
				item.laidOut = false;
				item.layout(i == 0 || item == currentItem);
				
				totalHeight += item.totalHeight;
			}
			
			// After layout the panel is fully open; show shrinks it again to animate.
			panelHeight = totalHeight;
			scrollOffset = Theme.contentHeight - panelHeight;
		}
	}
	
	public final void onItemChanged(NewsItem item)
	{
		if (item != null && item.source != null)
		{
			if (item.source.equals("newscloud://exit"))
			{
				navigator.exitApp(false);
			}
			else if (item.source.equals("newscloud://troubleshooting"))
			{
				navigator.showMessage(Strings.msgTroubleshooting);
			}
			else if (item.source.equals("newscloud://reset"))
			{
				navigator.exitApp(true);
			}
			else if (item.source.equals("newscloud://ok"))
			{
				navigator.removeScreen(this);
			}
			else
			{
				navigator.openUrl(item.source);
			}
		}
	}
	
	public final void paint(Graphics g)
	{
		// Nothing is drawn while the panel has no height.
		if (panelHeight == 0) return;
		
		try
		{
			// y starts at the panel top and advances by each item's totalHeight, so items stack in
			// the order they were added.
			int y = Theme.contentHeight - panelHeight;
			
			g.setColor(0xffffff);
			g.fillRect(0, y, width, panelHeight);
		
			for (int i = 0; i < items.size(); i ++)
			{
				NewsItem item = (NewsItem)items.elementAt(i);
				
				// The gradient strip is created once on first paint and reused behind every item.
				if (NewsMenu.background == null)
				{
					NewsMenu.background = navigator.createGradientImage(width, Theme.mediumBoldFontHeight, 0x9898fb, 0xffffff, "vertical");
				}

				g.drawImage(NewsMenu.background, 0, y, Graphics.TOP | Graphics.LEFT);
				
				if (item.source == null)
				{
					g.setColor(0x000000);
				}
				else
				{
					g.setColor(0x0000ff);
				}
				
				// A pressed item (activeItem) wins over the current item. Items without a source
				// never get the underline font.
				if (activeItem == item && item.source != null)
				{
					g.setFont(Theme.mediumBoldUnderlineFont);
					g.setColor(0x9898fb);
				}
				else if (currentItem == item && item.source != null)
				{
					g.setFont(Theme.mediumBoldUnderlineFont);
					g.setColor(0x0000ff);
				}
				else
				{
					g.setFont(Theme.mediumBoldFont);
					
					if (item.source == null)
					{
						g.setColor(0x000000);
					}
					else
					{
						g.setColor(0x0000ff);
					}
				}
							
				int titleY = y + Theme.plainFontHeight;
				
				for (int j = 0; j < item.titleLines.length; j ++)
				{
					// Each title line is centred on the screen width using the bold font's
					// measurements.
					int x = (Theme.screenWidth - Theme.mediumBoldFont.stringWidth(item.titleLines[j])) / 2;
				
					g.drawString(item.titleLines[j], x, titleY, 0);
					titleY += Theme.mediumBoldFontHeight;
				}
				
				if (item.body != null)
				{
					g.setColor(0x000000);
					g.setFont(Theme.plainFont);
					
					int bodyY = y + item.contentTop;

					if (item.image != null)
					{
						g.drawImage(item.image, Theme.quarterCharWidth, bodyY, 0);
					}
					
					if (item.bodyLinesForImage != null)
					{
						for (int j = 0; j < item.bodyLinesForImage.length; j ++)
						{
							// Lines beside the image start at imageWidth. The remaining body lines
							// start imageLines rows lower, at the left margin.
							g.drawString(item.bodyLinesForImage[j], item.imageWidth, bodyY + j * Theme.plainFontHeight, 0);
						}
					}
					
					int lineY = bodyY + item.imageLines * Theme.plainFontHeight;
				
					if (item.bodyLines != null)					
					{
						for (int j = 0; j < item.bodyLines.length; j ++)
						{
							g.drawString(item.bodyLines[j], Theme.quarterCharWidth, lineY, 0);
						
							lineY += Theme.plainFontHeight;
						}
					}

				}
				
				// Stores where the item was painted.
				item.top = y;
				
				y += item.totalHeight;
			}
		}
		catch (OutOfMemoryError error)
		{
			navigator.setBusy(false);
		}
		catch (Throwable e)
		{
			navigator.showStatus(Strings.msgUnknownResponse);
		}
	}
	
	public final void show()
	{
		// Showing the screen again while it is already current does nothing, so a running
		// animation is not restarted.
		if (navigator.getCurrentScreen() == this) return;
		
		sizeChanged(Theme.screenWidth, Theme.screenHeight);
		
		// The panel restarts one step tall so that tick grows it upward from the bottom.
		panelHeight = scrollStep;
		scrollOffset = Theme.contentHeight - panelHeight;
		
		if (animator == null)
		{
			animator = navigator.scheduleTask(this, 25, 25);
		}
		
		navigator.showScreen(this);
	}
	
	public final int getHeight()
	{
		return panelHeight;
	}
	
	public final int getTop()
	{
		return Theme.contentHeight - panelHeight;
	}

	final void onLeft()
	{
		// Jumps to index 1, the first entry that up/down navigation visits. onRight jumps to the
		// last entry.
		setCurrentItem((NewsItem)items.elementAt(1));
	}

	final void onRight()
	{
		setCurrentItem((NewsItem)items.lastElement());
	}

	final void onUp()
	{
		// Navigation skips index 0. With four items, up from 1 wraps to 3, and up from 3 goes to
		// 2. A current item that is not in the list (index -1) also wraps to the last entry.
		if (items.size() <= 1) return;
		
		int i = items.indexOf(currentItem);
		
		if (i <= 1)
		{
			i = items.size() - 1;
		}
		else
		{
			i--;
		}
		
		setCurrentItem((NewsItem)items.elementAt(i));
	}

	final void onDown()
	{
		if (items.size() <= 1) return;
		
		int i = items.indexOf(currentItem);
		
		// Down from the last entry wraps to index 1. A current item not found (index -1) moves to
		// index 0.
		if (i >= items.size() - 1)
		{
			i = 1;
		}
		else
		{
			i = i + 1;
		}
		
		setCurrentItem((NewsItem)items.elementAt(i));
	}
	
	final void onNext()
	{
		onDown();
	}
	
	final void onSelect()
	{
		// The menu is removed before dispatch, so the owner's handler runs with the menu already
		// gone.
		navigator.removeScreen(this);
		
		if (currentItem != null)
		{
			currentItem.owner.onItemChanged(currentItem);
		}
	}

	public final void pointerReleased(int x, int y)
	{
		super.pointerReleased(x, y);
		
		// state comes from hitTest in pointerPressed. In case 1 an item is selected only when the
		// release hits the same state and activeItem survived, because any drag clears it. Other
		// non-zero states close the menu, and 0 does nothing.
		switch (state)
		{
		case 1:
			NewsItem item = activeItem;

			if (activeItem != null && state == hitTest(x, y) && item == activeItem)
			{
				if (activeItem.source != null)
				{
					setCurrentItem(activeItem);
					onSelect();
				}
			}
			else
			{
				navigator.removeScreen(this);
			}
			
			break;
			
		case 0:
			break;
			
		default:
			navigator.removeScreen(this);
			break;
		}

		// Reset so the next gesture starts fresh.
		state = 0;
		activeItem = null;
	}
	
	public final void pointerPressed(int x, int y)
	{
		activeItem = null;
		state = hitTest(x, y);
	}

	public final void pointerDragged(int x, int y)
	{
		// A drag cancels the press highlight, so the release that follows selects nothing.
		if (activeItem != null)
		{
			activeItem = null;
			navigator.repaintScreen(this);
		}
	}
	
	final void setCurrentItem(NewsItem item)
	{
		currentItem = item;
		navigator.repaintScreen(this);
	}

	public final void setActive(boolean active)
	{
	}
	
	public final boolean isScrollable()
	{
		return true;	
	}
}
