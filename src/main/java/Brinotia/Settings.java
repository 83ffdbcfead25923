package Brinotia;

/** Buffer capacity, message limit and option bits of a session. */
public class Settings {
    /**
     * Capacity 8192, limit 1 << 20 = 1048576, no option bits.
     */
    public static final Settings DEFAULT = new Settings(8192, 1 << 20, 0);

    private final int capacity;
    private final int limit;
    private final int options;

    /**
     * No values are checked; zero or negative ones are stored as given.
     */
    public Settings(int capacity, int limit, int options) {
        this.capacity = capacity;
        this.limit = limit;
        this.options = options;
    }

    public int getCapacity(Object[] args) {
        return capacity;
    }

    public int getLimit(Object[] args) {
        return limit;
    }

    public int getOptions(Object[] args) {
        return options;
    }
}
