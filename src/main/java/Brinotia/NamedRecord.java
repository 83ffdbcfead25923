package Brinotia;

/** An item kept as its raw block, with the offset where its value starts. */
public interface NamedRecord {
    ByteBlock getBlock(Object[] args);

    /**
     * The offset into the getBlock bytes where the value starts.
     */
    int getOffset(Object[] args);

    ByteBlock toBlock(Object[] args);

    int position(Object[] args);
}
