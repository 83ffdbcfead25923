package Brinotia;

import java.net.InetAddress;
import java.util.Collection;

/**
 * Builds the request settings of a {@link Condition2}. Each setter takes its value
 * as the first argument and returns this builder.
 */
public final class RequestBuilder {
    /**
     * Booleans not given a start value begin false: expect-continue, stale connection checks and
     * circular redirects.
     */
    private boolean expectContinueEnabled;
    private Endpoint proxy;
    private InetAddress localAddress;
    private boolean staleConnectionCheckEnabled;
    private String cookieSpec;
    /**
     * Redirects, relative redirects and authentication start enabled, and the redirect limit
     * starts at 50.
     */
    private boolean redirectsEnabled = true;
    private boolean relativeRedirectsAllowed = true;
    private boolean circularRedirectsAllowed;
    private int maxRedirects = 50;
    private boolean authenticationEnabled = true;
    private Collection targetPreferredAuthSchemes;
    private Collection proxyPreferredAuthSchemes;
    /**
     * All three timeouts start at -1 and stay there until set.
     */
    private int connectionRequestTimeout = -1;
    private int connectTimeout = -1;
    private int socketTimeout = -1;

    public RequestBuilder setExpectContinueEnabled(Object[] args) {
        // Each setter unboxes its argument, so a null Boolean or Integer throws
        // NullPointerException.
        expectContinueEnabled = (Boolean) args[0];
        return this;
    }

    public RequestBuilder setProxy(Object[] args) {
        // Null is stored as given for the proxy, the local address and the cookie spec.
        proxy = (Endpoint) args[0];
        return this;
    }

    public RequestBuilder setLocalAddress(Object[] args) {
        localAddress = (InetAddress) args[0];
        return this;
    }

    public RequestBuilder setStaleConnectionCheckEnabled(Object[] args) {
        staleConnectionCheckEnabled = (Boolean) args[0];
        return this;
    }

    public RequestBuilder setCookieSpec(Object[] args) {
        cookieSpec = (String) args[0];
        return this;
    }

    public RequestBuilder setRedirectsEnabled(Object[] args) {
        redirectsEnabled = (Boolean) args[0];
        return this;
    }

    public RequestBuilder setRelativeRedirectsAllowed(Object[] args) {
        relativeRedirectsAllowed = (Boolean) args[0];
        return this;
    }

    public RequestBuilder setCircularRedirectsAllowed(Object[] args) {
        circularRedirectsAllowed = (Boolean) args[0];
        return this;
    }

    public RequestBuilder setMaxRedirects(Object[] args) {
        // There is no range check: a zero or negative limit is stored as given.
        maxRedirects = (Integer) args[0];
        return this;
    }

    public RequestBuilder setAuthenticationEnabled(Object[] args) {
        authenticationEnabled = (Boolean) args[0];
        return this;
    }

    public RequestBuilder setTargetPreferredAuthSchemes(Object[] args) {
        // The collection is kept by reference, so later changes by its owner show in built
        // settings.
        targetPreferredAuthSchemes = (Collection) args[0];
        return this;
    }

    public RequestBuilder setProxyPreferredAuthSchemes(Object[] args) {
        proxyPreferredAuthSchemes = (Collection) args[0];
        return this;
    }

    public RequestBuilder setConnectionRequestTimeout(Object[] args) {
        connectionRequestTimeout = (Integer) args[0];
        return this;
    }

    public RequestBuilder setConnectTimeout(Object[] args) {
        connectTimeout = (Integer) args[0];
        return this;
    }

    public RequestBuilder setSocketTimeout(Object[] args) {
        // There is no range check; any int, including negatives other than -1, is stored.
        socketTimeout = (Integer) args[0];
        return this;
    }

    public Condition2 build(Object[] args) {
        // Settings copies each field, so setter calls after build leave earlier results unchanged,
        // apart from the shared collections.
        return new Settings(this);
    }

    /** The settings a builder held when it was built. */
    private static final class Settings implements Condition2 {
        private final boolean expectContinueEnabled;
        private final Endpoint proxy;
        private final InetAddress localAddress;
        private final boolean staleConnectionCheckEnabled;
        private final String cookieSpec;
        private final boolean redirectsEnabled;
        private final boolean relativeRedirectsAllowed;
        private final boolean circularRedirectsAllowed;
        private final int maxRedirects;
        private final boolean authenticationEnabled;
        private final Collection targetPreferredAuthSchemes;
        private final Collection proxyPreferredAuthSchemes;
        private final int connectionRequestTimeout;
        private final int connectTimeout;
        private final int socketTimeout;

        /**
         * The constructor and copy must list the same fields; a field added to the builder needs
         * both.
         */
        Settings(RequestBuilder b) {
            expectContinueEnabled = b.expectContinueEnabled;
            proxy = b.proxy;
            localAddress = b.localAddress;
            staleConnectionCheckEnabled = b.staleConnectionCheckEnabled;
            cookieSpec = b.cookieSpec;
            redirectsEnabled = b.redirectsEnabled;
            relativeRedirectsAllowed = b.relativeRedirectsAllowed;
            circularRedirectsAllowed = b.circularRedirectsAllowed;
            maxRedirects = b.maxRedirects;
            authenticationEnabled = b.authenticationEnabled;
            targetPreferredAuthSchemes = b.targetPreferredAuthSchemes;
            proxyPreferredAuthSchemes = b.proxyPreferredAuthSchemes;
            connectionRequestTimeout = b.connectionRequestTimeout;
            connectTimeout = b.connectTimeout;
            socketTimeout = b.socketTimeout;
        }

        @Override
        public boolean test(Object[] args) {
            // Settings only carry values, and test always throws UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public RequestBuilder copy(Object[] args) {
            // Returns a new builder holding these values, so variants can be built without
            // changing these settings.
            RequestBuilder b = new RequestBuilder();
            b.expectContinueEnabled = expectContinueEnabled;
            b.proxy = proxy;
            b.localAddress = localAddress;
            b.staleConnectionCheckEnabled = staleConnectionCheckEnabled;
            b.cookieSpec = cookieSpec;
            b.redirectsEnabled = redirectsEnabled;
            b.relativeRedirectsAllowed = relativeRedirectsAllowed;
            b.circularRedirectsAllowed = circularRedirectsAllowed;
            b.maxRedirects = maxRedirects;
            b.authenticationEnabled = authenticationEnabled;
            b.targetPreferredAuthSchemes = targetPreferredAuthSchemes;
            b.proxyPreferredAuthSchemes = proxyPreferredAuthSchemes;
            b.connectionRequestTimeout = connectionRequestTimeout;
            b.connectTimeout = connectTimeout;
            b.socketTimeout = socketTimeout;
            return b;
        }

        @Override
        public int getConnectTimeout(Object[] args) {
            return connectTimeout;
        }

        @Override
        public int getConnectionRequestTimeout(Object[] args) {
            return connectionRequestTimeout;
        }

        @Override
        public int getMaxRedirects(Object[] args) {
            return maxRedirects;
        }

        @Override
        public int getSocketTimeout(Object[] args) {
            return socketTimeout;
        }

        @Override
        public boolean isAuthenticationEnabled(Object[] args) {
            return authenticationEnabled;
        }

        @Override
        public boolean isCircularRedirectsAllowed(Object[] args) {
            return circularRedirectsAllowed;
        }

        @Override
        public boolean isExpectContinueEnabled(Object[] args) {
            return expectContinueEnabled;
        }

        @Override
        public boolean isRedirectsEnabled(Object[] args) {
            return redirectsEnabled;
        }

        @Override
        public boolean isRelativeRedirectsAllowed(Object[] args) {
            return relativeRedirectsAllowed;
        }

        @Override
        public boolean isStaleConnectionCheckEnabled(Object[] args) {
            return staleConnectionCheckEnabled;
        }
    }
}
