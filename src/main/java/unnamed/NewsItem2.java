package unnamed;

/**
 * Storage struct for the fields of a feed item
 */
final class NewsItem2 {

    /** Item / entry headline */
    String title;
    
    /** Item / entry summary */
    String summary;
    
    /** Item / entry URL */
    String link;
    
    /** Item / entry image URL */
    String imageUrl;
        
    /** Item / entry date */
    String pubDate;

    /** Item / entry categories */
	String category;

	/** Item / entry author */
	String author;

	/** Item / entry content */
	String content;

	/** Item / entry guid */
	String guid;

	/** The position of the item */
	int position;

	/** Item count */
	int count;
}
