package Brinotia;

/**
 * A source item whose text is held in a block, starting at an offset.
 */
public interface BufferedSourceItem extends SourceItem {
    ByteBlock getBlock(Object[] args);

    /**
     * Where this item's text starts inside the block from getBlock.
     */
    int getOffset(Object[] args);
}
