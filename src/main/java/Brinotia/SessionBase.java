package Brinotia;

import java.nio.charset.Charset;

/** Base of the credential schemes: the charset of the credentials and whether a proxy asked. */
public abstract class SessionBase {
    private final Charset charset;
    private final ProxyType proxyType;
    private Item challenge;

    protected SessionBase(int keyHigh, Charset charset, int keyMid, byte keyLow) {
        // A null charset falls back to Charsets.DEFAULT, so getCharsetName never meets a null.
        this.charset = charset != null ? charset : Charsets.DEFAULT;
        // With no proxy type, isProxy is always false.
        this.proxyType = null;
    }

    protected SessionBase(ProxyType proxyType) {
        this.charset = Charsets.DEFAULT;
        this.proxyType = proxyType;
    }

    /** args: item, key; takes the challenge. */
    public void open(Object[] args) throws LookupException {
        Item item = (Item) args[0];
        // Checked before storing, so a null item leaves the earlier challenge in place.
        if (item == null) {
            throw new LookupException("Header may not be null");
        }
        this.challenge = item;
    }

    /** args: key, connection. */
    public String getCharsetName(Object[] args) {
        return charset.name();
    }

    /** args: key. */
    public boolean isProxy(Object[] args) {
        // Enum constants are singletons, so == is enough; a null type gives false.
        return proxyType == ProxyType.PROXY;
    }

    public abstract String getDescription(Object[] args);

    public abstract boolean isActive(Object[] args);

    public abstract boolean isReady(Object[] args);

    public abstract Item resolve(Object[] args) throws ExecutionFault;

    public abstract Item build(Object[] args) throws ExecutionFault;
}
