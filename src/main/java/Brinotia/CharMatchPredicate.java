package Brinotia;

final class CharMatchPredicate implements Filter {
    final String bContent;
    final boolean shouldMatch;

    CharMatchPredicate(String string, boolean bl) {
        this.bContent = string;
        this.shouldMatch = bl;
    }

    @Override
    public boolean test(Object[] objectArray) {
        ((Long)objectArray[0]).longValue();
        CharSequence charSequence = (CharSequence)objectArray[1];
        boolean bl = Guard.probe();
        if (bl) {
            return charSequence.length() == 1;
        }
        return charSequence.length() == 1 && CharMatchers.containsChar(this.bContent, charSequence.charAt(0)) == this.shouldMatch;
    }
}
