/*
 * Argument checks that each read their inputs from an Object array at fixed positions per method,
 * throw IllegalArgumentException on failure and otherwise return the checked value where there is
 * a return type. Most failure messages are the caller's text followed by a suffix from decrypt,
 * keyed by the class-wide KEY XORed with the caller's salt and a per-call constant. The static
 * initializer fills the string table first, and decrypt later deciphers each entry again on demand
 * and caches it. The shared mode, changed with setMode, lets mode 0 switch off the checks that
 * consult getMode or probeMode.
 */
package Brinotia;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Logger {
    /**
     * Starts at 21, so the gated checks run until setMode(0) is called.
     */
    private static int mode = 21;
    /**
     * Class-wide base that each method XORs with its caller's salt before deriving the per-string
     * key.
     */
    private static final long KEY = KeySource.create(-2949153280036847963L, 6870838372450352416L, null).derive(12904332567363L);
    private static final String[] ENCRYPTED_STRINGS;
    private static final String[] DECRYPTED_STRINGS;
    /**
     * Per-thread cipher parts keyed by thread id: slot 0 the DES/CBC cipher, slot 1 the key
     * factory, slot 2 the IV.
     */
    private static final Map<Long, Object[]> CIPHER_CACHE = new HashMap<>(13);

    // Decrypts the length-prefixed string table once at class load
    static {
        try {
            // The table key is fixed for the class load, unlike the per-call keys decrypt
            // receives.
            long seed = KEY ^ 0x19f9c44d9daeL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i bytes then right by 56 isolates byte i from the top, so seed
                // 0x0102030405060708 yields key bytes 01 through 08.
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[10];
            int count = 0;
            String[] blobs = {"", ""};
            for (String blob : blobs) {
                int length = blob.length();
                // The first chunk is 40 chars long; each later chunk is preceded by one char
                // holding its length, which the index++ at the loop top steps over.
                int chunkLength = '(';
                int index = -1;
                while (true) {
                    index++;
                    String chunk = blob.substring(index, index + chunkLength);
                    // Reading the chunk as ISO-8859-1 maps each char to one byte before
                    // deciphering, decoding and interning.
                    decoded[count++] = decode(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    if ((index += chunkLength) >= length) {
                        break;
                    }
                    chunkLength = blob.charAt(index);
                }
            }
            ENCRYPTED_STRINGS = decoded;
            // Starts empty; decrypt fills each slot the first time it is asked for.
            DECRYPTED_STRINGS = new String[10];
        } catch (Throwable t) {
            // Rethrows whatever failed, checked or not, so class loading fails with the original
            // exception.
            throw sneakyThrow(t);
        }
    }

    /**
     * Layout [condition, salt, message]; a false condition throws with the message as given, with
     * no suffix appended.
     */
    public static void checkTrue(Object[] args) {
        boolean condition = (Boolean) args[0];
        long salt = (Long) args[1];
        String message = (String) args[2];
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Layout [condition, format, salt, formatArgs]; the Object[] in slot 3 is spread as the
     * format's arguments.
     */
    public static void checkTrueFormatted(Object... args) {
        boolean condition = (Boolean) args[0];
        String format = (String) args[1];
        long salt = (Long) args[2];
        Object[] formatArgs = (Object[]) args[3];
        if (!condition) {
            throw new IllegalArgumentException(String.format(format, formatArgs));
        }
    }

    /**
     * Layout [salt, condition, format, value]; value is passed as the single format argument.
     */
    public static void checkTrueWithValue(Object[] args) {
        long salt = (Long) args[0];
        boolean condition = (Boolean) args[1];
        String format = (String) args[2];
        Object value = args[3];
        if (!condition) {
            throw new IllegalArgumentException(String.format(format, value));
        }
    }

    /**
     * Same layout and null check as requireNonNull, with the returned value dropped.
     */
    public static void log(Object[] args) {
        requireNonNull(args);
    }

    /**
     * Layout [salt, value, message]; returning the value lets a caller check and assign in one
     * expression.
     */
    public static Object requireNonNull(Object[] args) {
        long salt = (Long) args[0];
        Object value = args[1];
        String message = (String) args[2];
        long key = KEY ^ salt;
        if (value == null) {
            throw new IllegalArgumentException(message + decrypt(5886, 0x48ee0fbcbb0b0c6bL ^ key));
        }
        return value;
    }

    /**
     * Delegates exactly like log and ignores the result.
     */
    public static void checkNotNull(Object[] args) {
        requireNonNull(args);
    }

    /**
     * Layout [salt, sequence, message]. Null and empty inputs fail with different table suffixes;
     * checkKey is the salted key handed on to CharSequenceChecks.
     */
    public static CharSequence requireNonEmptyChars(Object[] args) {
        long salt = (Long) args[0];
        CharSequence sequence = (CharSequence) args[1];
        String message = (String) args[2];
        long key = KEY ^ salt;
        long checkKey = key ^ 0x3983460b5fafL;
        // A non-zero probe skips every check
        if (probeMode() != 0) {
            return sequence;
        }
        if (sequence == null) {
            throw new IllegalArgumentException(message + decrypt(7231, 0x303d45b7e331c25L ^ key));
        }
        // A false result from CharSequenceChecks.isEmpty returns the input; true falls through to
        // the throw below.
        if (!CharSequenceChecks.isEmpty(new Object[]{checkKey, sequence})) {
            return sequence;
        }
        throw new IllegalArgumentException(message + decrypt(17335, 0xfe98b4cc2a2c3aeL ^ key));
    }

    /**
     * Layout [sequence, message, salt]; not gated by mode. Fails on null and whenever
     * CharSequenceChecks.hasWhitespace reports true.
     */
    public static CharSequence requireNonNullChars(Object[] args) {
        CharSequence sequence = (CharSequence) args[0];
        String message = (String) args[1];
        long salt = (Long) args[2];
        long key = KEY ^ salt;
        long checkKey = key ^ 0x230ddd9758adL;
        if (sequence == null) {
            throw new IllegalArgumentException(message + decrypt(7231, 0x303c2a6aafae9a2L ^ key));
        }
        if (CharSequenceChecks.hasWhitespace(new Object[]{checkKey, sequence})) {
            throw new IllegalArgumentException(message + decrypt(19751, 0x2c43fcfc0c0738b8L ^ key));
        }
        return sequence;
    }

    /**
     * Layout [sequence, salt, message]; not gated by mode.
     */
    public static CharSequence requireNonEmptyString(Object[] args) {
        CharSequence sequence = (CharSequence) args[0];
        long salt = (Long) args[1];
        String message = (String) args[2];
        long key = KEY ^ salt;
        long checkKey = key ^ 0x380f0ad85422L;
        if (sequence == null) {
            throw new IllegalArgumentException(message + decrypt(7231, 0x303fbe68654a530L ^ key));
        }
        // check first holds the length and later the blank flag, so one throw below serves both
        // cases.
        int check = sequence.length();
        // With a negative key the raw length decides on its own
        if (key >= 0L) {
            // For key >= 0 an empty sequence throws its own suffix, and otherwise check becomes 1
            // only when CharSequenceChecks.isBlank is true; with key < 0, "ab" gives check 2 and
            // throws while "" passes.
            if (check == 0) {
                throw new IllegalArgumentException(message + decrypt(12031, 0x49b4d8981e8897f5L ^ key));
            }
            check = CharSequenceChecks.isBlank(new Object[]{checkKey, sequence}) ? 1 : 0;
        }
        if (check != 0) {
            throw new IllegalArgumentException(message + decrypt(11857, 0x365ce7e6282c9758L ^ key));
        }
        return sequence;
    }

    /**
     * Layout [salt, collection, message]; in mode 0 even a null collection is returned.
     */
    public static Collection requireNonEmptyCollection(Object[] args) {
        long salt = (Long) args[0];
        Collection collection = (Collection) args[1];
        String message = (String) args[2];
        long key = KEY ^ salt;
        // A non-zero probe skips every check
        if (probeMode() != 0) {
            return collection;
        }
        if (collection == null) {
            throw new IllegalArgumentException(message + decrypt(7231, 0x303b4eb4d74cb6eL ^ key));
        }
        if (!collection.isEmpty()) {
            return collection;
        }
        throw new IllegalArgumentException(message + decrypt(12031, 0x49b49795d5a8f9abL ^ key));
    }

    /**
     * Layout [salt, value, message]; zero fails too, so 0 and -1 throw while 1 is returned.
     */
    public static int requirePositiveInt(Object[] args) {
        long salt = (Long) args[0];
        int value = (Integer) args[1];
        String message = (String) args[2];
        long key = KEY ^ salt;
        // Mode zero skips the check
        if (getMode() == 0) {
            return value;
        }
        if (value > 0) {
            return value;
        }
        throw new IllegalArgumentException(message + decrypt(15389, 0x49ab258ec822f5c0L ^ key));
    }

    /**
     * Layout [value, message, salt], a different order from the int version.
     */
    public static long requirePositiveLong(Object[] args) {
        long value = (Long) args[0];
        String message = (String) args[1];
        long salt = (Long) args[2];
        long key = KEY ^ salt;
        // Mode zero skips the check
        if (getMode() == 0) {
            return value;
        }
        if (value > 0L) {
            return value;
        }
        throw new IllegalArgumentException(message + decrypt(18026, 0xf20c9931d6166bbL ^ key));
    }

    /**
     * Layout [value, salt, message]; never gated by mode, and 0 passes.
     */
    public static int requireNonNegativeInt(Object[] args) {
        int value = (Integer) args[0];
        long salt = (Long) args[1];
        String message = (String) args[2];
        long key = KEY ^ salt;
        if (value < 0) {
            throw new IllegalArgumentException(message + decrypt(14943, 0x7abe96f0d1fd529aL ^ key));
        }
        return value;
    }

    /**
     * Layout [value, message, salt]; -1 throws, 0 is returned.
     */
    public static long requireNonNegativeLong(Object[] args) {
        long value = (Long) args[0];
        String message = (String) args[1];
        long salt = (Long) args[2];
        long key = KEY ^ salt;
        // A non-zero probe skips the check
        if (probeMode() != 0) {
            return value;
        }
        if (value >= 0L) {
            return value;
        }
        throw new IllegalArgumentException(message + decrypt(7446, 0x76af85ed648ea779L ^ key));
    }

    /**
     * Writes the shared mode read by getMode and probeMode.
     */
    public static void setMode(int i) {
        mode = i;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Maps mode 0 to 26 and any other mode to 0, so callers testing for non-zero skip their checks
     * exactly when mode is 0.
     */
    public static int probeMode() {
        return getMode() == 0 ? 26 : 0;
    }

    // Modified UTF-8 style decoding of the decrypted bytes
    private static String decode(byte[] bytes) {
        // Bytes under 192 become one char; 192 to 223 start a two-byte form of 5 plus 6 bits, so
        // C3 A9 yields U+00E9; 224 and up take 4+6+6 bits from three bytes, but only when two more
        // bytes remain, otherwise the lead byte is dropped.
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int value = 0xff & bytes[i];
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                chars[count++] = (char) (high | (char) (bytes[i] & 0x3f));
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                chars[count++] = (char) (middle | (char) (bytes[i] & 0x3f));
            }
        }
        // count can end below length because each multi-byte form emits one char.
        return new String(chars, 0, count);
    }

    // Lazily decrypts one table entry with a per-thread cipher
    private static String decrypt(int id, long key) {
        try {
            // The id, the key's low 15 bits and a fixed constant together pick the table slot, so
            // a different salt selects a different slot.
            int index = id ^ (int) (key & 0x7fffL) ^ 0x752b;
            if (DECRYPTED_STRINGS[index] == null) {
                Object[] cipherParts;
                try {
                    // A Cipher holds state between init and doFinal, so each thread gets its own
                    // set, created on first use and reused afterwards.
                    Long threadId = Thread.currentThread().getId();
                    cipherParts = CIPHER_CACHE.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[3];
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        CIPHER_CACHE.put(threadId, cipherParts);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/bO", e);
                }
                byte[] keyBytes = new byte[8];
                // Same most-significant-first byte split as the static initializer, applied to the
                // per-call key.
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
                ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
                // ISO-8859-1 turns the stored chars back into the exact bytes they came from.
                byte[] bytes = ENCRYPTED_STRINGS[index].getBytes("ISO-8859-1");
                // Later calls for the same slot return this cached text without touching the
                // cipher.
                DECRYPTED_STRINGS[index] = decode(((Cipher) cipherParts[0]).doFinal(bytes));
            }
            return DECRYPTED_STRINGS[index];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to a type parameter is unchecked, so a checked Throwable leaves without a throws
     * clause; the RuntimeException return type lets callers write throw sneakyThrow(t) so the
     * compiler sees the block end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
