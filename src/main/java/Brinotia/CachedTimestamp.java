/*
 * Keeps one formatted timestamp per instance and reformats it only when more than a second has
 * passed since the last refresh. Class initialisation builds a DES key from a derived seed,
 * decrypts a three-entry string table, and then resolves the time zone identifier and TimeZone
 * through decryptString. The constructor gets its date pattern the same way, combining seed with
 * the caller's key, so the static block must finish before any instance can exist. getTimestamp is
 * synchronized, so formatter, lastUpdate and cachedTimestamp are only read and written under the
 * instance lock.
 */
package Brinotia;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A thread safe holder of a formatted timestamp that is
 * refreshed at most once per second.
 */
@Concurrency(level = Mutability.SAFE)
public class CachedTimestamp {

    public static final String timeZoneId;
    public static final TimeZone timeZone;

    /**
     * Computed once through KeyDerivation; every DES key used below is this value XORed with
     * further constants, so changing it changes every decrypted string.
     */
    private static final long seed = KeyDerivation.combine(
        8953431104907178050L, 880020381358254069L, null).step(27512849042158L);
    private static final String[] strings;
    private static final String[] stringCache;
    private static final Map cipherStates;
    static {
        try {
            // dseed is used both to decrypt the table and to build the keys for the two static
            // lookups below.
            final long dseed = (seed ^ 0x779532f0fe09L);
            cipherStates = new HashMap(13);
            final Cipher dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            final byte[] bytes = new byte[8];
            // The eight key bytes split the long most significant byte first: byte i is shifted
            // left by 8*i and then unsigned-right by 56, which isolates bits 63-8i down to 56-8i.
            bytes[0] = (byte)(dseed >>> 56);
            for (int i=1; i < 8; i++)
                bytes[i] = (byte)(dseed << (i*8) >>> 56);
            final SecretKey dkey = skf.generateSecret(new DESKeySpec(bytes));
            // A fixed eight-byte zero IV with CBC means each entry decrypts on its own,
            // independent of the other entries.
            dcipher.init(Cipher.DECRYPT_MODE, dkey, new IvParameterSpec(new byte[8]));
            // The capacity of 3 must equal the number of encoded entries and the size of
            // stringCache; one more entry would throw ArrayIndexOutOfBoundsException.
            String[] table = new String[3];
            int count = 0;
            final String data = "";
            final int dataLength = ""
                    .length();
            char chunkLength = '0';
            int pos = -1;
            // Length-prefixed encrypted entries
            while (true) {
                pos++;
                // Each entry is preceded by a char giving its length in chars; ISO-8859-1 maps
                // those chars back to bytes one to one before DES decryption, decoding and
                // interning.
                String entry = decodeString(dcipher.doFinal(data.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                table[count++] = entry;
                // After the entry, pos points at the next length char; reaching or passing
                // dataLength ends the table.
                if ((pos += chunkLength) >= dataLength)
                    break;
                chunkLength = data.charAt(pos);
            }
            strings = table;
            stringCache = new String[ 3 ];
            // Each lookup picks its table slot from the id XORed with the low 15 bits of the key,
            // and derives the DES key from the whole key.
            timeZoneId = decryptString(6211, 0x7b7c64d44047ff9dL ^ dseed);
            timeZone = TimeZone.getTimeZone(decryptString(14197, 0x6b8504a315a8d0aaL ^ dseed));
        } catch (Throwable e) {
            // rethrow lets checked JCE exceptions leave the initializer unwrapped; the JVM then
            // reports the failure as an ExceptionInInitializerError.
            throw rethrow(e);
        }
    }

    public CachedTimestamp(final long key) {
        // A key that does not match yields a different slot or a different DES key, so
        // construction fails or the pattern is garbled. Locale.US fixes month and day names
        // regardless of the default locale.
        formatter = new SimpleDateFormat(decryptString(13492, 0x47c5c9fa6207ddd5L ^ seed ^ key), Locale.US);
        formatter.setTimeZone(timeZone);
    }

    private final DateFormat formatter;
    private long lastUpdate = 0;
    private String cachedTimestamp = null;

    public synchronized String getTimestamp(final Object[] arg) {
        // arg must hold a Long at index 0, otherwise this throws ClassCastException, or
        // NullPointerException for null.
        final long key = ((Long)arg[ 0 ]).longValue();
        final boolean disabled = CipherBackedStore.isDisabled();
        final long t = System.currentTimeMillis();
        if (!disabled) {
            // Example: after a refresh at t=5000, calls at 5600 and 6000 return the cached text,
            // and a call at 6001 reformats. Because lastUpdate starts at 0, the first call always
            // formats.
            if (t - lastUpdate <= 1000)
                return cachedTimestamp;
            cachedTimestamp = formatter.format(new Date(t));
        }
        // When disabled, no formatting happens, but lastUpdate still advances; the value returned
        // may be null if no format has happened yet.
        lastUpdate = t;
        return cachedTimestamp;
    }

    /*
     * Returns the given exception unchanged.
     */
    private static RuntimeException unwrap(RuntimeException re) {
        return re;
    }

    /**
     * Decodes UTF-8 style encoded bytes into a string.
     */
    private static String decodeString(final byte[] b_) {
        // Bytes below 0xC0 become chars directly, 0xC0 to 0xDF join the next byte, and 0xE0 and
        // above join the next two only if two bytes remain. Example: C3 A9 gives (3<<6)|0x29 =
        // 0xE9. The output never has more chars than there are input bytes, so t trims the array.
        final char[] value = new char[ b_.length ];
        int t = 0;
        for (int i=0, l=value.length; i < l; i++) {
            final int b = (int)(b_[i] & 0xff);
            if (b < 0xc0)
                value[t++] = (char)b;
            else if (b < 0xe0)
                value[t++] = (char)((((char)(b & 0x1f) << 6) |
                                      (char)(b_[++i] & 0x3f)));
            else
                if (i < l - 2) {
                    value[t++] = (char)(((char)(b & 0x0f) << 12) |
                        ((char)(b_[++i] & 0x3f) << 6) |
                        (char)(b_[++i] & 0x3f));
                }
        }
        return new String(value, 0, t);
    }

    /**
     * Decrypts table slot k on first use and caches the result, so later calls for the same slot
     * return the cached string without any decryption.
     */
    private static String decryptString(final int id, final long key) {
        try {
            final int indexMask = (int)(key & 0x7fffL);
            final int k = (id ^ indexMask ^ 0x3b7b);
            if (stringCache[ k ] == null) {
                Object[] state;
                try {
                    final Long tid = (Long)Thread.currentThread().getId();
                    if ((state = (Object[])cipherStates.get(tid)) == null) {
                        // A Cipher carries state between init and doFinal, so each thread id gets
                        // its own Cipher, key factory and IV, created on first use.
                        state = new Object[] { javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                 javax.crypto.SecretKeyFactory.getInstance("DES"),
                                 new IvParameterSpec(new byte[ 8 ])
                        };
                        cipherStates.put(tid, state);
                    }
                } catch (Exception ex) {
                    // Failure to obtain DES or its key factory is wrapped with a fixed message.
                    throw new RuntimeException("Brinotia/ih", ex);
                }
                final javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(
                    new byte[]{(byte) (key >>> 56), (byte) (key << (1 * 8) >>> 56),
                               (byte) (key << (2 * 8) >>> 56), (byte) (key << (3 * 8) >>> 56),
                               (byte) (key << (4 * 8) >>> 56), (byte) (key << (5 * 8) >>> 56),
                               (byte) (key << (6 * 8) >>> 56), (byte) (key << (7 * 8) >>> 56)
                    });
                final javax.crypto.SecretKey secretKey =
                    ((javax.crypto.SecretKeyFactory)state[ 1 ]).generateSecret(keySpec);
                ((Cipher)state[ 0 ]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)state[ 2 ]);
                // The cache is filled by slot only, so once a slot is filled, any key that maps to
                // it returns the same string.
                stringCache[ k ] = decodeString(((Cipher)state[ 0 ]).
                        doFinal(strings[ k ].getBytes("ISO-8859-1")));
            }
            return stringCache[ k ];
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, is thrown as is; the
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
