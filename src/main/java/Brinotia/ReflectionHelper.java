/*
 * Finds, once at class load, a public Throwable method that takes one Throwable, and lets callers
 * invoke it on a target throwable. The method name is decrypted from stored DES ciphertext with
 * keys derived from SELECTOR_KEY. Any failure in that setup is rethrown unchanged and stops the
 * class from loading. invokeSafely does nothing when EncryptedStrings.isEnabled() returns 0 or no
 * method was found, and it swallows any exception from the reflective call.
 */
package Brinotia;

import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Legacy reflection helper (deprecated).
 */
@Deprecated
public final class ReflectionHelper {

    private static final long BASE_KEY = -365266199301655934L;
    private static final long QUALIFIER_KEY = -5118920865772445715L;
    private static final long SELECTOR_KEY = BitShuffleKey.combine(
            BASE_KEY,
            QUALIFIER_KEY,
            null
    ).step(80609446825647L);

    private static final String ENCRYPTED_METHOD_NAME = "";

    private static final String METHOD_NAME;
    private static final Method CACHED_METHOD;

    static {
        try {
            // Both keys are derived from the selector key
            long cipherKey = SELECTOR_KEY ^ 0x666f2b05f1c4L;
            long lookupKey = cipherKey ^ 0xb0662b0db69L;
            METHOD_NAME = decrypt(ENCRYPTED_METHOD_NAME, cipherKey).intern();
            // getMethod reads METHOD_NAME, so this lookup must come after the decrypt above.
            CACHED_METHOD = getMethod(new Object[]{Long.valueOf(lookupKey)});
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original throwable without wrapping it, even a checked one,
            // so class initialization fails with that cause.
            throw sneakyThrow(thrown);
        }
    }

    private ReflectionHelper() {
    }

    public static void invokeSafely(Object[] args) {
        // args must hold, in order, the target Throwable, a Long key and the argument Throwable.
        // Other types fail with ClassCastException, and a null key fails with NullPointerException
        // when it is unboxed.
        Throwable target = (Throwable) args[0];
        long key = (Long) args[1];
        Throwable argument = (Throwable) args[2];
        long qualifier = SELECTOR_KEY ^ key;
        if (EncryptedStrings.isEnabled() == 0 || CACHED_METHOD == null) {
            return;
        }
        try {
            CACHED_METHOD.invoke(target, argument);
        } catch (Exception ignored) {
            // Intentionally ignored.
        }
    }

    private static Method getMethod(Object[] args) {
        long key = (Long) args[0];
        long qualifier = SELECTOR_KEY ^ key;
        try {
            // getMethod sees only public methods, inherited ones included; a missing method yields
            // null rather than an exception.
            return Throwable.class.getMethod(METHOD_NAME, Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static String decrypt(String data, long key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        byte[] bytes = new byte[8];
        // Packs the long big-endian into the 8-byte DES key: shifting left by 8*i and then right
        // by 56 keeps byte i, so key 0x0102030405060708 gives bytes 01 through 08.
        bytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            bytes[i] = (byte) (key << (i * 8) >>> 56);
        }
        SecretKey key1 = keyFactory.generateSecret(new DESKeySpec(bytes));
        // The IV is all zero bytes; doFinal also strips the PKCS5 padding.
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        cipher.init(Cipher.DECRYPT_MODE, key1, iv);
        // ISO-8859-1 maps each char 0-255 to exactly one byte, so the ciphertext bytes pass
        // through unchanged.
        byte[] encoded = data.getBytes("ISO-8859-1");
        byte[] decoded = cipher.doFinal(encoded);
        return decodeModifiedUtf8(decoded);
    }

    /**
     * Decodes one-, two- and three-byte sequences into chars; the buffer sized to the byte count
     * suffices because each char consumes at least one byte.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int i = 0;
        char[] chars = new char[bytes.length];
        int count = 0;
        int length = bytes.length;
        while (i < length) {
            int first = bytes[i++] & 0xFF;
            if (first < 0xC0) {
                chars[count++] = (char) first;
            } else if (first < 0xE0) {
                char c = (char) ((first & 0x1F) << 6);
                int next = bytes[i++] & 0x3F;
                c = (char) (c | next);
                chars[count++] = c;
            } else if (i < length - 1) {
                char c = (char) ((first & 0x0F) << 12);
                int next = bytes[i++] & 0x3F;
                c = (char) (c | (next << 6));
                next = bytes[i++] & 0x3F;
                c = (char) (c | next);
                chars[count++] = c;
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * The cast to T is erased, so the throwable propagates as itself; the RuntimeException return
     * type lets callers write "throw sneakyThrow(...)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
