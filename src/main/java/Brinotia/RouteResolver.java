package Brinotia;

/** Chooses the endpoint a connection goes through; ports are resolved by the locator. */
public abstract class RouteResolver {

    protected final Locator locator;

    protected RouteResolver(long key, Locator locator) {
        this.locator = locator;
    }

    /** Returns the endpoint to go through, or null to go direct. */
    protected Config2 selectEndpoint(Object[] args) throws DecodeException {
        // This base always goes direct; a subclass overrides this to pick an endpoint.
        return null;
    }
}
