/*
 * Holds text that is encoded once into a byte array and then hands out those same bytes many
 * times: as a length, as a new in-memory stream, or written straight to an output stream. Three of
 * the constructors delegate to the (long, String, Arguments) constructor, which checks the text,
 * picks a charset from the content type, encodes the text and records the content type as the
 * primary label. The deprecated constructor encodes by charset name itself and builds its label by
 * joining strings. Strings used in checks and labels come from a DES-encrypted table filled by the
 * static block, and decrypt turns them into text and caches them on first use.
 */
package Brinotia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ByteSource3 extends DensityGradientBase implements Cloneable {
    /**
     * Set once by a constructor and only read after that, so length2, openStream and writeTo all
     * see the same bytes.
     */
    protected final byte[] data;
    /**
     * Base value that is XORed with each caller's key to get the per-call state that selects and
     * decrypts table strings.
     */
    private static final long KEY = KeyDerivation.create(-3551278741604849842L, 2144277831010015631L, null).derive(38053531985829L);
    private static final String[] ENCRYPTED;
    /**
     * Lazy cache with the same size as the encrypted table; decrypt fills a slot on its first
     * request.
     */
    private static final String[] DECRYPTED;
    /**
     * Maps a thread id to that thread's cipher, key factory and zero IV, so a thread reuses its
     * own objects.
     */
    private static final Map CIPHER_CACHE = new HashMap<>(13);

    static {
        try {
            long key = KEY ^ 0x2fd1811a7c75L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Spreads the long big-endian over 8 bytes: byte i takes bits 63-8i down to 56-8i,
            // e.g. for i=1, shifting left 8 and then unsigned right 56 leaves the second-highest
            // byte.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[6];
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            // The first chunk has a fixed length of 24 chars; each later length is read from the
            // char just before its chunk.
            char chunkLength = '\u0018';
            int position = -1;
            // two packed tables of length-prefixed encrypted chunks, read one after the other
            outer:
            while (true) {
                position++;
                String chunk = packed.substring(position, position + chunkLength);
                int phase = -1;
                // Phase -1 reads the first packed table; when it runs out, the variables are reset
                // for the second table and phase becomes 0, and the end of that table leaves the
                // outer loop.
                while (true) {
                    // ISO-8859-1 maps each char to exactly one byte, so the chunk's chars become
                    // the ciphertext bytes unchanged.
                    String value = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (phase) {
                        case 0:
                            decoded[count++] = value;
                            if ((position += chunkLength) < length) {
                                chunkLength = packed.charAt(position);
                                break;
                            }
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((position += chunkLength) < length) {
                                chunkLength = packed.charAt(position);
                                continue outer;
                            }
                            packed = "";
                            length = ""
                                    .length();
                            chunkLength = '\u0018';
                            position = -1;
                            break;
                    }
                    position++;
                    chunk = packed.substring(position, position + chunkLength);
                    phase = 0;
                }
            }
            ENCRYPTED = decoded;
            DECRYPTED = new String[6];
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer, and the JVM then reports
            // it while initializing the class.
            throw sneakyThrow(thrown);
        }
    }

    public ByteSource3(long key, String text, Arguments contentType) throws UnsupportedCharsetException {
        // Each derived key below is state XORed with its own constant, so one caller key gives
        // several different values.
        long state = KEY ^ key;
        long checkKey = state ^ 0x44b1550f7274L;
        long labelKey = state ^ 0x68617f59d401L;
        Checks.requireNonNull(new Object[]{checkKey, text, decrypt(18377, 0x502550d8e65eea94L ^ state)});
        Charset charset = contentType != null ? contentType.getCharset(new Object[0]) : null;
        // A null content type, or one with no charset, falls back to the default charset.
        if (charset == null) {
            charset = CharFilter.DEFAULT_CHARSET;
        }
        // getBytes(Charset) replaces characters it cannot map instead of throwing.
        data = text.getBytes(charset);
        // A label is set only when a content type was given.
        if (contentType != null) {
            setPrimaryLabel(new Object[]{contentType.toString(), labelKey});
        }
    }

    @Deprecated
    public ByteSource3(String text, String mimeType, String charsetName, long key) throws UnsupportedEncodingException {
        long state = KEY ^ key;
        long checkKey = state ^ 0x17104f4ef824L;
        long labelKey = state ^ 0x3bc065185e51L;
        Checks.requireNonNull(new Object[]{checkKey, text, decrypt(22377, 0x3e4b95d87b36f062L ^ state)});
        // A null type or charset name is replaced by a string taken from the table.
        String type = mimeType != null ? mimeType : decrypt(27444, 0x5992ca2360bbcc38L ^ state);
        String charsetValue = charsetName != null ? charsetName : decrypt(192, 0x40e18f54a5bc27c8L ^ state);
        // An unknown charset name throws UnsupportedEncodingException here.
        data = text.getBytes(charsetValue);
        setPrimaryLabel(new Object[]{type + decrypt(6059, 0x452640e09751b0a1L ^ state) + charsetValue, labelKey});
    }

    public ByteSource3(String text, long key, String charsetName) throws UnsupportedCharsetException {
        // The delegated constructor XORs with KEY again, so the two KEY terms cancel and its state
        // becomes key ^ 0x137bbcf4a7d.
        this(KEY ^ key ^ 0x137bbcf4a7dL, text,
                Arguments.createWithCharsetName(new Object[]{Arguments.PLAIN_TYPE.getMimeType(new Object[0]), KEY ^ key ^ 0x329c6edbe372L, charsetName}));
    }

    public ByteSource3(int keyHigh, short keyMiddle, String text, Charset charset, char keyLow) {
        // Rebuilds one long: keyHigh fills bits 63..32, keyMiddle bits 31..16 and keyLow bits
        // 15..0; for keyMiddle = -1, shifting left 48 and then unsigned right 32 gives 0xFFFF0000,
        // so no sign bits spill into the high half.
        this(((long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ KEY ^ 0x1eccb295adacL, text,
                Arguments.createWithCharset(new Object[]{((long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ KEY ^ 0x31096ec209a2L,
                        Arguments.PLAIN_TYPE.getMimeType(new Object[0]), charset}));
    }

    public ByteSource3(long key, String text) throws UnsupportedEncodingException {
        this(KEY ^ key ^ 0x17958eada313L, text, Arguments.DEFAULT_TYPE);
    }

    @Override
    public boolean isRepeatable(Object[] args) {
        // The bytes stay in memory, so the content can be read any number of times.
        return true;
    }

    @Override
    public long length2(Object[] args) {
        ((Long) args[0]).longValue();
        return data.length;
    }

    @Override
    public InputStream openStream(Object[] args) throws IOException {
        ((Long) args[0]).longValue();
        // Every call gets its own stream with its own read position over the shared array.
        return new ByteArrayInputStream(data);
    }

    @Override
    public void writeTo(Object[] args) throws IOException {
        OutputStream stream = (OutputStream) args[0];
        long key = (Long) args[1];
        long checkKey = key ^ 0x39633d59d1e1L;
        // Picks the table string passed with the stream to the null check.
        String name = decrypt(13292, 0x4ee4bf16d9dc3d20L ^ key);
        Checks.requireNonNull(new Object[]{checkKey, stream, name});
        stream.write(data);
        // Flushes so the bytes are pushed on before the method returns.
        stream.flush();
    }

    @Override
    public boolean isStreamed(Object[] args) {
        ((Long) args[0]).longValue();
        return false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // decodes bytes as one-, two- or three-byte UTF-8 sequences
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int index = 0; index < length; index++) {
            int value;
            // Values below 0xC0, including stray continuation bytes, become the char with the same
            // value.
            if ((value = 0xff & bytes[index]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                index++;
                char combined = (char) (high | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            } else if (index < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
                index++;
                char combined = (char) (middle | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            }
        }
        // count can be less than the byte length, so only the filled part of the array is used.
        return new String(chars, 0, count);
    }

    // decrypts the table entry picked by id and key, caching the result
    private static String decrypt(int id, long key) {
        try {
            // The index mixes the id, the low 15 bits of the key and a class constant; it must
            // land inside the table or the array access throws.
            int index = id ^ (int) (key & 0x7fffL) ^ 0x356e;
            if (DECRYPTED[index] == null) {
                Object[] state;
                try {
                    // The thread id is the cache key, so each thread builds its cipher objects
                    // only once.
                    Long threadId = Thread.currentThread().getId();
                    state = (Object[]) ByteSource3.CIPHER_CACHE.get(threadId);
                    if (state == null) {
                        state = new Object[3];
                        state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        state[1] = SecretKeyFactory.getInstance("DES");
                        state[2] = new IvParameterSpec(new byte[8]);
                        ByteSource3.CIPHER_CACHE.put(threadId, state);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/jh", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) state[1]).generateSecret(spec);
                ((Cipher) state[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) state[2]);
                byte[] bytes = ByteSource3.ENCRYPTED[index].getBytes("ISO-8859-1");
                // The key bytes are built the same way as in the static block, and the result is
                // stored so later calls skip decryption.
                DECRYPTED[index] = decodeUtf8(((Cipher) state[0]).doFinal(bytes));
            }
            return DECRYPTED[index];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * At call sites T is inferred as an unchecked type, so checked exceptions pass through
     * undeclared; the return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
