package Brinotia;

import java.util.Set;
import java.util.regex.Pattern;

/** A name pattern with the keys it keeps (inclusive) or drops. */
class Rule {
    private final Pattern pattern;
    private final Set<String> keys;
    private final boolean inclusive;

    Rule(Pattern pattern, Set<String> keys, boolean inclusive, Object source) {
        this.pattern = pattern;
        this.keys = keys;
        this.inclusive = inclusive;
    }

    boolean matches(Object[] args) {
        // matches() needs the whole name to fit the pattern, not just a part of it; args[0] must
        // be a String.
        return pattern.matcher((String) args[0]).matches();
    }

    static boolean isInclusive(Rule rule) {
        return rule.inclusive;
    }

    static Set<String> getKeys(Rule rule) {
        return rule.keys;
    }
}
