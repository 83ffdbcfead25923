package Brinotia;

/**
 * A host and port to connect to. The class also holds the shared name and flag tables, which stay
 * unset (null) unless a caller installs them.
 */
public class Config {
    /**
     * Static: shared by every Config and every thread, apart from host and port.
     */
    private static String[] names;
    private static String[] flags;

    private final String host;
    private final int port;

    public Config(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost(Object[] args) {
        return host;
    }

    public int getPort(Object[] args) {
        return port;
    }

    public static String[] getNames() {
        return names;
    }

    public static void setNames(String[] names) {
        // Keeps the caller's array itself, so later edits to it show through getNames.
        Config.names = names;
    }

    public static String[] getFlags() {
        return flags;
    }

    public static void setFlags(String[] flags) {
        Config.flags = flags;
    }
}
