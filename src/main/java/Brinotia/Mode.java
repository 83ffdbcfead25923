/*
 * Represents an immutable major/minor version pair on top of Response2. It also keeps shared
 * instances for 0.9, 1.0 and 1.1, which the static block creates after it has decrypted its string
 * table. withVersion returns this object, one of those shared instances, or a new Mode, so common
 * versions reuse objects. The aliases declared after the static block point to the same instances
 * because static fields are initialized in the order they appear in the source.
 */
package Brinotia;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Immutable(threading = Threading.IMMUTABLE)
public final class Mode extends Response2 implements Serializable {
    private static final long serialVersionUID = -5856653513894415344L;
    public static final String NAME;
    public static final Mode MODE_0_9;
    public static final Mode MODE_1_0;
    public static final Mode MODE_1_1;
    /**
     * Base value XORed with caller keys so that each constructor and decrypt call derives its own
     * key.
     */
    private static final long KEY = KeyDerivation.create(-931019526865291144L, -1427527398855562732L, null).derive(85178233908384L);
    private static final String[] ENCRYPTED;
    private static final String[] DECRYPTED;
    private static final Map CIPHER_CACHE;

    static {
        try {
            long key = KEY ^ 0x66c3af8751edL;
            long constructorKey = key ^ 0x6ebed2865f54L;
            // Created before decrypt is first called below, because decrypt reads this map.
            CIPHER_CACHE = new HashMap<>(13);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            // The first chunk is 16 chars; later chunk lengths are read from the char that comes
            // before each chunk.
            char chunkLength = '\u0010';
            int position = -1;
            // the packed table holds length-prefixed encrypted chunks
            while (true) {
                position++;
                String value = decodeUtf8(cipher.doFinal(packed.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
                decoded[count++] = value;
                // Stops once the position passes the end of the packed string; otherwise the next
                // char gives the next chunk length.
                if ((position += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(position);
            }
            ENCRYPTED = decoded;
            DECRYPTED = new String[2];
            // Read only after ENCRYPTED and DECRYPTED are assigned, because decrypt depends on
            // both.
            NAME = decrypt(27823, 0x2de876915d94bd75L ^ key);
            // The shared instances are built last because the constructor calls decrypt.
            MODE_0_9 = new Mode(0, 9, constructorKey);
            MODE_1_0 = new Mode(1, 0, constructorKey);
            MODE_1_1 = new Mode(1, 1, constructorKey);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * These initializers run after the static block, so they copy instances that already exist
     * rather than null.
     */
    public static final Mode ONE_ONE = MODE_1_1;
    public static final Mode ONE_ZERO = MODE_1_0;
    public static final Mode RELAXED = MODE_1_0, STRICT = MODE_1_1;

    public Mode(int major, int minor, long key) {
        // The superclass gets KEY ^ key ^ a constant together with a table string chosen by the
        // same key.
        super(KEY ^ key ^ 0x7bce9d1cd688L, decrypt(25201, 0x469ef82431b40a23L ^ KEY ^ key), major, minor);
    }

    @Override
    public Response2 withVersion(Object[] args) {
        long key = (Long) args[0];
        int major = (Integer) args[1];
        int minor = (Integer) args[2];
        // Passed to a new Mode, whose constructor XORs it with KEY again.
        long constructorKey = key ^ 0x4366b35fe74bL;
        // An unchanged version returns the same object.
        if (major == this.major && minor == this.minor) {
            return this;
        }
        // Known versions map to shared instances, e.g. withVersion(key, 1, 1) on MODE_1_0 returns
        // MODE_1_1, while (2, 0) falls through to a new Mode.
        if (major == 1) {
            if (minor == 0) {
                return MODE_1_0;
            }
            if (minor == 1) {
                return MODE_1_1;
            }
        }
        if (major == 0 && minor == 9) {
            return MODE_0_9;
        }
        return new Mode(major, minor, constructorKey);
    }

    // decodes bytes as one-, two- or three-byte UTF-8 sequences
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int index = 0; index < length; index++) {
            int value;
            // Bytes below 0xC0 are copied as chars; lead bytes from 0xC0 up to 0xDF combine with
            // one continuation byte.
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
        return new String(chars, 0, count);
    }

    // decrypts the table entry picked by id and key, caching the result
    private static String decrypt(int id, long key) {
        try {
            // Same index scheme as the other table users but with this class's constant; this
            // table has only two slots.
            int index = id ^ (int) (key & 0x7fffL) ^ 0x66eb;
            if (DECRYPTED[index] == null) {
                Object[] state;
                try {
                    Long threadId = Thread.currentThread().getId();
                    // Cipher objects are cached per thread id, so each thread creates them once.
                    state = (Object[]) Mode.CIPHER_CACHE.get(threadId);
                    if (state == null) {
                        state = new Object[3];
                        state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        state[1] = SecretKeyFactory.getInstance("DES");
                        state[2] = new IvParameterSpec(new byte[8]);
                        Mode.CIPHER_CACHE.put(threadId, state);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/jf", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) state[1]).generateSecret(spec);
                ((Cipher) state[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) state[2]);
                byte[] bytes = ENCRYPTED[index].getBytes("ISO-8859-1");
                // The decrypted text is cached, so each slot is decrypted at most once per value
                // that is stored.
                DECRYPTED[index] = decodeUtf8(((Cipher) state[0]).doFinal(bytes));
            }
            return DECRYPTED[index];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Lets checked exceptions from decryption escape without a throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
