package unnamed;

/** Marks a listener for item changes of a page. */
public interface ItemChangeListener {
}
