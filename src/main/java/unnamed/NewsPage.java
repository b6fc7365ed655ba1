package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.calvonix.application.SoftKeyCanvas;

/**
 * Displays multiple text titles as the 'root screen' of the application.
 */
public final class NewsPage extends ScrollableView implements Screen, Tickable {

    /** Large logo displayed above main screen items */
    private Image logoImage;
    private Image skyImage;
    private Image grassImage;

    private boolean errorShown = false;

    /** News list item at the top of the list */
    private NewsItem newsItem;

    /** Events item */
    private NewsItem eventsItem;

    /** Gradient drawn behind each item */
    private Image gradientImage;

    /** Creates a MainScreen, fetching a logo image (gracefully...) */
    public NewsPage(final AppHost navigator, final Displayable display) {
        super();

        this.navigator = navigator;
        this.display = display;
        this.title = "main";

        // The images are loaded in order, so one failure leaves that image and the ones after it
        // null. Paint skips null images.
        try {
            logoImage = Image.createImage("/logo_240.png");
            skyImage = Image.createImage("/sky.png");
            grassImage = Image.createImage("/grass.png");
        } catch (final Throwable t) {
            new StringBuffer().append("main ").append(t).toString();
        }

        newsItem = new NewsItem(this);
        newsItem.title = "News";
        // onItemChanged matches this exact source to open the feed screen.
        newsItem.source = "newscloud://Fresh News!";

        eventsItem = new NewsItem(this);
        eventsItem.title = "Events";
        eventsItem.source = "newscloud://events";
    }

    // Rendering

    /** Draws the main logo and news list. */
    public final void paint(final Graphics g) {

        // Draw background
        g.setColor(Theme.accentColor);
        g.fillRect(0, 0, Theme.screenWidth, Theme.contentHeight);
        
        if (skyImage != null) {
            // Tiles repeat from x = 0 until the screen is covered. A 100 px tile on 240 px draws
            // at 0, 100 and 200, with the last one cut off.
            int tile = skyImage.getWidth();
            for (int x = 0; x < Theme.screenWidth; x += tile) {
                g.drawImage(skyImage, x, 0, 0);
            }
        }
        
        if (grassImage != null) {
            int tile = grassImage.getWidth();
            int y = Theme.contentHeight - grassImage.getHeight();
            for (int x = 0; x < Theme.screenWidth; x += tile) {
                g.drawImage(grassImage, x, y, 0);
            }
        }

        // Draw logo image
        if (logoImage != null) {
            // The logo is centred horizontally on the page width and vertically on the content
            // height.
            int x = (width - logoImage.getWidth()) / 2;
            int y = (Theme.contentHeight - logoImage.getHeight()) / 2;
            g.drawImage(logoImage, x, y, 0);
        }

        // Draw each news item
        if (!items.isEmpty()) {
	        // A shadow row is drawn for each pixel row, dimming the whole content area, but only
	        // while items exist.
	        for (int i = 0; i < Theme.contentHeight; i++) {
		        g.drawImage(SoftKeyCanvas.shadowRow, 0, i, 0);
	        }

            try {
	            // Draw background
				int startY = Theme.lineHeight;
				// Items stack from Theme.lineHeight down, and each one advances startY by its
				// totalHeight.
				for (int i = 0; i < items.size(); i++) {
					NewsItem item = (NewsItem)items.elementAt(i);
					g.setColor(0xFFFFFF);
					g.fillRect(0, startY, width, item.totalHeight);
					g.drawImage(gradientImage, 0, startY, Graphics.TOP | Graphics.LEFT);

					// Draw the item's title
		            if (activeItem == item) {
		            	g.setFont(Theme.mediumBoldUnderlineFont);
		            	g.setColor(0x9898FB);
		            } else {
		                if (currentItem == item) {
		                	g.setFont(Theme.mediumBoldUnderlineFont);
		                	g.setColor(0x0000FF);	                    
		                } else {
		                	g.setFont(Theme.mediumBoldFont);
		                	g.setColor(0x0000FF);	
		                }
            		}

					int y = startY + Theme.smallPlainFontHeight;
					if (item.titleLines != null) {
						// Centre and print each line of text
						for (int j = 0; j < item.titleLines.length; j++) {
							int x = (Theme.screenWidth - Theme.mediumBoldFont.stringWidth(item.titleLines[j])) / 2; 
							g.drawString(item.titleLines[j], x, y, 0);
							y += Theme.mediumBoldFontHeight;
						}
						// Records each item's top y as it is drawn.
						item.top = startY;
						startY += item.totalHeight;
					}
				}

	        } catch (final OutOfMemoryError e) {
                new StringBuffer().append("main2 ").append(e).toString();
                navigator.setBusy(false);
	        } catch (final Throwable t) {
	            navigator.showStatus(Strings.msgUnknownResponse);
	        }
        }
    }

    /** Processes keypress events. */
    public final void keyPressed(final int keyCode) {
        // While the navigator is not playing, no key is passed on; its release shows the loading
        // menu, so the release does not act on the menu just shown.
        state = 0;
    	if (!navigator.isFeedLoaded()) {
	    	errorShown = true;
        	if (errorShown) {
        	} else {
        		navigator.showStatus(Strings.msgLoadingFeed);
        		errorShown = true;
        	}
        	return;
    	} else {
			switch (keyCode) {
	        // 35, 51 and 57 are the MIDP codes for '#', '3' and '9'. State 8 leaves full screen on
	        // release, and state 6 calls toggleMenu on release.
	        case Canvas.KEY_POUND:
	        case Canvas.KEY_NUM3:
	        case Canvas.KEY_NUM9:
	            state = 8;
	            break;
	        default:
	            if (keyCode == -6) {
	                state = 6;
	            } else if (keyCode == -7) {
	                state = 8;
	            }
	            break;
	        }
	        // Only keys that set no state reach the scrolling view.
	        if (state == 0) {
	            super.keyPressed(keyCode);
	        }
    	}
    }

    /** Processes key release events. */
    public final void keyReleased(int keyCode) {
        if (!navigator.isFeedLoaded()) {
            showLoadingAlert();
            return;
        }
        // The release acts on the state set by the press. States 8 and 6 consume it.
        if (state == 8) {
            navigator.exitApp(false);
            return;
        }
        if (state == 6) {
        	navigator.toggleMenu();
            return;
        }
        super.keyReleased(keyCode);
    }

	/** A loading feed alert */
	private static void showLoadingAlert() {
		MenuScreen m = new MenuScreen();
		m.addItem("Loading news...", "It may take a minute.");
		m.addSimpleItem("Continue...", "newscloud://ok");
		m.addSimpleItem("Troubleshooting", "newscloud://troubleshooting");
		m.addSimpleItem("Exit", "newscloud://exit");
		m.show();		
	}

    /** Does nothing. */
    public final void setActive(boolean active) {
    }

    /** Called on canvas resize */
    public final void sizeChanged(int newWidth, int newHeight) {
        // An unchanged size returns early, so the gradient is not rebuilt.
        if (newWidth == width && newHeight == height) {
            return;
        }

        super.sizeChanged(newWidth, newHeight);

        // Create the vertical gradient drawn behind each item
        gradientImage = navigator.createGradientImage(width, Theme.mediumBoldFontHeight, 0x9898FB, 0xFFFFFF, "vertical");

        layoutItems();
    }

    // Page layout

    /** Lays out each item again. */
    private void layoutItems() {
        // Scrolling restarts at Theme.lineHeight. Clearing laidOut forces a new layout, and the
        // current item is laid out as selected.
        scrollOffset = Theme.lineHeight;
        for (int i = 0; i < items.size(); i++) {
            NewsItem item = (NewsItem)items.elementAt(i);
            item.laidOut = false;
            item.layout(item == currentItem);
       }
    }

    /** Caches the last feed state */
    private String lastState = "";

    /** Caches the last feed item count */
   	private int lastCount = 0;

    /** Updates the menu status. */
    public final void setStatus(final String state, final int itemCount) {
    	// A repeated state and count return before layout, so the screen is not added again.
    	if (lastState.equals(state) && lastCount == itemCount) {
    		return;
    	}
    	lastState = state;
    	lastCount = itemCount;
 
    	// "ready" returns before layout and before the screen is shown. A pending reload takes
    	// precedence over "feed".
    	if (state.equals("ready")) {
        	if (!items.contains(newsItem)) {
        		items.addElement(newsItem);
           		newsItem.title = "News";                   
        	}
        	return;
        } else if (FeedScreen.reloadPending) {
            if (!items.contains(newsItem)) {
                items.addElement(newsItem);
                newsItem.title = "Rank news";                   
            }
        } else if (state.equals("feed")) {
            if (itemCount <= 0) {
               	newsItem.title = "News";
            } else {
               	// For example, 12 items give "News (12)".
               	newsItem.title = "News (" + itemCount + ")";                   
            }
        	if (!items.contains(newsItem)) {
        		items.addElement(newsItem);
        	}
        }

        layoutItems();
        // A lone item becomes current without user input.
        if (items.size() == 1) {
            setCurrentItem((NewsItem)items.firstElement());
        }
        
        // Display the list of items if needed
		if (navigator.getCurrentScreen() == this
				|| navigator.getCurrentScreen().isScrollable()) {
			navigator.repaintScreen(this);
		} 
	}

    /** Called when an item is selected */
    public final void onItemChanged(final NewsItem newsItem) {
        if (FeedScreen.reloadPending) {
            ((NewsFeedController)navigator.getFeedController()).app.showSetupScreen();
        } else if (newsItem.source.equals("newscloud://Fresh News!")) {
            navigator.showScreen(((NewsFeedController)navigator.getFeedController()).app);
        }
    }
    
    /** Makes the feed empty and ready for new items */
    public final void clearItems() {
        items.removeAllElements();
    }
    
    /** Selects the first item */
    final void onLeft() {
        if (items.isEmpty()) {
            return;
        }
		setCurrentItem((NewsItem)items.firstElement());
    }
    
    /** Selects the last item */
    final void onRight() {
        if (items.isEmpty()) {
            return;
        }
		setCurrentItem((NewsItem)items.lastElement());
    }

    /** Selects the previous item, wrapping around */
    final void onUp() {
        if (items.isEmpty()) {
            return;
        }
        int size = items.size();
        int current = items.indexOf(currentItem);
        // Index 0, or a current item not in the list (-1), wraps to the last item.
        if (current <= 0) {
            current = size - 1;
        } else {
            current--;
        }
		setCurrentItem((NewsItem)items.elementAt(current));
    }

    /** Selects the next item, wrapping around */
    final void onDown() {
        if (items.isEmpty()) {
            return;
        }
        int size = items.size();
        int current = items.indexOf(currentItem);
        // The last item, or a current item not in the list (-1), wraps to the first.
        if (current >= size - 1) {
            current = 0;
        } else {
            current++;
        }
		setCurrentItem((NewsItem)items.elementAt(current));
    }

    /** Same as onDown */
    final void onNext() {
		onDown();
    }

    /** Removes this screen and passes the current item to its owner */
    final void onSelect() {
        // The screen is removed before the owner is told which item was chosen.
        navigator.removeScreen(this);
        if (currentItem != null) {
        	currentItem.owner.onItemChanged(currentItem);
        }
    }
    
    /** Processes release pointer events. */
    public final void pointerReleased(final int x, final int y) {
        if (!navigator.isFeedLoaded()) {
	    	errorShown = true;
        	if (errorShown) {
        		showLoadingAlert();
        	} else {
        		navigator.showStatus(Strings.msgLoadingFeed);
        		errorShown = true;
        	}
        	return;
    	} else if (state == 8 && navigator.getCurrentScreen() == this) {
            navigator.exitApp(false);
            return;
        } else {
			super.pointerReleased(x, y);

			switch (state) {
	        case 0:
	            if (!dragging) {
			        navigator.toggleMenu();
	            }
	            break;
	        case 1:
	            NewsItem item = activeItem;
	            if (activeItem != null && state == hitTest(x, y) && item == activeItem) {
			    	setCurrentItem(activeItem);
	            	onSelect();
	            }
	            break;
	        }
			state = 0;
        	activeItem = null;
    	}
    }

    /** Processes press pointer events. */
 	public final void pointerPressed(final int x, final int y) {
        activeItem = null;
        state = hitTest(x, y);
    	// The press point is kept in pressX and pressY to measure the drag threshold.
    	lastX = pressX[0] = x;
    	lastY = pressY[0] = y;
        dragging = false;
    }

    /** Processes drag pointer events. */
 	public final void pointerDragged(final int x, final int y) {
	    lastY = y;
	    lastX = x;
		if (!dragging) {
	        int yOffset = lastY - pressY[0];
	        int xOffset = lastX - pressX[0];
	        // A drag starts once either axis moves more than boldFontHeight, for example 17 px
	        // against a 16 px font. Starting it cancels the pending item press.
	        if (Math.abs(yOffset) > Theme.boldFontHeight || Math.abs(xOffset) > Theme.boldFontHeight) {
			    dragging = true;
			    activeItem = null;
			    state = 0;
               	navigator.repaintScreen(this);
	        }
        }
    }

	/** Sets the current selected item. */
	final void setCurrentItem(NewsItem item) {
		currentItem = item;
   		navigator.repaintScreen(this);
	}

}
