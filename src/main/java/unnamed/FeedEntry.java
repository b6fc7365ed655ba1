package unnamed;

/**
 * Storage struct for the fields of a feed item
 */
final class FeedEntry {

    /** Item / entry headline */
    String title;
    
    /** Item / entry summary */
    String summary;
    
    /** Item / entry URL */
    String link;
    
    /** Item / entry guid */
    String itemGuid;
        
    /** Enclosure media type */
    String enclosureType;

    /** Enclosure length in bytes */
	String enclosureLength;

	/** Item / entry duration */
	String mediaDuration;

	/** Item / entry date */
	String dateText;

	/** Item / entry image URL */
	String pictureUrl;

	/** Image height */
	int pictureHeight;

	/** Image width plus the gap before the text beside it */
	int pictureWidth;
}
