/*
 * Handles links in the app's newscloud scheme. A location link stores its number as the user's
 * location id and opens the category page for that location. A category link shows a loading
 * notice and asks the host to fetch that category's page.
 */
package unnamed;

public final class CategoryLinkHandler implements EventListener {
	
	private AppHost controller;
	private UserData subscriptions;
	
	public CategoryLinkHandler(AppHost controller, UserData subscriptions) {
		this.controller = controller;
		this.subscriptions = subscriptions;
	}

	public final void onItemChanged(NewsItem item) {
		
	}
	
	public final void handleLink(String link) {
		
		if (link.startsWith("newscloud://location=")) {
			// parseInt throws on a non-numeric location, and nothing in this method catches it.
			subscriptions.lid = Integer.parseInt(link.substring(("newscloud://location=").length()));
			requestCategories();
		}
		
		if (link.startsWith("newscloud://category=")) {
			
			// An empty value or "0" shows an error notice instead of fetching.
			String category = link.substring(("newscloud://category=").length());
			
			if (category != null && category.length() > 0 && !category.equals("0")) {
				
				MenuScreen menu = new MenuScreen();
				menu.addItem("Loading news", "Preparing your local news feeds. It may take a minute.");
				menu.show();
				controller.fetchPage("category", category, true);
			}
			else {
				MenuScreen menu = new MenuScreen();
				menu.addItem("News update", "Some problem. Category was not found.");
				menu.show();
			}
		}
	}
	
	public final void onDataChanged(Object data) {
		
	}
	
	public final void requestCategories() {
		
		// The location id is sent as hexadecimal digits.
		controller.openUrl("http://feeds.example/newscloud/category.php?lid=" + Integer.toHexString(subscriptions.lid));
	}
	
}
