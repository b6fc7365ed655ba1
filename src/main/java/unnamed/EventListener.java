/*
 * Callbacks telling a listener an item or its content changed.
 */
package unnamed;

public interface EventListener {
	void onItemChanged(NewsItem item);

	void onDataChanged(Object newContent);	
}
