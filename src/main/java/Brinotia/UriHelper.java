package Brinotia;

import java.net.URI;

/** URI helpers. */
final class UriHelper {
    private UriHelper() {
    }

    /** Arguments: URI, key. The host an absolute URI names, or null. */
    static Endpoint extractEndpoint(Object[] args) {
        URI uri = (URI) args[0];
        // Relative URIs and URIs without a host, e.g. mailto:, give null.
        if (uri == null || !uri.isAbsolute() || uri.getHost() == null) {
            return null;
        }
        // The port is -1 when the URI names none; no scheme default is filled in.
        return new Endpoint(uri.getHost(), uri.getPort(), uri.getScheme());
    }
}
