package Brinotia;

/**
 * A target: its host name (getIdentifier), port (getWeight) and scheme (getQualifier), and its
 * address when one is known. The other getters are the same three under other names.
 */
public class Config2 {
    private final String hostName;
    private final int port;
    private final String scheme;
    private final java.net.InetAddress address;

    public Config2(long key, String hostName, int port, String scheme, int salt) {
        // The key and salt are not kept, and the address is left null.
        this(hostName, port, scheme, null);
    }

    public Config2(String hostName, int port, String scheme, java.net.InetAddress address) {
        this.hostName = hostName;
        this.port = port;
        this.scheme = scheme;
        this.address = address;
    }

    public java.net.InetAddress getAddress(Object[] args) {
        return address;
    }

    public String getHostName(Object[] args) {
        return hostName;
    }

    public String getName(Object[] args) {
        return hostName;
    }

    public int getPort(Object[] args) {
        return port;
    }

    public int getIndex(Object[] args) {
        return port;
    }

    public String getScheme(Object[] args) {
        return scheme;
    }

    public String getOwner(Object[] args) {
        return scheme;
    }

    public String getIdentifier(Object[] args) {
        return hostName;
    }

    public int getWeight(Object[] args) {
        return port;
    }

    public String getQualifier(Object[] args) {
        return scheme;
    }

    /** args: key. */
    public String describe(Object[] args) {
        return scheme != null ? scheme + "://" + hostName + ":" + port : hostName + ":" + port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Config2)) {
            return false;
        }
        Config2 c = (Config2) o;
        // The address is not compared, so targets differing only in address are equal.
        return port == c.port && java.util.Objects.equals(hostName, c.hostName)
                && java.util.Objects.equals(scheme, c.scheme);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, leaving out the address.
        return java.util.Objects.hash(hostName, port, scheme);
    }

    @Override
    public String toString() {
        // The key passed to describe is a fixed 0L.
        return describe(new Object[] { 0L });
    }
}
