package Brinotia;

/**
 * Tests on char sequences. Arguments: key, char sequence.
 */
public final class Check {
    private Check() {
    }

    public static boolean isEmpty(Object[] args) {
        CharSequence chars = (CharSequence) args[1];
        // Whitespace-only text is not empty here; isBlank treats it as blank.
        return chars == null || chars.length() == 0;
    }

    public static boolean isBlank(Object[] args) {
        CharSequence chars = (CharSequence) args[1];
        if (chars == null) {
            return true;
        }
        for (int i = 0; i < chars.length(); i++) {
            if (!Character.isWhitespace(chars.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same answer as isBlank: true for null, empty or all-whitespace text.
     */
    public static boolean check(Object[] args) {
        return isBlank(args);
    }
}
