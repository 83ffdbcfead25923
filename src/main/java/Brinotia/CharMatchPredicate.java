/*
 * Tests a boxed argument array: the second element must be a one-character CharSequence, and that
 * character's presence in the fixed set must equal shouldMatch, unless Guard.probe() is true, in
 * which case only the length is checked.
 */
package Brinotia;

final class CharMatchPredicate implements Filter {
    final String chars;
    final boolean shouldMatch;

    CharMatchPredicate(String chars, boolean shouldMatch) {
        this.chars = chars;
        this.shouldMatch = shouldMatch;
    }

    @Override
    public boolean test(Object[] args) {
        ((Long)args[0]).longValue();
        CharSequence charSequence = (CharSequence)args[1];
        boolean probed = Guard.probe();
        if (probed) {
            return charSequence.length() == 1;
        }
        return charSequence.length() == 1 && CharMatchers.containsChar(this.chars, charSequence.charAt(0)) == this.shouldMatch;
    }
}
