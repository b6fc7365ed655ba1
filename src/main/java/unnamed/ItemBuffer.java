package unnamed;

/** Small buffer of names and values. */
final class ItemBuffer {

    /**
     * names and values are parallel arrays, fixed at three pairs.
     */
    int count;
    String[] names = new String[3];
    int[] values = new int[3];
}
