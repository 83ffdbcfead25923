/*
 * Holds an immutable label and positive int code, created by ofSized with code 7 or by ofPlain
 * with code 2. Both factories derive a key from the caller's long and split it into three parts
 * for the constructor. The constructor rejoins those parts, decrypts its two check messages
 * through decryptString, and validates the label as non-null and the code as positive through
 * Arguments. The static block fills strings, and decryptString decrypts slots lazily into
 * decryptedStrings, using per-thread ciphers from cipherCache.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class NamedCode {

    /**
     * Never null after construction, because the constructor's check assigns it.
     */
    private final String label;
    private final int code;
    /**
     * The same value that ofSized passes as the code.
     */
    static final int KIND_SIZED = 7;
    /**
     * The same value that ofPlain passes as the code.
     */
    static final int KIND_PLAIN = 2;
    private static final long seed = KeyDerivation.combine(-3766664068719474422L,
                    -6032898650138701658L, null)
            .step(193211298905564L);
    private static final String[] strings;
    private static final String[] decryptedStrings;
    private static final Map cipherCache = new HashMap(13);

    static {
        try {
            long keyLong = seed ^ 0x1149fa92e31aL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory sf = SecretKeyFactory.getInstance("DES");

            byte[] key = new byte[8];
            key[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (keyLong<<(i*8)>>>56);
            }

            DESKeySpec keySpec = new DESKeySpec(key);
            SecretKey originalSecretKey = sf.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, originalSecretKey, new IvParameterSpec(new byte[8]));

            String[] decrypted = new String[2];
            int index = 0;
            String encryptedStringsCombined = "";
            int len = encryptedStringsCombined.length();
            // The first chunk is 16 chars; each later length is read from the char just before
            // that chunk.
            int chunkSize = 16;
            int i = -1;
            do {
                i++;
                String chunk = encryptedStringsCombined.substring(i, i+chunkSize);
                byte[] chunkBytes = chunk.getBytes("ISO-8859-1");
                byte[] decryptedChunk = cipher.doFinal(chunkBytes);
                String decryptedString = decode(decryptedChunk).intern();
                decrypted[index++] = decryptedString;
                // i now points at the length char of the next chunk, which the i++ at the top of
                // the loop steps over.
                i += chunkSize;
                if (i >= len)
                    break;
                chunkSize = encryptedStringsCombined.charAt(i);
            } while (true);

            // Published only after every chunk is decrypted; the cache array has the same two
            // slots.
            strings = decrypted;
            decryptedStrings = new String[2];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Arguments are label then key, the reverse of ofPlain's order.
     */
    static NamedCode ofSized(Object[] args) {
        String label = (String) args[0];
        long keyArg = (Long) args[1];
        long key = seed ^ keyArg ^ 0x4b6b33246622L;
        // Splits the key into the top 16 bits as an unsigned char, bits 32 to 47 as a short, and
        // the low 32 bits. For example, 0x0001000200000003 gives 1, 2 and 3.
        char keyHigh = (char)(key >>> 48);
        short keyMid = (short)(key << 16 >>> 48);
        int keyLow = (int)(key << 32 >>> 32);
        return new NamedCode(label, keyHigh, keyMid, 7, keyLow);
    }

    /**
     * Arguments are key then label.
     */
    static NamedCode ofPlain(Object[] args) {
        long keyArg = (Long) args[0];
        String label = (String) args[1];
        long key = seed ^ keyArg ^ 0x4c09c1d27f64L;
        char keyHigh = (char)(key >>> 48);
        short keyMid = (short)(key << 16 >>> 48);
        int keyLow = (int)(key << 32 >>> 32);
        return new NamedCode(label, keyHigh, keyMid, 2, keyLow);
    }

    NamedCode(String label, char keyHigh, short keyMid, int code, int keyLow) {
        // The split is exactly undone here, and the XOR with seed cancels the factory's seed. The
        // key therefore ends up as keyArg XOR the factory's constant.
        long key = ((long)keyHigh << 48 | (long)keyMid << 48 >>> 16 | (long)keyLow << 32 >>> 32) ^ seed;
        long labelKey = key ^ 0x471552d057fcL;
        long codeKey = key ^ 0x1c76e44084baL;
        // The validation array holds check key, value and message, in that order.
        Object[] checkArgs = new Object[]{labelKey, label, decryptString(10712, 0x1004a415cf1f2966L ^ key)};
        this.label = (String)Arguments.requireNonNull(checkArgs);
        checkArgs = new Object[]{codeKey, code, decryptString(31077, 0x7ed00d969f0f9daL ^ key)};
        // Rejects a code that is not positive; both factories pass 7 or 2.
        this.code = Arguments.requirePositiveInt(checkArgs);
    }

    /**
     * args is not read; the field set at construction is returned.
     */
    public int getCode(Object[] args) {
        return this.code;
    }

    /**
     * args is not read.
     */
    public String getLabel(Object[] args) {
        return this.label;
    }

    @Override
    public String toString() {
        // Printing the object shows only its label, not its code.
        return this.label;
    }

    /**
     * Same one, two or three byte decoding as AbstractRegistry.decode.
     */
    private static String decode(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];

        for (int pos = 0; pos < length; pos++) {
            int lead;
            if ((lead = 0xff & bytes[pos]) < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                char high = (char) ((char) (lead & 0x1f) << 6);
                pos++;
                chars[count++] = (char) (high | (char) (bytes[pos] & 0x3f));
            } else if (pos < length - 2) {
                char high = (char) ((char) (lead & 0xf) << 12);
                pos++;
                char mid = (char) (high | (char) (bytes[pos] & 0x3f) << 6);
                pos++;
                chars[count++] = (char) (mid | (char) (bytes[pos] & 0x3f));
            }
        }

        return new String(chars, 0, count);
    }

    // Decrypts the string in the slot chosen by index and key, caching the result
    private static String decryptString(int index, long keyLong) {
        try {
            // The slot is index XOR the low 15 bits of keyLong XOR 15616; the matching key lands
            // in one of the two slots.
            index = (int) (index ^ (keyLong & 0x7FFF));
            index ^= 15616;

            // Only the first request decrypts a slot; later calls return the cached text.
            if (decryptedStrings[index] == null) {
                Object cipherEntry;
                long threadId;
                try {
                    threadId = Thread.currentThread().getId();
                    cipherEntry = cipherCache.get(Long.valueOf(threadId));

                    if (cipherEntry == null) {
                        cipherEntry = new Object[3];

                        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                        IvParameterSpec iv = new IvParameterSpec(new byte[8]);

                        ((Object[]) cipherEntry)[0] = cipher;
                        ((Object[]) cipherEntry)[1] = keyFactory;
                        ((Object[]) cipherEntry)[2] = iv;

                        cipherCache.put(Long.valueOf(threadId), cipherEntry);
                    }
                } catch (Exception e) {
                    // Failing to obtain the DES cipher or key factory is wrapped with its cause.
                    throw new RuntimeException("Brinotia/dE", e);
                }

                // The key is unpacked into eight big-endian bytes, byte 0 holding the top 8 bits.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (keyLong >>> 56);

                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((keyLong << (i * 8)) >>> 56);
                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey originalSecretKey = ((SecretKeyFactory) ((Object[]) cipherEntry)[1]).generateSecret(keySpec);
                ((Cipher) ((Object[]) cipherEntry)[0]).init(Cipher.DECRYPT_MODE, originalSecretKey, (IvParameterSpec) ((Object[]) cipherEntry)[2]);

                // ISO-8859-1 turns each stored char back into one encrypted byte.
                byte[] encryptedData = strings[index].getBytes("ISO-8859-1");
                decryptedStrings[index] = decode(((Cipher) ((Object[]) cipherEntry)[0]).doFinal(encryptedData));
            }

            return decryptedStrings[index];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Throws any Throwable without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
