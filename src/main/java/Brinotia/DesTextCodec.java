/*
 * Holds a table of strings that are DES-decrypted when the class loads and decrypted a second
 * time, lazily and one slot at a time, with a per-call key. These decrypted strings serve as
 * prefixes that pick which decoder turns bytes into text. The static initializer builds a DES key
 * from the derived class key and splits the embedded data into length-prefixed chunks, filling
 * constants. lookupString maps an id and key to a slot, decrypts that entry with a per-thread
 * cipher and caches the result in decodedCache. decodeBytes, decodeLiteral and decodeWithCharset
 * adjust the key part by XOR and all end in decodeText, which chooses the decoder.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesTextCodec {

    /**
     * Derived once; every key used in this class is this value XORed with a key part and fixed
     * constants.
     */
    private static final long key = KeyDerivation.combine(3170135269536072290L, -9112920737477879506L, null).step(278855046353507L);

    /**
     * Entries after the first decryption pass at class load; decodedCache has the same length,
     * holds the second-pass results and stays null per slot until first looked up.
     */
    private static final String[] constants;
    private static final String[] decodedCache;
    /**
     * Keyed by boxed thread id; each value is an Object[] of Cipher, SecretKeyFactory and a zero
     * IV, in that order.
     */
    private static final Map threadContexts = new HashMap(13);

    /**
     * A hand-written UTF-8 reader covering one-, two- and three-byte sequences. Bytes below 0xC0
     * are copied as chars unchanged, and for 0xE0 and above a lead byte without two following
     * bytes is dropped. For example, 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9. The char array can
     * never overflow, because each char consumes at least one byte.
     */
    private static String toUtf8String(final byte[] bytes) {
        char[] chars = new char[bytes.length];
        int charCount = 0;
        for (int i = 0, len = chars.length; i < len; i++) {
            int current = bytes[i] & 0xff; // make sure it remains un-converted
            if (current < 0xC0) {
                chars[charCount++] = (char) current;
            } else if (current < 0xE0) {
                chars[charCount++] = (char) ((current & 0x1f) << 6 |
                                            bytes[++i] & 0x3f);
            } else if (i + 2 < chars.length){
                chars[charCount++] = (char)((current & 0x0f) << 12 |
                                          (bytes[++i] & 0x3f) << 6 |
                                          bytes[++i] & 0x3f);
            }
        }
        return new String(chars, 0, charCount);
    }

    private static String lookupString(int id, long stringKey) {
        try {
            String s;

            // The slot must land inside constants, or the array access throws, and that exception
            // goes through sneakyThrow.
            int slot = id ^ (int) (stringKey & 0x7fff) ^ 0x4799;

            if ((s = decodedCache[slot]) == null) {
                Object[] threadContext;

                try {
                    final Long th = Thread.currentThread().getId();
                    Cipher desCipher;
                    SecretKeyFactory keyFactory;
                    IvParameterSpec dps;

                    threadContext = (Object[]) threadContexts.get(th);
                    // The first lookup on a thread creates and stores the cipher objects. Later
                    // lookups reuse them but re-init the cipher each time, because the key depends
                    // on stringKey.
                    if (threadContext == null) {
                        desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        keyFactory = SecretKeyFactory.getInstance("DES");
                        dps = new IvParameterSpec(new byte[8]);
                        threadContext = new Object[]{desCipher, keyFactory, dps};
                        threadContexts.put(th, threadContext);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("Brinotia/iS", ex);
                }

                // Splits stringKey into big-endian bytes: shifting left by index*8 and then
                // unsigned right by 56 isolates byte index, so index 1 takes bits 55 to 48.
                final byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (stringKey >>> 56);
                for (int index = 1; index < 8; index++) {
                    keyBytes[index] = (byte) (stringKey << index * 8 >>> 56);
                }
                
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey key = ((SecretKeyFactory)threadContext[1]).generateSecret(keySpec);
                ((Cipher)threadContext[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec)threadContext[2]);

                // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the stored
                // string carries the ciphertext bytes without loss.
                final byte[] inBytes = constants[slot].getBytes("ISO-8859-1");
                decodedCache[slot] = s = toUtf8String(((Cipher)threadContext[0]).doFinal(inBytes));
            }

            return s;
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown unchanged instead of being wrapped.
            throw sneakyThrow(t);
        }
    }

    static {
        try {
            long k = key ^ 0x70dce36112c8L;
            
            final Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (k << index * 8 >>> 56);
            }

            IvParameterSpec dps = new IvParameterSpec(new byte[8]);
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = keyFactory.generateSecret(keySpec);

            desCipher.init(Cipher.DECRYPT_MODE, key, dps);

            final String data = "";
            final int size = data.length();
            final String[] _constants = new String[3];
            // Each entry is prefixed by its length, the first one is 16 chars long
            int index = 0;
            // The first chunk is 16 chars long. After each chunk, the char just past it gives the
            // next length, and offset++ at the loop top skips that length char. The first chunk
            // spans 0 to 15, its successor's length is read at 16, and that chunk starts at 17.
            char chunkLength = '\u0010';
            int offset = -1;
            while (true) {
                offset++;
                final byte[] inBytes = data.substring(offset, offset + chunkLength).getBytes("ISO-8859-1");
                // Interned, so equal decrypted strings share one instance.
                _constants[index++] = toUtf8String(desCipher.doFinal(inBytes)).intern();
                if ((offset += chunkLength) >= size) {
                    break;
                }
                chunkLength = data.charAt(offset);
            }
            constants = _constants;
            // Indexed by the same slot as constants, which lookupString relies on.
            decodedCache = new String[_constants.length];
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Passes no prefix string, so decodeText always takes its null path.
     */
    public static String decodeBytes(final Object[] args) {
        
        long keyPart = ((Long) args[0]).longValue();
        final byte[] data = (byte[]) args[1];
        
        long mixed = key ^ keyPart;
        mixed ^= 0x12362699ae73L;
        return decodeText(new Object[]{
                mixed, data, null});
    }

    public static String decodeText(Object[] args) {
        
        long keyPart = ((Long) args[0]).longValue();
        byte[] data = (byte[]) args[1];
        String str = (String) args[2];
        
        long seed = key ^ keyPart;
        long secondaryKey = seed ^ 0x6505d30aa9b7L;
        long alternateKey = seed ^ 0x264f82d265afL;
        long fallbackKey = seed ^ 0x68c4b248dc06L;
        long plainKey = seed ^ 0x617a393134b9L;
        long primaryKey = seed ^ 0x1241d7e25c7L;
        // With no prefix string, only the key part and the bytes reach the plain decoder.
        if (str == null) {
            return TextDecoders.decode(new Object[]{
                plainKey, data});
        }
        // The prefixes are tried in order and the first match wins; if none match, the fallback
        // decoder gets the bytes. Each lookupString slot is decrypted only once and then served
        // from the cache.
        if (str.startsWith(lookupString(22444, 0x6e8f50885d12fd83L ^ seed))) {
            return TextDecoders.decodePrimary(new Object[]{
                primaryKey, data, str});
        }
        if (str.startsWith(lookupString(21184, 0x159301fb6e9d78edL ^ seed))) {
            return TextDecoders.decodeSecondary(new Object[]{
                secondaryKey, data, str});
        }
        if (str.startsWith(lookupString(25927, 0x79a664fefc0ecf69L ^ seed))) {
            return AlternateTextDecoder.decode(new Object[]{
                data, str, alternateKey});
        }
        return FallbackTextDecoder.decode(new Object[]{
                data, str, fallbackKey});
    }

    /**
     * Passes a null class string, so the literal ends up on the plain decode path once it has been
     * turned into bytes.
     */
    public static String decodeLiteral(Object[] args) {
                
        long keyPart = ((Long) args[0]).longValue();
        String lit = (String) args[1];
                
        long mixed = key ^ keyPart;
        mixed ^= 0x40b36d358cd7L;
        return decodeWithCharset(new Object[]{
                lit, mixed, null});
    }

    public static String decodeWithCharset(Object[] args) {
                
        String s = (String) args[0];
        long keyPart = ((Long) args[1]).longValue();
        String cls = (String) args[2];
                
        long mixed = key ^ keyPart;
        mixed ^= 0x4503462375ceL;
        // The string is turned back into bytes with TextEncoding.CHARSET before decodeText sees
        // it.
        byte[] data = s.getBytes(TextEncoding.CHARSET);
        return decodeText(new Object[]{
                mixed, data, cls});
    }

    /**
     * Because of erasure the cast to T is not checked at runtime, so the original Throwable is
     * thrown as it is. The compiler accepts this without a throws clause, and the RuntimeException
     * return type lets callers write throw sneakyThrow(t) even though the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
