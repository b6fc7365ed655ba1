package unnamed;

/*
Represents one item in the downloaded news feed.
*/
public final class FeedItem {

	/**
	 * Only the constructor's fields are set; status and the three time fields start at zero.
	 */
	public int feedId, itemId, ranking, status;

	public long createdTime, lastUpdated, fetchTime;

	public int priority;

	public String title, description, link;

	public FeedItem(int feedId, int itemId, String title, String description, String link, int priority, int ranking) {
		this.feedId = feedId;
		this.itemId = itemId;
		this.title = title;
		this.description = description;
		this.link = link;
		this.priority = priority;
		this.ranking = ranking;
	}
}
