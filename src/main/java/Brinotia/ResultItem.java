package Brinotia;

/** An item parsed from its block: the name before the colon, the value after it. */
public class ResultItem implements Item, NamedRecord {
    private final ByteBlock block;
    private final String name;
    private final int valuePos;

    public ResultItem(ByteBlock block, long key) {
        // Checked before toString() so a null block fails with this message instead of a
        // NullPointerException.
        if (block == null) {
            throw new IllegalArgumentException("Char array buffer may not be null");
        }
        String text = block.toString();
        // The first colon splits name from value, so the value may hold colons: "Host: a:80" gives
        // name "Host", valuePos 5.
        int colon = text.indexOf(':');
        if (colon == -1) {
            throw new IllegalArgumentException("Invalid header: " + text);
        }
        String head = text.substring(0, colon).trim();
        // A name made only of blanks trims to empty and is rejected like a missing colon.
        if (head.isEmpty()) {
            throw new IllegalArgumentException("Invalid header: " + text);
        }
        this.block = block;
        this.name = head;
        // An offset into the block's text, not a copy, so getValue reflects the block as it is
        // when called.
        this.valuePos = colon + 1;
    }

    public String getName(Object[] args) {
        return name;
    }

    public String getValue(Object[] args) {
        // Rebuilt from the block and trimmed on each call: " a:80" becomes "a:80".
        return block.toString().substring(valuePos).trim();
    }

    @Override
    public String asString(Object[] args) {
        return getValue(args);
    }

    @Override
    public ByteBlock getBlock(Object[] args) {
        return block;
    }

    @Override
    public int getOffset(Object[] args) {
        return valuePos;
    }

    @Override
    public ByteBlock toBlock(Object[] args) {
        return block;
    }

    @Override
    public int position(Object[] args) {
        return valuePos;
    }

    @Override
    public <T> T getFractions(Object[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getKind(Object[] args) {
        return name;
    }

    @Override
    public String getMethod(Object[] args) {
        return name;
    }

    @Override
    public <T> T getParts(Object[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPath(Object[] args) {
        return getValue(args);
    }

    @Override
    public String name(Object[] args) {
        return name;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
