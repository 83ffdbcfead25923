package Brinotia;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

/**
 * Matches names against a list of names, where "*.rest" matches any one label followed by rest,
 * unless the name is on the list of exceptions.
 */
final class NameMatcher {
    private final Collection<String> exceptions;
    private final Collection<String> names;

    NameMatcher(Collection<String> exceptions, long key, Collection<String> names) {
        // Null collections become empty sets, so matches never meets a null collection.
        this.exceptions = exceptions != null ? exceptions : Collections.<String>emptySet();
        this.names = names != null ? names : Collections.<String>emptySet();
    }

    /** args[0]: the name, args[1]: key. */
    boolean matches(Object[] args) {
        String name = (String) args[0];
        if (name == null) {
            return false;
        }
        // One leading dot is dropped, so ".a.b" matches as "a.b".
        if (name.startsWith(".")) {
            name = name.substring(1);
        }
        // The lists must hold lowercase entries; ROOT avoids locale-specific case rules.
        name = name.toLowerCase(Locale.ROOT);
        // Exceptions are checked first, so they override exact and wildcard names alike.
        if (exceptions.contains(name)) {
            return false;
        }
        if (names.contains(name)) {
            return true;
        }
        int dot = name.indexOf('.');
        // Only the first label is wildcarded: "x.y.z" tries "*.y.z", never "*.z".
        return dot > 0 && names.contains("*" + name.substring(dot));
    }
}
