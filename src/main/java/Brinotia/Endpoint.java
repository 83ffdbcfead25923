package Brinotia;

import java.util.Locale;

/** A target host: name, port (-1 for the scheme's default) and scheme. */
public final class Endpoint {
    private final String host;
    private final int port;
    private final String scheme;

    public Endpoint(String host, int port, String scheme) {
        this.host = host;
        this.port = port;
        // A null scheme becomes "http". The scheme is lower-cased, so "HTTPS" and "https" read
        // alike.
        this.scheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : "http";
    }

    @Override
    public String toString() {
        return port == -1 ? scheme + "://" + host : scheme + "://" + host + ":" + port;
    }
}
