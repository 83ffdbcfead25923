/*
 * Decrypts a table of eleven DES-encrypted strings and uses them as keys for reads and writes on
 * Context2 objects. The static initializer derives keySeed, runs a first DES pass over packed
 * input to fill plainStrings, and allocates the decodedStrings cache. Each accessor XORs keySeed
 * with a lock key taken from its argument array to get a per-call seed. That seed yields the
 * numeric offsets passed on, and, through decryptString, the slot and DES key for a second
 * decryption of each string, which is cached.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds only static members; every public method takes an Object[] whose positions hold the lock
 * key, the Context2 target and any value, in an order that differs per method.
 */
@Deprecated
public class DesStringDecoder {

    /**
     * Base for every per-call seed; set once in the static initializer, so no accessor can run
     * before it.
     */
    private static final long keySeed;
    /**
     * Strings still encrypted under the seed-derived key; decryptString reads their ISO-8859-1
     * bytes as ciphertext.
     */
    private static final String[] plainStrings;
    /**
     * Cache parallel to plainStrings; a null entry means that slot has not been decrypted yet.
     */
    private static final String[] decodedStrings;
    /**
     * Maps a thread id to that thread's {Cipher, SecretKeyFactory, zero IV} triple, so a Cipher
     * instance is only initialized and used on its own thread.
     */
    private static final Map cipherByThread = new HashMap(13);

    /**
     * Private so the class is used only through its static methods.
     */
    private DesStringDecoder() {
    }

    /**
     * The lock key is at args[1] and the Context2 is at args[0]; off1 and the decrypted field name
     * go to Logger.requireNonNull before the boolean read with default true.
     */
    public static boolean hasFeature(Object args[]) {
        long lockKey = ((Long) args[1]).longValue();
        long seed = keySeed ^ lockKey;
        long off1 = 0x3398899eeca2L ^ seed;
        long off2 = 0x6ad08edf1fe3L ^ seed;
        String fieldName = decryptString(13927, 0x6dc35c2df221dbfaL ^ seed);
        Logger.requireNonNull(new Object[]{Long.valueOf(off1), args[0], fieldName});
        String seedKey = decryptString(10788, 0x5721b92fa26f47b6L ^ seed);
        return ((Context2) args[0]).getBoolean(new Object[]{off2, seedKey, Boolean.valueOf(true)});
    }

    /**
     * args[1] must be a Boolean, which is unboxed and reboxed for setBoolean.
     */
    public static void setFeature(Object args[]) {
        long lockKey = ((Long) args[2]).longValue();
        long seed = keySeed ^ lockKey;
        long off1 = 0x17734d10507cL ^ seed;
        long off2 = 0xbbdd063a037L ^ seed;
        String fieldName = decryptString(13927, 0x6dc378c636af6724L ^ seed);
        Logger.requireNonNull(new Object[]{Long.valueOf(off1), args[0], fieldName});
        String seedKey = decryptString(27615, 0x5d9b08a6a47e3a98L ^ seed);
        ((Context2) args[0]).setBoolean(new Object[]{seedKey, Long.valueOf(off2), Boolean.valueOf(((Boolean) args[1]).booleanValue())});
    }

    /**
     * Mirrors hasFeature with the lock key and target swapped: args[0] is the key, args[1] the
     * Context2.
     */
    public static boolean isActive(Object args[]) {
        long lockKey = ((Long) args[0]).longValue();
        long seed = keySeed ^ lockKey;
        long off1 = 0x30f7165060e9L ^ seed;
        long off2 = 0x69bf111193a8L ^ seed;
        String fieldName = decryptString(13927, 0x6dc35f426def57b1L ^ seed);
        Logger.requireNonNull(new Object[]{Long.valueOf(off1), args[1], fieldName});
        String seedKey = decryptString(7591, 0x35416b6aed67c70L ^ seed);
        return ((Context2) args[1]).getBoolean(new Object[]{off2, seedKey, Boolean.valueOf(true)});
    }

    public static void applyFlag(Object args[]) {
        long lockKey = ((Long) args[1]).longValue();
        long seed = keySeed ^ lockKey;
        long off1 = 0x34bb3ada3d8aL ^ seed;
        long off2 = 0x2875a7a9cdc1L ^ seed;
        String fieldName = decryptString(13927, 0x6dc35b0e41650ad2L ^ seed);
        Logger.requireNonNull(new Object[]{Long.valueOf(off1), args[0], fieldName});
        String seedKey = decryptString(6747, 0x274a5fee50cfa6e0L ^ seed);
        ((Context2) args[0]).setBoolean(new Object[]{seedKey, Long.valueOf(off2), Boolean.valueOf(((Boolean) args[2]).booleanValue())});
    }

    /**
     * When ConnectionHelper.getFlags() returns non-null and the read yields null, a third
     * decrypted string is returned in its place.
     */
    public static String resolveString(Object args[]) {
        long lockKey = ((Long) args[1]).longValue();
        long seed = keySeed ^ lockKey;
        long off1 = 0x13ea6963f18aL ^ seed;
        long off2 = 0x6ada004c6dfL ^ seed;
        String strings[] = ConnectionHelper.getFlags();
        String fieldName = decryptString(27550, 0x40e0ae9f65a99b2cL ^ seed);
        Logger.requireNonNull(new Object[]{Long.valueOf(off1), args[0], fieldName});
        String seedKey = decryptString(26335, 0x21f54ab18f331669L ^ seed);
        String result = (String) ((Context2) args[0]).getValue(new Object[]{off2, seedKey});
        if(strings == null || result != null) {
            return result;
        } else {
            return decryptString(4553, 0x7d2cc8abcb736179L ^ seed);
        }
    }

    public static void updateRecord(Object args[]) {
        // Packs three ints into one long: the low 16 bits of args[0] go to bits 48–63, the low 16
        // bits of args[1] to bits 32–47, and all 32 bits of args[3] to bits 0–31. For example, 1,
        // 2 and 3 give 0x0001000200000003.
        long lockKey = (long) ((Integer) args[0]).intValue() << 48 | (long) ((Integer) args[1]).intValue() << 48 >>> 16 | (long) ((Integer) args[3]).intValue() << 32 >>> 32;
        long seed = keySeed ^ lockKey;
        long off1 = 0x6a02faeb6317L ^ seed;
        long off2 = 0x66766911b5cL ^ seed;
        String fieldName = decryptString(13927, 0x6dc305b78154544fL ^ seed);
        Logger.requireNonNull(new Object[]{Long.valueOf(off1), args[2], fieldName});
        String seedKey = decryptString(9750, 0xb6ff79d01e4443cL ^ seed);
        ((Context2) args[2]).setString(new Object[]{seedKey, Long.valueOf(off2), (String) args[4]});
    }

    /**
     * setLong takes the key, then the value from args[2], then the offset, an order that differs
     * from setBoolean.
     */
    public static void adjustValue(Object args[]) {
        long lockKey = ((Long) args[0]).longValue();
        long seed = keySeed ^ lockKey;
        long off1 = 0x1909343ae4b2L ^ seed;
        long off2 = 0x751d6329ffc1L ^ seed;
        String fieldName = decryptString(13927, 0x6dc376bc4f85d3eaL ^ seed);
        Logger.requireNonNull(new Object[]{Long.valueOf(off1), args[1], fieldName});
        String seedKey = decryptString(15781, 0x5908f324165b5824L ^ seed);
        ((Context2) args[1]).setLong(new Object[]{seedKey, Long.valueOf(((Long) args[2]).longValue()), Long.valueOf(off2)});
    }

    public static long resolveLong(Object args[]) {
        long lockKey = ((Long) args[0]).longValue();
        long seed = keySeed ^ lockKey;
        long off1 = 0x206225c78455L ^ seed;
        long off2 = 0x3525eca0b300L ^ seed;
        long off3 = 0x2d9ff9da9ed2L ^ seed;
        String strings[] = ConnectionHelper.getFlags();
        String fieldName = decryptString(13927, 0x6dc34fd75e78b30dL ^ seed);
        Logger.requireNonNull(new Object[]{Long.valueOf(off1), args[1], fieldName});
        String seedKey = decryptString(11306, 0x17af7ddfc5302946L ^ seed);
        Long result = (Long) ((Context2) args[1]).getValue(new Object[]{off2, seedKey});
        if(strings == null || result != null) {
            return result.longValue();
        } else {
            // On the fallback path a count is read with off3 and returned. The flag array is then
            // replaced: for example, a positive seed with isFlagged() false stores five empty
            // slots, while a non-positive seed stores an array of length 1 or 0 depending on
            // isFlagged().
            long seqCount = StringTable3.readCount(new Object[]{Long.valueOf(off3), args[1]});
            int size = ArgBuffer.isFlagged() ? 1 : 0;
            if(seed > 0L) {
                if(size != 0) {
                    return seqCount;
                }
                size = 5;
            }
            ConnectionHelper.setFlags(new String[size]);
            return seqCount;
        }
    }

    /**
     * Decodes one- to three-byte UTF-8 sequences. Every byte below 0xC0 becomes one char. For
     * example, C3 A9 gives (3 << 6) | 41 = 233, and E2 82 AC gives (2 << 12) | (2 << 6) | 44 =
     * 8364. A lead byte of 0xE0 or above that is within the last two bytes is skipped.
     */
    private static String decodeUtf8(byte data[]) {
        int len = data.length;
        // Each byte produces at most one char, so a buffer of the input length is enough and pos
        // gives the real length.
        char chars[] = new char[len];
        int pos = 0;
        int i = 0;
        do {
            if(i >= len) {
                break;
            }

            int b1 = 255 & data[i];
            if(b1 < 192) {
                chars[pos++] = (char) b1;
            } else if(b1 < 224) {
                chars[pos++] = (char) ((char) (b1 & 31) << 6 | (char) (data[++i] & 63));
            } else if(i < len - 2) {
                int b3 = data[++i] & 63;
                chars[pos++] = (char) ((char) (b1 & 15) << 12 | (char) b3 << 6 | (char) (data[++i] & 63));
            }
            i++;
        } while(true);
        return new String(chars, 0, pos);
    }

    // Decrypts each slot once, reusing one cipher set per thread.
    private static String decryptString(int index, long seed) {
        try {
            // Index and both masked values are below 32768, so the slot lies in 0..32767. Only
            // 0–10 are valid; any other slot raises ArrayIndexOutOfBoundsException, which is
            // rethrown unchanged.
            int slot = index ^ (int) (seed & 32767L) ^ 27514;
            if(decodedStrings[slot] == null) {
                Object cipherSet[];
                try {
                    Long tid = Long.valueOf(Thread.currentThread().getId());
                    cipherSet = (Object[]) cipherByThread.get(tid);
                    if(cipherSet == null) {
                        cipherSet = (new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        });
                        cipherByThread.put(tid, cipherSet);
                    }
                } catch(Exception e) {
                    // Any failure to create the cipher, factory or IV is wrapped in a
                    // RuntimeException.
                    throw new RuntimeException("Brinotia/r", e);
                }
                byte keyBytes[] = new byte[8];
                // Byte i takes bits (63 − 8i) down to (56 − 8i), so the key holds the seed's bytes
                // in big-endian order.
                for(int i = 0; i < 8; i++)
                    keyBytes[i] = (byte)(seed << i * 8 >>> 56);

                SecretKey desKey = ((SecretKeyFactory) cipherSet[1]).generateSecret(new DESKeySpec(keyBytes));
                ((Cipher) cipherSet[0]).init(Cipher.DECRYPT_MODE, desKey, (IvParameterSpec) cipherSet[2]);
                byte ciphertext[] = plainStrings[slot].getBytes("ISO-8859-1");
                decodedStrings[slot] = decodeUtf8(((Cipher) cipherSet[0]).doFinal(ciphertext));
            }
            return decodedStrings[slot];
        } catch(Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Erasure makes the cast unchecked, so checked exceptions escape without a throws clause. The
     * RuntimeException return type lets callers write throw rethrowUnchecked(th) as a terminating
     * statement, although the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        keySeed = KeyDerivation.combine(2525253856404438926L, -193705635242357910L, null).step(181626140548690L);
        try {
            // The first-pass key comes from keySeed XOR a fixed constant, with its bytes laid out
            // as in decryptString.
            long keyMaterial = keySeed ^ 0x31d0df99ff54L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte keyBytes[] = new byte[8];
            for(int i = 0; i < 8; i++)
                keyBytes[i] = (byte)(keyMaterial << i * 8 >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String encoded[] = new String[11];
            int count = 0;
            String input = "";
            int inputLen = "".length();
            // A char used as the segment length: its code point is the number of characters taken
            // by substring.
            char segmentSize = '8';
            int pos = -1;
            // Each segment is prefixed by its length; after the first input the second one is read.
            outer:
            while(true) {
                pos++;
                String segment = input.substring(pos, pos + segmentSize);
                int phase = -1;
                while(true) {
                    String plain = decodeUtf8(cipher.doFinal(segment.getBytes("ISO-8859-1"))).intern();
                    // Phase -1 handles segments of the first input; when that input is used up,
                    // the state is reset to the second input, and phase 0 handles its segments.
                    // Both store each decrypted segment in encoded. Only phase 0 publishes
                    // plainStrings and decodedStrings when its input ends. More than eleven
                    // segments would overflow encoded.
                    switch(phase) {
                        case 0:
                            encoded[count++] = plain;
                            if((pos += segmentSize) < inputLen) {
                                // The char right after a segment is the next length, and the pos++
                                // that follows skips over it before the next substring.
                                segmentSize = input.charAt(pos);
                                break;
                            }
                            plainStrings = encoded;
                            decodedStrings = new String[11];
                            break outer;
                        default:
                            encoded[count++] = plain;
                            if((pos += segmentSize) < inputLen) {
                                segmentSize = input.charAt(pos);
                                continue outer;
                            }
                            input = "";
                            inputLen = "".length();
                            segmentSize = '0';
                            pos = -1;
                            break;
                    }
                    pos++;
                    segment = input.substring(pos, pos + segmentSize);
                    phase = 0;
                }
            }
        } catch(Throwable th) {
            throw rethrowUnchecked(th);
        }
    }
}
