/*
 * Decrypts stored strings in two DES passes and formats socket addresses into a StringBuilder.
 * Class initialization runs loadStrings, which decrypts length-prefixed chunks with a key
 * scheduled from KEY. decryptString maps a caller index to a slot, decrypts that entry again with
 * a key built from its argument, and caches the text. appendAddress passes decryptString results,
 * as messages, to Checks.requireNonNull.
 */
package Brinotia;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class DesStrings {

    /**
     * Results of the first decryption pass; decryptString decrypts an entry again before returning
     * it.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled plaintext per slot, sized like the array loadStrings returns, so a remapped
     * index must be 0 or 1.
     */
    private static final String[] decryptedCache;
    /**
     * Field initializers run in textual order, so KEY is set before the static block calls
     * loadStrings, which depends on it.
     */
    private static final long KEY = KeyDerivation.combine(7324550576467246883L, 3482242665337133585L, null).step(244204548696271L);
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IvParameterSpec; this class
     * never removes entries.
     */
    private static final Map threadCiphers = new HashMap<>(13);

    static {
        try {
            encryptedStrings = loadStrings();
        } catch (Throwable t) {
            // Because this runs in a static initializer, the JVM wraps any non-Error throwable in
            // ExceptionInInitializerError.
            throw sneakyThrow(t);
        }
        decryptedCache = new String[2];
    }

    public static void appendAddress(final Object[] args) {
        final StringBuilder sb = (StringBuilder) args[0];
        final SocketAddress address = (SocketAddress) args[1];
        final long key = ((long) args[2]) ^ KEY;
        final long checkKey = key ^ 0xCF6E3F7DB27L;
        final int state = Checks.state();

        // A nonzero Checks.state() makes the method append nothing.
        if (state != 0) {
            return;
        }
        Checks.requireNonNull(new Object[] {checkKey, sb, decryptString(10175, 0x39E4E3CC24CEE7ACL ^ key)});
        Checks.requireNonNull(new Object[] {checkKey, address, decryptString(15486, 0x111D7658CBEEFC6CL ^ key)});
        if (address instanceof InetSocketAddress) {
            final InetSocketAddress inetAddress = (InetSocketAddress) address;
            final InetAddress host = inetAddress.getAddress();
            sb.append(host != null ? host.getHostAddress() : null)
                    .append(':')
                    .append(inetAddress.getPort());
            // state is always 0 at this point, so this always returns; only other SocketAddress
            // types reach the append below.
            if (key <= 0 || state == 0) {
                return;
            }
        }
        sb.append(address);
    }

    private static String[] loadStrings() throws Exception {
        final long schedule = KEY ^ 0x3fb014501f4L;
        final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        final SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        final byte[] k = new byte[8];
        // k holds schedule's bytes big-endian: 0x0102030405060708 gives {1,2,...,8}.
        k[0] = (byte) (schedule >>> 56);
        for (int i = 1 ; i < 8; ++i) {
            k[i] = (byte) (schedule << i * 8 >>> 56);
        }
        final DESKeySpec dks = new DESKeySpec(k);
        final SecretKey key = skf.generateSecret(dks);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

        final String[] keys = new String[2];
        final String result = "";
        final int length = result.length();
        char c = 16;
        int i = 0;
        int index = -1;
        // The first chunk is 16 chars long; every later chunk is preceded by its length
        while (true) {
            // The pre-increment skips the length char read on the previous pass; on the first pass
            // it moves index from -1 to 0.
            index++;
            keys[i++] = decodeBytes(cipher.doFinal(result.substring(index, index + c).getBytes("ISO-8859-1"))).intern();
            if ((index += c) >= length) {
                break;
            }
            // The char after each chunk gives the next chunk's length, so a value of 24 reads the
            // following 24 chars.
            c = result.charAt(index);
        }
        return keys;
    }

    /**
     * Bytes below 0xC0 become one char, 0xC0 to 0xDF lead a two-byte char, and higher leads a
     * three-byte char; a three-byte lead without two following bytes is dropped.
     */
    private static String decodeBytes(final byte[] bytes) {
        final int len;
        int c;
        int j = 0;
        final char[] chars = new char[len = bytes.length];
        int i = 0;
        while (i < len) {
            if ((c = 0xFF & bytes[i]) < 192) {
                chars[j++] = (char) c;
                i += 1;
            } else if (c < 224) {
                // 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                chars[j++] = (char) (((char) (c & 31) << 6) | ((char) (bytes[i + 1] & 0x3F)));
                i += 2;
            } else if (i < len - 2) {
                chars[j++] = (char) (((char) (c & 15) << 12) | ((char) (bytes[i + 1] & 63) << 6) | ((char) (bytes[i + 2] & 63)));
                i += 3;
            } else {
                i += 1;
            }
        }
        return new String(chars, 0, j);
    }

    /**
     * Decrypt DES encrypted Strings
     */
    private static String decryptString(int index, final long key) {
        try {
            // XOR with key's low 15 bits and a constant unmasks the caller's index into a slot of
            // both arrays.
            index = (index ^ (int) (key & 0x7FFF) ^ 0x7177);
            // Only the first call for a slot decrypts; later calls return the cached text whatever
            // key they pass.
            if (decryptedCache[index] == null) {
                Object[] ciphers;
                try {
                    final Long threadId = Thread.currentThread().getId();
                    if ((ciphers = (Object[]) threadCiphers.get(threadId)) == null) {
                        ciphers = new Object[3];
                        ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, ciphers);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/kq", e);
                }

                final byte[] k = new byte[8];
                k[0] = (byte) (key >>> 56);
                for (int i = 1 ; i < 8; ++i) {
                    k[i] = (byte) (key << i * 8 >>> 56);
                }
                final DESKeySpec dks = new DESKeySpec(k);
                final SecretKey desKey = ((SecretKeyFactory) ciphers[1]).generateSecret(dks);

                ((Cipher) ciphers[0]).init(Cipher.DECRYPT_MODE, desKey, (IvParameterSpec) ciphers[2]);
                // ISO-8859-1 maps each char from 0 to 255 back to one byte, recovering the stored
                // ciphertext.
                final byte[] bytes = encryptedStrings[index].getBytes("ISO-8859-1");
                decryptedCache[index] = decodeBytes(((Cipher) ciphers[0]).doFinal(bytes));
            }
            return decryptedCache[index];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast lets checked throwables pass undeclared; the return type only lets
        // callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
