/*
 * Wraps one public static String-to-String method found by reflection, whose class and method
 * names come from an encrypted string table. The static block decrypts the packed table into
 * cipherTexts when the class loads. decryptString turns an id and a long key into a slot index,
 * decrypts that entry with DES on first use and caches the plain text. The constructor resolves
 * the method once; call and invoke then pass the first argument to it and return its String
 * result.
 */
package Brinotia;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@MutabilityHint(value = Mutability.IMMUTABLE)
@Deprecated
public class MethodInvoker implements Invoker {

    /**
     * Computed once at class load and XORed into the table key and into every key the constructor
     * passes to decryptString, so the constructor's key argument must match it for the right
     * entries to be found.
     */
    private static final long key = BitShuffleKey.combine(1666738597719825227L, -479063380439916797L, null).step(92919044900475L);
    private final Method method;

    public MethodInvoker(final long key) throws ClassNotFoundException {
        final Class<?> clazz = Class.forName(decryptString(    20640,     0x76a4ff6545401469l ^ MethodInvoker.key ^ key));
        try {
            this.method = clazz.getMethod(decryptString(    19630,    0xe2ee82d2d1f8866l ^ MethodInvoker.key ^ key), String.class);
        } catch (final SecurityException e) {
            // Reflection failures become IllegalStateException, so the constructor declares only
            // ClassNotFoundException.
            throw new IllegalStateException(e.getMessage(), e);
        } catch (final NoSuchMethodException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public Object call(final Object[] args) {
        return invoke(args);
    }

    @Override
    public String invoke(final Object[] args) {
        final String address = (String) args[0];
        final long key = (Long) args[1];
        try {
            // The method is invoked with a null receiver, so it must be static; only args[0]
            // reaches it.
            return (String) this.method.invoke(null, address);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (final InvocationTargetException e) {
            // The target's own exception is unwrapped and rethrown as a RuntimeException with the
            // same message and cause, so callers never see InvocationTargetException.
            final Throwable cause = e.getCause();
            throw new RuntimeException(cause.getMessage(), cause);
        }
    }

    private static final String[] cipherTexts;

    private static final String[] plainCache;

    // Decrypts the packed string table with a key derived from the class key.
    static {
        try {
            final long tableKey = key ^ 0x18fd59d6fa5cL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // The eight key bytes are the long in big-endian order: 0x0102030405060708 gives bytes
            // 01 through 08, because shifting left by j*8 and then unsigned right by 56 isolates
            // byte j.
            final byte[] keyBuf = new byte[8];
            keyBuf[0] = (byte) (tableKey >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBuf[j] = (byte) ((tableKey << (j * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBuf)), new IvParameterSpec(new byte[8]));
            final String[] texts = new String[2];
            int count = 0;
            final String packed = "";
            final int packedLength = ""
                    .length();
            // Entries are read as length-prefixed chunks. The first chunk is ' ' (32) chars long,
            // each later length is the char right after the previous chunk, and pos++ skips that
            // length char. The loop ends once pos reaches packedLength.
            char chunkLength = ' ';
            int pos = -1;
            while (true) {
                pos++;
                final String text = decodeUtf8(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                texts[count++] = text;
                if ((pos += chunkLength) >= packedLength) {
                    break;
                }
                chunkLength = packed.charAt(pos);
            }
            cipherTexts = texts;
            // plainCache has one slot per table entry and starts empty; decryptString fills it
            // lazily.
            plainCache = new String[2];
        } catch (final Throwable t) {
            // sneakyThrow returns RuntimeException only in type, so throw sneakyThrow(t) lets the
            // compiler see the block end while the original throwable, checked or not, propagates
            // unwrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Bytes below 0xC0 are copied as single chars, 0xC0 to 0xDF lead a two-byte pair, and higher
     * leads take three bytes. For example C3 A9 gives (0x03<<6)|0x29 = 0xE9. A three-byte lead in
     * the last two positions is dropped, which is why the result is cut to length.
     */
    private static String decodeUtf8(byte[] buffer) {
        char[] result = new char[buffer.length];
        int length = 0;
        for (int i = 0; i < result.length; i++) {
            int value = buffer[i] & 0xff;
            if (value < 0xc0) {
                result[length++] = (char) value;
            } else if (value < 0xE0) {
                result[length++] = (char) ((char) (value & 0x1F) << 6 | (char) (buffer[++i] & 0x3f));
            } else if (i < result.length - 2) {
                result[length++] = (char) ((char) (value & 0x0F) << 12 | (char) (buffer[++i] & 0x3f) << 6 | (char) (buffer[++i] & 0x3f));
            }
        }
        return new String(result, 0, length);
    }

    private static String decryptString(final int idOrLength, final long key) {
        // The low 15 bits of the key, XORed with the id and 0x2D21, pick the table slot shared by
        // cipherTexts and plainCache.
        final int cacheIndex = (int) (key & 0x7fff);
        final int arrayIndex = (cacheIndex ^ idOrLength ^ 0x00002D21);
        if (plainCache[arrayIndex] == null) {
            final String cipherText = cipherTexts[arrayIndex];
            try {

                Object[] cipherParts = null;

                try {
                    // Cipher objects are kept per thread id in ciphersByThread and created on a
                    // thread's first lookup, so each thread reinitializes its own Cipher rather
                    // than sharing one.
                    final Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[]) ciphersByThread.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[3];
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        ciphersByThread.put(threadId, cipherParts);
                    }
                } catch (final Exception e) {
                    throw new RuntimeException("Gleichgewichtsdichtegradientenzentrifugation/l8", e);
                }

                // The DES key is the lookup key's eight big-endian bytes, built as in the static
                // block and used with the same zero IV.
                byte[] keyBuf = new byte[8];
                keyBuf[0] = (byte) (key >>> 56);
                for (int j=1; j<8; ++j) {
                    keyBuf[j] = (byte) ((key << (j*8)) >>> 56);
                }
                DESKeySpec dks = new DESKeySpec(keyBuf);

                javax.crypto.SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(dks);

                ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);

                final byte[] cipherBytes = cipherText.getBytes("ISO-8859-1");
                plainCache[arrayIndex] = decodeUtf8(
                    ((Cipher) cipherParts[0]).doFinal(cipherBytes));
            } catch (final Throwable t) {
                throw sneakyThrow(t);
            }

        }
        return plainCache[arrayIndex];
    }

    // Rethrows any throwable without wrapping or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * This is declared after the static block, so it is initialized only after the table has been
     * decrypted; decryptString therefore depends on class initialization having finished.
     */
    private static final Map ciphersByThread = new HashMap(13);
}
