package Brinotia;

public interface ItemSource {
    /** args: key; the length of the content, negative if not known. */
    long read(Object[] args);

    /** args: key; the item telling the content's encoding, or null. */
    Item getItem(Object[] args);
}
