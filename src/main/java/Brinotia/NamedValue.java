package Brinotia;

/**
 * A plain name/value pair.
 */
public class NamedValue implements Attribute {
    private final String name;
    private final String value;

    /**
     * The key argument is not kept.
     */
    public NamedValue(long key, String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName(Object[] args) {
        return this.name;
    }

    @Override
    public String getValue(Object[] args) {
        return this.value;
    }

    @Override
    public String toString() {
        // A null value prints as the bare name, for example "a" rather than "a=null".
        return this.value == null ? this.name : this.name + "=" + this.value;
    }
}
