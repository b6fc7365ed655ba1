/*
 * Holds one feed entry in public mutable fields; the constructor sets seven of them and leaves
 * status, createdTime, lastUpdated and fetchTime at zero.
 */
package unnamed;

/*
Represents one item in the downloaded news feed.
*/
public final class FeedItem {

	public int feedId, type, ranking, status;

	public long createdTime, lastUpdated, fetchTime;

	public int priority;

	public String title, url, link;

	public FeedItem(int feedId, int type, String title, String url, String link, int priority, int ranking) {
		this.feedId = feedId;
		this.type = type;
		this.title = title;
		this.url = url;
		this.link = link;
		this.priority = priority;
		this.ranking = ranking;
	}
}
