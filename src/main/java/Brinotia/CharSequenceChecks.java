package Brinotia;

/** Checks on char sequences. Arguments: key, sequence. */
final class CharSequenceChecks {
    private CharSequenceChecks() {
    }

    static boolean isEmpty(Object[] args) {
        CharSequence sequence = (CharSequence) args[1];
        return sequence == null || sequence.length() == 0;
    }

    static boolean hasWhitespace(Object[] args) {
        // Unlike isEmpty and isBlank, a null sequence throws here; an empty one gives false.
        CharSequence sequence = (CharSequence) args[1];
        for (int i = 0; i < sequence.length(); i++) {
            if (Character.isWhitespace(sequence.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    static boolean isBlank(Object[] args) {
        CharSequence sequence = (CharSequence) args[1];
        // Null counts as blank, and so does an empty sequence, since the loop never runs.
        if (sequence == null) {
            return true;
        }
        for (int i = 0; i < sequence.length(); i++) {
            if (!Character.isWhitespace(sequence.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
