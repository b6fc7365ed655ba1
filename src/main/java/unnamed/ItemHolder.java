/*
 * Holds a single FeedItem in the package-visible status field.
 */
package unnamed;

public class ItemHolder {
    FeedItem status;
}
