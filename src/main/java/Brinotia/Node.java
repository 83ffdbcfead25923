package Brinotia;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A named value with a path, a domain, a version, an expiry date, attributes and the date it
 * was created.
 */
class Node implements Event, ExpiryHolder {
    private final String name;
    private final String value;
    private final Date created;
    private final Map<String, String> attributes = new HashMap<>();
    private String path;
    private String domain;
    private int version;
    private Date expiry;

    Node(long key, String name, String value) {
        this.name = name;
        this.value = value;
        // Creation time is fixed here; getDate returns this same Date object each time.
        this.created = new Date();
    }

    @Override
    public String getName(Object[] args) {
        return name;
    }

    @Override
    public String getValue(Object[] args) {
        return value;
    }

    @Override
    public int size(Object[] args) {
        // Size reports the version number, which stays 0 until setVersion is called.
        return version;
    }

    /** args[0]: key, args[1]: the Date to test against. */
    @Override
    public boolean isExpired(Object[] args) {
        Date date = (Date) args[1];
        // No expiry means never expired; an expiry equal to the test date already counts as
        // expired.
        return expiry != null && expiry.getTime() <= date.getTime();
    }

    @Override
    public int[] getLevels(Object[] args) {
        return null;
    }

    /** The date this node was created. */
    public Date getDate(Object[] args) {
        return created;
    }

    /** args[0]: the path. */
    public void setPath(Object[] args) {
        path = (String) args[0];
    }

    public String getPath(Object[] args) {
        return path;
    }

    /** args[0]: key, args[1]: the domain. */
    public void setDomain(Object[] args) {
        // The domain is the second argument, unlike setPath, which takes the first.
        domain = (String) args[1];
    }

    public String getDomain(Object[] args) {
        return domain;
    }

    @Override
    public String getScope(Object[] args) {
        // Scope and origin are the path and the domain, and both are null until set.
        return path;
    }

    @Override
    public String getOrigin(Object[] args) {
        return domain;
    }

    /** args[0]: name, args[1]: value. */
    public void setAttribute(Object[] args) {
        attributes.put((String) args[0], (String) args[1]);
    }

    public String getAttribute(Object[] args) {
        return attributes.get((String) args[0]);
    }

    /** args[0]: the Integer version. */
    public void setVersion(Object[] args) {
        // Unboxing a null Integer here throws NullPointerException.
        version = (Integer) args[0];
    }

    @Override
    public void setExpiryDate(Object[] args) {
        expiry = (Date) args[0];
    }
}
