package Brinotia;

/** Char set helpers. */
final class CharMatchers {
    private CharMatchers() {
    }

    /** Tells whether the chars of set include c. */
    static boolean containsChar(String set, char c) {
        // An empty set contains nothing; a null set throws NullPointerException.
        return set.indexOf(c) >= 0;
    }
}
