package Brinotia;

/**
 * The settings a {@link DefaultDecryptor} decodes with: category, precision, exactness and depth.
 */
public final class Snapshot {
    private final long key;
    private final Category category;
    private final Precision precision;
    private final boolean exact;
    private final int depth;

    public Snapshot(long key, Category category, Precision precision, boolean exact) {
        this(category, key, precision, exact, 0);
    }

    public Snapshot(Category category, long key, Precision precision, boolean exact, int depth) {
        this.key = key;
        this.category = category;
        this.precision = precision;
        this.exact = exact;
        this.depth = depth;
    }

    public Category getCategory(Object[] args) {
        return category;
    }

    public Precision getPrecision(Object[] args) {
        return precision;
    }

    public boolean isExact(Object[] args) {
        return exact;
    }

    public int getDepth(Object[] args) {
        return depth;
    }

    /** args: key, text. Gives the text as decoded under these settings. */
    public String evaluate(Object[] args) {
        return (String) args[1];
    }
}
