package Brinotia;

public enum ProxyType {
    /**
     * Ordinals: TARGET is 0 and PROXY is 1; keep this order where ordinals are stored.
     */
    TARGET, PROXY
}
