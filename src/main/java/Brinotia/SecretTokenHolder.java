/*
 * Builds one shared BaseFilter instance from a static key seed. Class initialization derives a DES
 * key and three packed numbers from keySeed, decrypts a string literal into decryptedKey, and then
 * creates INSTANCE, whose constructor reassembles the numbers for BaseFilter. The remaining
 * methods unpack their argument arrays and forward the same values, in the same order, to
 * BaseFilter.
 */
package Brinotia;

import java.util.Collection;
import java.util.Map;
import java.util.Queue;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@MutabilityHint(value = Mutability.IMMUTABLE)
public class SecretTokenHolder extends BaseFilter
{
    public static final SecretTokenHolder INSTANCE;
    private static final long keySeed = KeyDerivation.combine(6150937602415971704L, 1252638109135010831L, null).step(168880382263705L);
    private static final String decryptedKey;
    
    // Derives the DES key and the constructor arguments from keySeed, then decrypts the key string.
    static {
        try {
            final long decode = keySeed ^ 0x49CAFDC82774L;
            final long packed = decode ^ 0x66D60FDD2B67L;
            // packed is split into three fields: bits 63..48 go to high, bits 47..32 go to middle,
            // and bits 31..0 go to low. For middle, the left shift by 16 drops the top field and
            // the unsigned shift by 48 isolates the next 16 bits.
            final int high = (int)(packed >>> 48);
            final int middle = (int)(packed << 16 >>> 48);
            final int low = (int)(packed << 32 >>> 32);
            final Cipher instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] array = new byte[8];
            // The 8-byte DES key is decode in big-endian order: array[0] holds the most
            // significant byte, and array[n] holds the n-th byte below it.
            array[0] = (byte)(decode >>> 56);
            for (int n = 1; n < 8; n++) {
                array[n] = (byte)(decode << n * 8 >>> 56);
            }
            instance.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            decryptedKey = decodeUtf8(instance.doFinal("".getBytes("ISO-8859-1"))).intern();
            // This must run after decryptedKey is assigned, because the constructor reads it.
            INSTANCE = new SecretTokenHolder((char)high, (short)middle, low);
        }
        catch (Throwable cause) {
            // Any failure, including checked crypto exceptions, is rethrown unchanged and aborts
            // class initialization.
            throw rethrow(cause);
        }
    }
    
    public SecretTokenHolder(final char high, final short middle, final int low) {
        // Reverses the split done in the static block. The shift pair on low keeps a negative int
        // from sign-extending: for low = -1 it yields 0xFFFFFFFF, not all ones. The result is then
        // XORed with keySeed and a constant.
        super(((long)high << 48 | (long)middle << 48 >>> 16 | (long)low << 32 >>> 32) ^ SecretTokenHolder.keySeed ^ 0x42069E6CCE64L, 407, SecretTokenHolder.decryptedKey);
    }
    
    @Override
    Collection fetchCollection(final Object[] args) {
        return ((CollectionSource)args[0]).getItems(new Object[0]);
    }
    
    @Override
    public void updateEntry(final Object[] args) {
        // The casts check each argument's type and the long cast unboxes, so a wrong type or a
        // null key fails here, before BaseFilter runs.
        final long key = (long)args[0];
        final Config2 config2 = (Config2)args[1];
        final Record record = (Record)args[2];
        final Context context = (Context)args[3];
        final Object[] superArgs = new Object[4];
        superArgs[0] = key;
        superArgs[1] = config2;
        superArgs[2] = record;
        superArgs[3] = context;
        super.updateEntry(superArgs);
    }
    
    @Override
    public void removeEntry(final Object[] args) {
        final long key = (long)args[0];
        final Config2 config2 = (Config2)args[1];
        final Record record = (Record)args[2];
        final Context context = (Context)args[3];
        final Object[] superArgs = new Object[4];
        superArgs[0] = key;
        superArgs[1] = config2;
        superArgs[2] = record;
        superArgs[3] = context;
        super.removeEntry(superArgs);
    }
    
    @Override
    public Queue drainQueue(final Object[] args) throws LookupException {
        final long key = (long)args[0];
        final Map map = (Map)args[1];
        final Config2 config2 = (Config2)args[2];
        final Context2 context2 = (Context2)args[3];
        final Context context = (Context)args[4];
        final Object[] superArgs = new Object[5];
        superArgs[0] = key;
        superArgs[1] = map;
        superArgs[2] = config2;
        superArgs[3] = context2;
        superArgs[4] = context;
        return super.drainQueue(superArgs);
    }
    
    @Override
    public Map buildMap(final Object[] args) throws LookupException {
        final Config2 config2 = (Config2)args[0];
        final Context2 context2 = (Context2)args[1];
        final long key = (long)args[2];
        final Context context = (Context)args[3];
        final Object[] superArgs = new Object[4];
        superArgs[0] = config2;
        superArgs[1] = context2;
        superArgs[2] = key;
        superArgs[3] = context;
        return super.buildMap(superArgs);
    }
    
    @Override
    public boolean checkEntry(final Object[] args) {
        final Config2 config2 = (Config2)args[0];
        final Context2 context2 = (Context2)args[1];
        final Context context = (Context)args[2];
        final long key = (long)args[3];
        final Object[] superArgs = new Object[4];
        superArgs[0] = config2;
        superArgs[1] = context2;
        superArgs[2] = context;
        superArgs[3] = key;
        return super.checkEntry(superArgs);
    }
    
    /**
     * Bytes below 192 are copied as single chars. Bytes 192 to 223 start a two-byte sequence, and
     * higher bytes start a three-byte one, whose lead byte is dropped when fewer than two bytes
     * follow. For C3 A9: (0x03 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(final byte[] bytes) {
        int count = 0;
        final int length = bytes.length;
        final char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            final int b = 0xFF & bytes[i];
            if (b < 192) {
                chars[count++] = (char)b;
            }
            else if (b < 224) {
                chars[count++] = (char)((b & 0x1F) << 6 | bytes[++i] & 0x3F);
            }
            else if (i < length - 2) {
                chars[count++] = (char)((b & 0xF) << 12 | (bytes[++i] & 0x3F) << 6 | bytes[++i] & 0x3F);
            }
        }
        return new String(chars, 0, count);
    }
    
    /**
     * The unchecked cast to T lets a checked Throwable escape undeclared. The RuntimeException
     * return type lets callers write throw rethrow(...), which ends the path for the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
}
