package Brinotia;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Base of GSS-API mechanisms: builds a security context for a service and returns
 * the token it yields for a challenge.
 */
public abstract class SecurityMechanismBase implements Record {
    /**
     * Null until setItem stores an item; contains() reports whether one is held.
     */
    private Item challenge;

    /** The port and host name options are taken by the subclasses' callers; the service name comes ready. */
    protected SecurityMechanismBase(boolean stripPort, long key, boolean useCanonicalHostname) {
    }

    /**
     * The three key parts are not used; the canonical host name option is always on.
     */
    protected SecurityMechanismBase(short keyHigh, int keyMiddle, int keyLow, boolean stripPort) {
        this(stripPort, 0L, true);
    }

    protected SecurityMechanismBase(long key) {
        this(true, key, true);
    }

    /** Arguments: challenge token, service name. */
    protected byte[] encryptWithName(Object[] args) throws GSSException {
        // Fills the key with 0 and passes null credentials, so createToken gets the four slots it
        // expects.
        return createToken(new Object[]{args[0], 0L, args[1], null});
    }

    /** Arguments: challenge token, key, service name, credentials. */
    protected abstract byte[] createToken(Object[] args) throws GSSException;

    /** Arguments: challenge token, mechanism, service name, key, credentials. The token the context yields. */
    protected byte[] buildContextToken(Object[] args) throws GSSException {
        // A null challenge starts the exchange with an empty input token.
        byte[] input = args[0] != null ? (byte[]) args[0] : new byte[0];
        Oid mechanism = (Oid) args[1];
        String serviceName = (String) args[2];
        GSSManager manager = GSSManager.getInstance();
        GSSName name = manager.createName("HTTP@" + serviceName, GSSName.NT_HOSTBASED_SERVICE);
        // Null credentials make GSS use the default credentials of the current subject.
        GSSContext context = manager.createContext(name.canonicalize(mechanism), mechanism, null,
                GSSContext.DEFAULT_LIFETIME);
        // Mutual authentication is requested, so the server must prove its identity as well.
        context.requestMutualAuth(true);
        // The returned token may be null when the context has nothing to send.
        return context.initSecContext(input, 0, input.length);
    }

    /** Arguments: parameter name, key. */
    public abstract String logEvent(Object[] args);

    /** Arguments: key. */
    public abstract String describe(Object[] args);

    /** Arguments: key. */
    public abstract String getName(Object[] args);

    public abstract boolean isSupported(Object[] args);

    /** Arguments: key. A GSS mechanism has no realm. */
    public String getTimestamp(Object[] args) {
        return null;
    }

    /** Arguments: key. Done once a challenge was taken. */
    public boolean contains(Object[] args) {
        // True once setItem stored a non-null item; a later null item makes it false again.
        return challenge != null;
    }

    /** Arguments: challenge item, key. */
    public void setItem(Object[] args) {
        challenge = (Item) args[0];
    }

    /** Arguments: credentials, request, context, key. */
    public Item execute(Object[] args) throws ExecutionFault {
        // Always throws; the message names the mechanism, using the key in args[3].
        throw new ExecutionFault(getName(new Object[]{args[3]}) + " authentication needs a challenge first");
    }
}
