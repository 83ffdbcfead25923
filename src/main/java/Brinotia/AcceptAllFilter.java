/*
 * A Filter that unboxes and casts its first two arguments, then accepts every input by returning
 * true.
 */
package Brinotia;

final class AcceptAllFilter implements Filter {

    @SuppressWarnings("unused")
    @Override
    public boolean accept(final Object[] args) {
        final long key = (long) args[0];
        final CharSequence pathName = (CharSequence) args[1];
        return true;
    }
}
