/*
 * Implements a codec whose working operation writes data gzip-compressed. writeCompressed passes a
 * key, the stream and a label to InternalErrorRemovalFilter.unwrap, wraps the stream in a
 * GZIPOutputStream, lets the delegate ContextHolder write into it, then closes it. Input is
 * refused, length is reported as -1 and isSupported answers true. Each method reads a long key
 * from its argument array, and text labels come from decryptString, which DES-decrypts entries of
 * a static table built at class load and caches each result.
 */
package Brinotia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CompressedStreamHandler extends AbstractCodec {

    /**
     * Computed once at class load. It feeds the constructor's key and the static initializer's DES
     * key, so it must stay above the static block.
     */
    private static final long KEY_SEED = KeyDerivation.combine(1364445803082187921L, 3698756261258220225L, null).derive(249544989150354L);


    public CompressedStreamHandler(final long key, final ContextHolder contextHolder) {
        // The caller's key is XORed with KEY_SEED and a fixed constant, so equal keys always give
        // the superclass equal values.
        super(KEY_SEED ^ key ^ 0x3E183A7AEFD6L, contextHolder);
    }

    @Override
    public ConstantInfo createDescriptor(final Object[] args) {
        final long key = (Long) args[0];
        // The top 16 bits of packed become the char, the next 16 bits become the short and the low
        // 32 bits become the int. For example, 0x0001000200000003 gives char 1, short 2 and int 3.
        final long packed = key ^ 0xACF34AB5D53L;
        return new DescriptorImpl((char) (packed >>> 48), decryptString(30172, 0x305D8C94497A8E68L ^ key),
                (short) (packed << 16 >>> 48), decryptString(698, 0x3F29018540F2F90CL ^ key), (int) (packed << 32 >>> 32));
    }

    @Override
    public long getLength(final Object[] args) {
        ((Long) args[0]).longValue();
        // The argument is only unboxed, so a non-Long throws ClassCastException and null throws
        // NullPointerException.
        return -1L;
    }

    @Override
    public boolean isSupported(final Object[] args) {
        ((Long) args[0]).longValue();
        return true;
    }

    @Override
    public InputStream openInput(final Object[] args) throws IOException {
        ((Long) args[0]).longValue();
        // Reading is not provided, so any call fails after the key is unboxed.
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeCompressed(Object[] args) throws IOException {
        final var out = (OutputStream) args[0];
        final long key = (Long) args[1];
        // The check gets its own derived key, while the delegate below receives the caller's
        // original key.
        final var checkKey = key ^ 0x39633D59D1E1L;
        final String string = decryptString(25767, 0x671AFDD29E2A1C8EL ^ key);
        final Object[] checkArgs = new Object[3];
        checkArgs[2] = string;
        checkArgs[1] = out;
        checkArgs[0] = checkKey;
        InternalErrorRemovalFilter.unwrap(checkArgs);
        // The delegate writes into gzip, not into out, so everything it produces is compressed.
        final var gzip = new GZIPOutputStream(out);
        final ContextHolder wrapped = this.delegate;
        final Object[] writeArgs = new Object[2];
        writeArgs[1] = key;
        writeArgs[0] = gzip;
        wrapped.writeCompressed(writeArgs);
        // Closing writes the gzip trailer, and GZIPOutputStream.close also closes out.
        gzip.close();
    }

    private static final String decodedLabel;

    /**
     * Ciphertext is held as ISO-8859-1 strings, one char per byte, so getBytes recovers the exact
     * bytes.
     */
    private static final String[] encryptedStrings;

    /**
     * This is a parallel cache, and a slot stays null until its index is first decrypted.
     */
    private static final String[] decryptedStrings;

    /**
     * Holds one set of cipher objects per thread id, since Cipher.init changes state. It must be
     * initialized before the static block, which calls decryptString.
     */
    private static final Map cipherCache = new HashMap(13);

    private static String decryptString(int index, long key) {
        try {
            // The index is scrambled with the key's low 15 bits. For example, with low bits 5,
            // index 17292 gives 17292 ^ 5 ^ 17289 = 0.
            index ^= (int) (key & 32767L) ^ 17289;
            if (decryptedStrings[index] == null) {
                Object[] encData;
                try {
                    final long tid = Thread.currentThread().getId();
                    encData = (Object[]) cipherCache.get(tid);
                    if (encData == null) {
                        encData = new Object[3];
                        encData[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        encData[1] = SecretKeyFactory.getInstance("DES");
                        encData[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(tid, encData);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("Brinotia/hj", ex);
                }
                final var keyBytes = new byte[8];
                // The key's bytes are taken big-endian, so 0x0102030405060708 yields bytes 01 to
                // 08.
                keyBytes[0] = (byte) (key >>> 56);
                for (var i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                final var keySpec = new DESKeySpec(keyBytes);
                final SecretKey secretKey = ((SecretKeyFactory) encData[1]).generateSecret(keySpec);
                ((Cipher) encData[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) encData[2]);
                final var encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
                // Caching means later calls with the same resolved index skip the cipher.
                decryptedStrings[index] = decodeUtf8(((Cipher) encData[0]).doFinal(encrypted));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            // Lets checked crypto and encoding exceptions leave undeclared.
            throw rethrow(t);
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 forms. Bytes below 192 pass through unchanged. For
     * example, C3 A9 gives (3 << 6) | 41 = 233, which is 'é'. A three-byte lead without two
     * following bytes is skipped.
     */
    private static String decodeUtf8(final byte[] utf8) {
        int outLen = 0;
        final int len = utf8.length;
        final var out = new char[len];
        for (var i = 0; i < len; ++i) {
            int c;
            if ((c = 255 & utf8[i]) < 192) {
                out[outLen++] = (char) c;
            } else if (c < 224) {
                out[outLen++] = (char) (((char) (c & 31) << 6) | (char) (utf8[++i] & 63));
            } else if (i < len - 2) {
                out[outLen++] = (char) (((char) (c & 15) << 12) | (char) (((char) (utf8[++i] & 63)) << 6) | (char) (utf8[++i] & 63));
            }
        }
        // The output can be shorter than the input because multibyte sequences collapse to one
        // char.
        return new String(out, 0, outLen);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the erased T is unchecked, so the compiler accepts throwing any Throwable
        // here.
        throw (T) thrown;
    }

    static {
        // Decrypts a table of length-prefixed chunks: each chunk's length is stored in the char
        // after the previous chunk. When the first segment ends, it moves to the second segment,
        // and after the second ends it publishes the results.
        try {
            final var key = KEY_SEED ^ 0x2A14250D5965L;
            final var cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final var keyFactory = SecretKeyFactory.getInstance("DES");
            final var keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (var i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            final var keySpec = new DESKeySpec(keyBytes);
            final SecretKey secretKey = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // All chunks from both segments share this array and count, so together they must not
            // exceed four.
            final String[] decrypted = new String[4];
            int count = 0;
            String strings = "";
            int stringsLength = strings.length();
            char tmpChar = 16; // length of the first chunk
            int i = -1;
            outer:
            while (true) {
                // Since ++i runs before i + tmpChar, the first chunk spans chars 0 to 15. Then i
                // += tmpChar lands on the next length char, which the next ++i skips.
                String chunk = strings.substring(++i, i + tmpChar);
                int decryptedIndex = -1;
                while (true) {
                    final var js = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (decryptedIndex) {
                        case 0:
                            decrypted[count++] = js;
                            if ((i += tmpChar) < stringsLength) {
                                tmpChar = strings.charAt(i);
                                break;
                            }
                            encryptedStrings = decrypted;
                            decryptedStrings = new String[4];
                            // Must follow the two assignments above, because decryptString reads
                            // both arrays.
                            decodedLabel = decryptString(978, 0x6F7AD55F7759627DL ^ key);
                            break outer;
                        default:
                            decrypted[count++] = js;
                            if ((i += tmpChar) < stringsLength) {
                                tmpChar = strings.charAt(i);
                                continue outer;
                            }
                            /* switch to the second segment: */
                            strings = "";
                            stringsLength = strings.length();
                            tmpChar = 24; // length of the first chunk of the second segment
                            i = -1;
                            break;
                    }
                    chunk = strings.substring(++i, i + tmpChar);
                    decryptedIndex = 0;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

}
