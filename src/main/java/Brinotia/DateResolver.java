/*
 * Parses a date string against a stored set of names and hands the parsed Date to an ExpiryHolder,
 * raising a CacheException when the inputs are unusable. Message text comes from a static table of
 * DES-encrypted strings. The static initializer decrypts this table once, and decryptString
 * decrypts single entries on first use and caches them. Every key is the class seed, or the key
 * passed in properties[0], XORed with a fixed constant, so callers must pass the matching key for
 * each lookup to land on a valid index.
 */
package Brinotia;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Immutable(Mutability.IMMUTABLE)
public class DateResolver extends ArrayStateHolder implements Expirable {

    private final String[] names;

    @SuppressWarnings("ConstantConditions")
    public DateResolver(final String[] names, final long shift) {
        super();
        // The names are checked through EncryptedStrings.requireNonNull together with a key and a
        // message derived from the seed and shift before they are stored.
        final long mixed = seed ^ shift;
        final long checkKey = mixed ^ 0x66d4d403898cL;
        String message = decryptString(10075, 0x738bd20dd1d90795L ^ mixed);
        EncryptedStrings.requireNonNull(new Object[]{checkKey, names, message});
        this.names = names;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void process(Object[] properties) throws CacheException {
        // properties must hold a Long key, an ExpiryHolder and a String in that order; a wrong
        // type fails with ClassCastException before the try block.
        final long key        = (long) properties[0];
        final ExpiryHolder    holder = (ExpiryHolder) properties[1];
              String   date = (String) properties[2];
        try {
            final long checkKey = key ^ 0x7948071e9d56L;
            final long parseKey = key ^ 0x33922c9e5ec1L;
            final int[] table = getTable();
            String message = decryptString(50, 0x9f5d6d1a771b420L ^ key);
            EncryptedStrings.requireNonNull(new Object[]{checkKey, holder, message});

            // This throws only when both the table and the date are null; if just one is null,
            // processing continues.
            if (table == null && date == null)
                throw new CacheException(decryptString(3565, 0x2f677dc7925739f8L ^ key));

            // Parsing runs before the table check, so DateParser is invoked even when a non-null
            // table later ends processing.
            Date parsed = DateParser.parse(new Object[]{date, names, parseKey});

            // a non-null table ends processing without delivering the date
            if (table != null)
                return;
            if (parsed == null)
                throw new CacheException(decryptString(4830, 0x11988a2289a7a6c9L ^ key) + date);

            holder.accept(new Object[]{parsed});
        } catch (CacheException ce) {
            // wrapException returns its argument unchanged, so the original exception propagates.
            throw wrapException(ce);
        }
    }

    @Override
    public String describe(Object[] properties) {
        // properties[0] must be a Long, because it selects and decrypts the description.
        return decryptString(26481, 0x3973aa9ae98ef6aeL ^ (long) properties[0]);
    }

    private static CacheException wrapException(CacheException ce) {
        return ce;
    }

    /**
     * seed is declared above the static block, so it is already computed when that block derives
     * its DES key; declared below, the block would read 0.
     */
    private static final long seed =
           BitShuffleKey.combine(5211087690365642168L, -4941826127023247738L, null).step(217022261859308L);
    private static final String[] strings;
    private static final String[] cache;

    /**
     * One entry is added per thread id that calls decryptString and none is ever removed.
     */
    private static final Map threadCache = new HashMap(13);

    // Decrypts the encrypted string table with a DES key derived from the seed
    static {
        try {
            final long key = seed ^ 0x629d4f1c4264L;
            final Cipher           standard = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory secret   = SecretKeyFactory.getInstance("DES");
            byte[] bytes = new byte[8];
            // The key's eight bytes are laid out big-endian: for k=1, shifting left by 8 and then
            // right by 56 yields the second-highest byte.
            bytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++)
                bytes[k] = (byte) (key << k * 8 >>> 56);

            standard.init(Cipher.DECRYPT_MODE, secret.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Both blocks fill this one five-slot array, and i keeps counting across them.
            String[] out = new String[5];
            int i = 0;
            String dst = "";
            int limit = "".length();
            // Each later record length is read from the char at offset, and the offset++ at the
            // top of the next pass skips that char.
            char size = '\u0010';
            int offset = -1;
            processA1: while (true) {
                offset++;
                String buffer = dst.substring(offset, offset + size);
                int phase = -1;
                while (true) {
                    String decoded = decodeModifiedUtf8(standard.doFinal(buffer.getBytes("ISO-8859-1"))).intern();
                    // phase -1 handles the first block and moves on to a second block with an
                    // initial length of 64. phase 0 handles that second block and publishes the
                    // table when it runs out.
                    switch (phase) {
                        case 0:
                            out[i++] = decoded;
                            if ((offset += size) < limit) {
                                size = dst.charAt(offset);
                                break;
                            }
                            strings = out;
                            // cache has the same length as strings, so decryptString can index
                            // both with the same value.
                            cache   = new String[5];
                            break processA1;
                        default:
                            out[i++] = decoded;
                            if ((offset += size) < limit) {
                                size = dst.charAt(offset);
                                continue processA1;
                            }
                            // switch to the second block of encrypted data
                            dst = "";
                            limit = "".length();
                            size = '@';
                            offset = -1;
                            break;
                    }
                    offset++;
                    buffer = dst.substring(offset, offset + size);
                    phase = 0;
                }
            }
        } catch (Throwable ex) {
            // Any failure here aborts class initialization.
            throw sneakyThrow(ex);
        }
    }

    private static String decodeModifiedUtf8(byte[] data) {
        int len;
        int ch;
        int pos           = 0;
                                char [] chars;
        // Every char takes at least one byte, so byte count bounds the output, and pos trims it.
        chars = new char[len = data.length];
        for  (int i = 0; i < len; i++) {
            // Example: bytes 0xC3 0xA9 take the two-byte branch, giving (3<<6)|41 = 233. A
            // three-byte lead with fewer than two bytes after it is dropped.
            if (((ch = data[i] & 0xFF) < 192))
                chars[pos++] = (char) ch;
            else if (ch < 224)
                chars[pos++] = (char) ((ch & 31) << 6 | data[++i] & 63);
            else if (i < len - 2)
                chars[pos++] = (char) ((ch & 15) << 12 | (data[++i] & 63) << 6 | data[++i] & 63);
        }
        return new String(chars, 0, pos);
    }

    private static String decryptString(int index, long xorKey) {
        try {
            // Only the low 15 bits of the key affect the index, while all 64 bits form the DES
            // key.
            index ^= (int) (xorKey & 0x7fffL) ^ 0x4303;

            if (cache[index] == null) {
                Object[] val;
                try {
                    // one cipher set per thread
                    Long longValue = Thread.currentThread().getId();
                    val = (Object[]) threadCache.get(longValue);
                    if (val == null) {
                        val = new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])};
                        threadCache.put(longValue, val);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("Brinotia/jT", ex);
                }
                byte[] bytes = new byte[8];
                bytes[0] = (byte) (xorKey >>> 56);
                for (int i = 1; i < 8; i++)
                    bytes[i] = (byte) (xorKey << i * 8 >>> 56);
                SecretKey secret = ((SecretKeyFactory) val[1]).generateSecret(new DESKeySpec(bytes));
                ((Cipher) val[0]).init(Cipher.DECRYPT_MODE, secret, (IvParameterSpec) val[2]);
                // ISO-8859-1 maps each char back to exactly one byte, which recovers the raw
                // ciphertext.
                bytes = strings[index].getBytes("ISO-8859-1");
                cache[index] = decodeModifiedUtf8(((Cipher) val[0]).doFinal(bytes));
            }
            return cache[index];
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked throwables pass through undeclared. The return type
        // lets callers write throw at the call site.
        throw (T) thrown;
    }
}
