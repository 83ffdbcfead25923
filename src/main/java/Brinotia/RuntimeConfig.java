package Brinotia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * Checks a host name against the names a certificate gives: its common names
 * and its subject alternative names.
 */
public abstract class RuntimeConfig {

    protected RuntimeConfig(long key) {
    }

    /** Checks the host (args: host, key, common names, alternative names). */
    public abstract void apply(Object[] args) throws SSLException;

    /**
     * Checks the host against the first common name and all alternative names
     * (args: host, common names, key, alternative names, strict). A name "*.suffix"
     * matches a host that ends with ".suffix"; when strict, only with one more label.
     *
     * @throws SSLException when there is no name or none matches
     */
    protected final void store(Object[] args) throws SSLException {
        String host = (String) args[0];
        String[] commonNames = (String[]) args[1];
        long key = (Long) args[2];
        String[] alternatives = (String[]) args[3];
        boolean strict = (Boolean) args[4];
        List<String> names = new ArrayList<>();
        // Only the first common name counts; any others are ignored.
        if (commonNames != null && commonNames.length > 0 && commonNames[0] != null) {
            names.add(commonNames[0]);
        }
        if (alternatives != null) {
            for (String name : alternatives) {
                if (name != null) {
                    names.add(name);
                }
            }
        }
        // A certificate giving no usable name matches no host.
        if (names.isEmpty()) {
            throw new SSLException(host);
        }
        // Locale.ROOT keeps the case folding independent of the default locale; both sides are
        // trimmed and folded alike.
        String target = host.trim().toLowerCase(Locale.ROOT);
        for (String name : names) {
            String pattern = name.trim().toLowerCase(Locale.ROOT);
            if (pattern.startsWith("*.")) {
                // The suffix keeps its leading dot: "*.a.com" gives ".a.com", so "xa.com" cannot
                // match.
                String suffix = pattern.substring(1);
                // Host "x.a.com" leaves label "x"; host "a.com" does not end with ".a.com" and
                // leaves "".
                String label = target.endsWith(suffix) ? target.substring(0, target.length() - suffix.length()) : "";
                // An empty label never matches; "y.x.a.com" leaves "y.x", accepted only when not
                // strict.
                if (label.length() > 0 && (!strict || label.indexOf('.') < 0)) {
                    return;
                }
            } else if (pattern.equals(target)) {
                return;
            }
        }
        throw new SSLException(host);
    }
}
