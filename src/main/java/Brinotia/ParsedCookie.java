package Brinotia;

import java.util.HashMap;
import java.util.Map;

/**
 * A cookie parsed from a header element.
 */
public class ParsedCookie implements CookieData {
    private final String name;
    private final String value;
    private final Map attributes = new HashMap();
    private String path;
    private String domain;

    /**
     * The key argument is not kept.
     */
    public ParsedCookie(long key, String name, String value) {
        this.name = name;
        this.value = value;
    }

    public void setPath(Object[] args) {
        this.path = (String) args[0];
    }

    /** Arguments: domain, key. */
    public void setDomain(Object[] args) {
        // Domain is the first argument here; Node.setDomain takes it second.
        this.domain = (String) args[0];
    }

    /** Arguments: name, value. */
    public void setAttribute(Object[] args) {
        // The map is raw, and a repeated name replaces the earlier value.
        this.attributes.put(args[0], args[1]);
    }
}
