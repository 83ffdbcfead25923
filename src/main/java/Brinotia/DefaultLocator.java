package Brinotia;

/** The endpoint's own port, else the scheme's default port. */
public class DefaultLocator implements Locator {
    public static final DefaultLocator INSTANCE = new DefaultLocator();

    /** Arguments: key, endpoint. */
    @Override
    public int resolvePort(Object[] args) {
        Config2 endpoint = (Config2) args[1];
        int port = endpoint.getPort(new Object[0]);
        // Zero or a negative port counts as unset, so -1 falls through to the scheme default.
        if (port > 0) {
            return port;
        }
        String scheme = endpoint.getScheme(new Object[0]);
        // Any scheme other than https, null included, gets 80.
        return "https".equalsIgnoreCase(scheme) ? 443 : 80;
    }

    @Override
    public int weigh(Object[] args) {
        throw new UnsupportedOperationException();
    }
}
