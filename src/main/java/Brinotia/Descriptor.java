package Brinotia;

import java.util.Locale;

/**
 * The scope credentials apply to: host, port, realm and scheme. A null part
 * (port -1) stands for any.
 */
public final class Descriptor {
    private final String host;
    private final int port;
    private final String realm;
    private final String scheme;

    /** The key argument is the caller's and is not used. */
    public Descriptor(String host, int port, String realm, long key, String scheme) {
        // Host is lower-cased and scheme upper-cased with Locale.ROOT, so comparisons ignore case
        // and do not depend on the locale.
        this.host = host == null ? null : host.toLowerCase(Locale.ROOT);
        // Any negative port becomes -1, which means any port.
        this.port = port < 0 ? -1 : port;
        this.realm = realm;
        this.scheme = scheme == null ? null : scheme.toUpperCase(Locale.ROOT);
    }

    /**
     * Arguments: other scope, key. How well the other scope covers this one: -1 if
     * they clash, else 1 for the scheme, 2 for the realm, 4 for the port and 8 for
     * the host, added up over the parts both give alike.
     */
    public int coverage(Object[] args) {
        Descriptor that = (Descriptor) args[0];
        int factor = 0;
        // Equal parts add their weight, and two nulls count as equal. When one side is null the
        // part matches without adding. Two different non-null values clash.
        if (java.util.Objects.equals(scheme, that.scheme)) {
            factor += 1;
        } else if (scheme != null && that.scheme != null) {
            return -1;
        }
        if (java.util.Objects.equals(realm, that.realm)) {
            factor += 2;
        } else if (realm != null && that.realm != null) {
            return -1;
        }
        if (port == that.port) {
            factor += 4;
        } else if (port != -1 && that.port != -1) {
            return -1;
        }
        if (java.util.Objects.equals(host, that.host)) {
            factor += 8;
        } else if (host != null && that.host != null) {
            return -1;
        }
        // Example: same host, same port, one realm null, both schemes null gives 8 + 4 + 1 = 13.
        return factor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Descriptor)) {
            return false;
        }
        Descriptor that = (Descriptor) o;
        return port == that.port && java.util.Objects.equals(host, that.host)
                && java.util.Objects.equals(realm, that.realm) && java.util.Objects.equals(scheme, that.scheme);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(host, port, realm, scheme);
    }

    @Override
    public String toString() {
        // A port of -1 is left out of the text.
        return (scheme != null ? scheme : "<any scheme>") + " '" + (realm != null ? realm : "<any realm>") + "'@"
                + (host != null ? host : "<any host>") + (port >= 0 ? ":" + port : "");
    }
}
