/*
 * Supplies a Handler with a fixed name decoded once at class load, an isEnabled that always
 * returns true, an onStart that only reads its arguments, and a finish that calls apply(true) on
 * the target as a SessionHandler.
 */
package Brinotia;

@Immutable(value = Mutability.IMMUTABLE)
public class StaticNameHandler implements Handler {
    private static final String name;
    
    // XOR-decodes the name with a rotating seven-value key
    static {
        final char[] charArray = "".toCharArray();
        final int length = charArray.length;
        int n = 0;
        int n2 = 68;
        // With a length of 0 or 1 the flag starts at 1, so the length check runs before any char
        // is touched.
        int n3 = (length <= 1) ? 0 : 1;
        while (true) {
            if (n3 == 0) {
                int n4 = n2;
                int n5 = n;
                while (true) {
                    final int n7;
                    switch (n % 7) {
                        case 0: {
                            n7 = 81;
                            break;
                        }
                        case 1: {
                            n7 = 28;
                            break;
                        }
                        case 2: {
                            n7 = 19;
                            break;
                        }
                        case 3: {
                            n7 = 75;
                            break;
                        }
                        case 4: {
                            n7 = 118;
                            break;
                        }
                        case 5: {
                            n7 = 9;
                            break;
                        }
                        default: {
                            n7 = 105;
                            break;
                        }
                    }
                    // Each char is XORed with 68 XOR a value picked by position mod 7; position 0
                    // uses 68 ^ 81 = 21, and position 7 uses the same value.
                    charArray[n5] = (char)(charArray[n5] ^ (n4 ^ n7));
                    ++n;
                    // n2 stays 68, so the inner loop always exits after one char and the outer
                    // loop rechecks n against the length.
                    if (n2 != 0) {
                        break;
                    }
                    n4 = n2;
                    n5 = n2;
                }
                n3 = 1;
                continue;
            }
            if (length <= n) {
                break;
            }
            n3 = 0;
        }
        name = new String(charArray).intern();
    }
    
    @Override
    public void finish(final Object[] args) throws HandlerException {
        final long key = (long)args[0];
        final HandlerTarget target = (HandlerTarget)args[1];
        final String entryName = (String)args[2];
        final int[] table = ArrayStateHolder.getTable();
        // It returns without acting only when the shared table is null and the target is not a
        // SessionHandler; in every other case the target is cast and told apply(true).
        if (table == null && !(target instanceof SessionHandler)) {
            return;
        }
        ((SessionHandler)target).apply(new Object[] { true });
    }
    
    @Override
    public void onStart(final Object[] args) throws HandlerException {
        // The arguments are read but nothing is done with them.
        final FileEntry fileEntry = (FileEntry)args[0];
        final long key = (long)args[1];
        final Invoker3 invoker = (Invoker3)args[2];
    }
    
    @Override
    public boolean isEnabled(final Object[] args) {
        final FileEntry fileEntry = (FileEntry)args[0];
        final Invoker3 invoker = (Invoker3)args[1];
        final long key = (long)args[2];
        return true;
    }
    
    @Override
    public String getName(final Object[] args) {
        final long key = (long)args[0];
        // The key is ignored; every call returns the same interned name.
        return StaticNameHandler.name;
    }
    
    private static HandlerException passThrough(final HandlerException ex) {
        return ex;
    }
}
