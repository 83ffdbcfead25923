package Brinotia;

/**
 * Turns encoded text into its decoded form.
 */
interface Decryptor {
    /** args[0]: key, args[1]: the value to decode. */
    Object decrypt(Object[] args) throws DecryptionException;

    /** args[0]: the string to decode, args[1]: key. */
    String decode(Object[] args) throws DecryptionException;

    /** Same as {@link #decrypt(Object[])}. */
    default Object validateString(Object[] args) throws DecryptionException {
        // Here the key comes first, the reverse of decode's order; args are passed on unchanged.
        return decrypt(args);
    }
}
