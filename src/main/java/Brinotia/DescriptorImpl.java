package Brinotia;

/** A constant of a name and a value. */
public class DescriptorImpl implements ConstantInfo {
    private final String name;
    private final String value;

    /**
     * The key parameters are not kept. Only a null name is rejected; the value may be null.
     */
    public DescriptorImpl(char keyHigh, String name, short keyMid, String value, int keyLow) {
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    public String getClassName(Object[] args) {
        return name;
    }

    public String getDescriptor(Object[] args) {
        return value;
    }

    @Override
    public String toString() {
        // With a null value the text is the name followed by ": ".
        return value == null ? name + ": " : name + ": " + value;
    }
}
