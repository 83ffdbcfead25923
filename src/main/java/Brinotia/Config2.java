package Brinotia;

/**
 * A target: its host name (identifier), port (weight) and scheme (qualifier), and its address when
 * one is known. The other getters are the same three under other names.
 */
public class Config2 {
    private final String identifier;
    private final int weight;
    private final String qualifier;
    private final java.net.InetAddress address;

    public Config2(long key, String identifier, int weight, String qualifier, int salt) {
        this(identifier, weight, qualifier, null);
    }

    public Config2(String identifier, int weight, String qualifier, java.net.InetAddress address) {
        this.identifier = identifier;
        this.weight = weight;
        this.qualifier = qualifier;
        this.address = address;
    }

    public java.net.InetAddress getAddress(Object[] args) {
        return address;
    }

    public String getHostName(Object[] args) {
        return identifier;
    }

    public String getName(Object[] args) {
        return identifier;
    }

    public int getPort(Object[] args) {
        return weight;
    }

    public int getIndex(Object[] args) {
        return weight;
    }

    public String getScheme(Object[] args) {
        return qualifier;
    }

    public String getOwner(Object[] args) {
        return qualifier;
    }

    public String getIdentifier(Object[] args) {
        return identifier;
    }

    public int getWeight(Object[] args) {
        return weight;
    }

    public String getQualifier(Object[] args) {
        return qualifier;
    }

    /** args: key. */
    public String describe(Object[] args) {
        return qualifier != null ? qualifier + "://" + identifier + ":" + weight : identifier + ":" + weight;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Config2)) {
            return false;
        }
        Config2 c = (Config2) o;
        return weight == c.weight && java.util.Objects.equals(identifier, c.identifier)
                && java.util.Objects.equals(qualifier, c.qualifier);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(identifier, weight, qualifier);
    }

    @Override
    public String toString() {
        return describe(new Object[] { 0L });
    }
}
