/*
 * Holds the comma-joined text of a list chosen at construction and, when executed, records that
 * text on a connection once a permission check lets it through. Every key used is a
 * caller-supplied long XORed with the class seed and fixed constants. Message strings come from
 * decryptString, which decrypts entries of the static encrypted table and memoizes them in cache.
 * The static block must complete before any constructor or execute call, because both read seed,
 * encrypted and cache.
 */
package Brinotia;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@ThreadSafety(level = Mutability.IMMUTABLE)
public class CsvListTask
implements Command {
    /**
     * Either the comma-joined list or a decrypted default string; it is null when the mixed key is
     * negative.
     */
    private final String joined;
    /**
     * Class-wide base key that is XORed into every constructor key and into the static table key.
     */
    private static final long seed = KeyDerivation.combine(-4381563182720153308L, 3762056876528004559L, null).step(170217240855560L);
    private static final String[] encrypted;
    private static final String[] cache;
    /**
     * Per-thread cipher state keyed by thread id, so each thread reuses its own Cipher, key
     * factory and zero IV.
     */
    private static final Map threadCiphers = new HashMap<>(13);

    /**
     * In mode 0, only a non-empty list is joined and a null or empty list falls through to the
     * decrypted default. In other modes, a non-null list, empty or not, also falls through to the
     * default.
     */
    public CsvListTask(long key, List list) {
        long mixedKey = seed ^ key;
        int mode = ServiceLocator.modeCode();
        useDefault: {
            if (mode == 0) {
                if (list == null) break useDefault;
            }
            if (!list.isEmpty()) {
                // outside the default mode the list is ignored
                if (mode != 0) break useDefault;
                // a negative key leaves the value unset
                if (mixedKey < 0L) {
                    this.joined = null;
                    return;
                }
                // a zero key never finishes
                while (mixedKey == 0L) {
                }
                StringBuilder stringBuilder = new StringBuilder();
                // Joins the elements in order, e.g. ["a","b","c"] becomes "a,b,c"; a single
                // element gets no comma.
                for (int i = 0; i < list.size(); ++i) {
                    if (i > 0) {
                        stringBuilder.append(",");
                    }
                    stringBuilder.append(list.get(i));
                }
                this.joined = stringBuilder.toString();
                return;
            }
        }
        // The default text's slot depends on mixedKey, so different keys can select different
        // strings.
        this.joined = decryptString(8679, 0x7EB0D6325971ACA6L ^ mixedKey);
    }

    public CsvListTask(long key) {
        // The first constructor XORs with seed again, which cancels it here and leaves mixedKey =
        // key ^ 0x1D1898D57B19; the null list selects the default text in mode 0.
        this(seed ^ key ^ 0x1D1898D57B19L, null);
    }

    /**
     * Expects args to hold the connection, the context and a Long key, in that order; each sub-key
     * below is that key XORed with its own constant.
     */
    @Override
    public void execute(Object[] args) throws CommandException, IOException {
        Connection connection = (Connection)args[0];
        Context context = (Context)args[1];
        long key = (Long)args[2];
        long locatorKey = key ^ 0x184050226F92L;
        long checkBits = key ^ 0x3512FF3BDBF0L;
        // Splits checkBits into its upper 56 bits as checkKey and its low byte as checkFlag, e.g.
        // 0x1234 gives 0x12 and 0x34; a low byte of 0x80 or more becomes negative and stays
        // negative through the int cast below.
        long checkKey = checkBits >>> 8;
        byte checkFlag = (byte)(checkBits << 56 >>> 56);
        long resolveBits = key ^ 0x109997491C41L;
        // resolveId is the high 32 bits of resolveBits, and resolveKey is its low 32 bits
        // zero-extended.
        int resolveId = (int)(resolveBits >>> 32);
        long resolveKey = resolveBits << 32 >>> 32;
        long recordKey = key ^ 0x2CAD54477A30L;
        int mode = ServiceLocator.modeCode();
        ServiceLocator serviceLocator = ServiceLocator.fromContext(new Object[]{context, locatorKey});
        Capability capability = serviceLocator.resolveCapability(new Object[]{resolveId, resolveKey});
        boolean allowed = connection.check(new Object[]{decryptString(19194, 0x65FA330AF3C401CBL ^ key), checkKey, (int)checkFlag});
        // In mode 0 a passing connection check returns without recording, and a failing one falls
        // back to capability.verify. In other modes the connection check alone decides.
        if (mode == 0) {
            if (allowed) {
                return;
            }
            allowed = capability.verify(new Object[0]);
        }
        if (allowed) {
            String recordName = decryptString(6856, 0x59D85E74BCB0D1FBL ^ key);
            // Records the joined text under the decrypted name with the record key.
            connection.record(new Object[]{recordName, this.joined, recordKey});
        }
    }

    // Decodes modified UTF-8 with up to three bytes per character
    private static String decodeUtf8(byte[] bytes) {
        // Bytes below 0xC0 are copied as single chars, lead bytes below 0xE0 take one continuation
        // byte, and higher lead bytes take two, e.g. 0xC3 0xA9 gives (3<<6)|0x29 = 0xE9.
        int length = bytes.length;
        // Output never exceeds the input length, so a char array of that size suffices and count
        // trims it.
        char[] chars = new char[length];
        int count = 0;
        for (int index = 0; index < length; ++index) {
            int value;
            int lead;
            if ((lead = 255 & bytes[index]) < 192) {
                chars[count++] = (char)lead;
                continue;
            }
            if (lead < 224) {
                value = (char)((char)(lead & 31) << 6);
                chars[count++] = (char)(value |= (char)(bytes[++index] & 63));
                continue;
            }
            // A three-byte lead with fewer than two bytes after it is dropped.
            if (index >= length - 2) continue;
            value = (char)((char)(lead & 15) << 12);
            value |= (char)((bytes[++index] & 63) << 6);
            chars[count++] = (char)(value |= (char)(bytes[++index] & 63));
        }
        return new String(chars, 0, count);
    }

    // Decrypts the string selected by the id and key once and caches it
    private static String decryptString(int id, long key) {
        try {
            // The index is id XOR the low 15 bits of key XOR 0x3DC4; it must fall within the three
            // slots of encrypted and cache, or the array access throws.
            int index = id ^ (int)(key & 0x7FFFL) ^ 0x3DC4;
            if (cache[index] == null) {
                Object[] cipherState;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cipherState = (Object[])threadCiphers.get(threadId);
                    if (cipherState == null) {
                        cipherState = new Object[3];
                        cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherState[1] = SecretKeyFactory.getInstance("DES");
                        cipherState[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, cipherState);
                    }
                }
                catch (Exception exception) {
                    throw new RuntimeException("Brinotia/ki", exception);
                }
                byte[] keyBytes = new byte[8];
                // Key bytes are the long in big-endian order, highest byte first.
                keyBytes[0] = (byte)(key >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)(key << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(keySpec);
                ((Cipher)cipherState[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherState[2]);
                byte[] encryptedBytes = encrypted[index].getBytes("ISO-8859-1");
                cache[index] = CsvListTask.decodeUtf8(((Cipher)cipherState[0]).doFinal(encryptedBytes));
            }
            return cache[index];
        }
        catch (Throwable throwable) {
            // Rethrows any failure, checked or not, without wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked Throwable escape a method with no throws clause;
        // the return type only lets callers write throw.
        throw (T) thrown;
    }

    static {
        try {
            // The table key is the seed XORed with a constant, expanded to eight bytes the same
            // way as in decryptString.
            long key = seed ^ 0x3C20D4FBB733L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decrypted = new String[3];
            int count = 0;
            String packed = "";
            int length = "".length();
            char chunkLength = '\u0018';
            int position = -1;
            // The first chunk's length is given directly; each later length is read from the char
            // just after the previous chunk, and the loop stops once position passes the packed
            // length.
            while (true) {
                ++position;
                decrypted[count++] = CsvListTask.decodeUtf8(cipher.doFinal(packed.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((position += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(position);
            }
            encrypted = decrypted;
            // Cache slots start empty and are filled lazily by decryptString.
            cache = new String[3];
        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }
}
