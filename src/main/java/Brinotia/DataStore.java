/*
 * Keeps a map from String keys to arbitrary values. Every public operation takes its arguments
 * packed in an Object[] and casts them by position, and the positions differ between methods.
 * Writes go through put, which stores only when its long argument is positive and which removes
 * the entry when given a null value. clone and copyTo both feed entries back through put. A static
 * table of DES-encrypted strings is decrypted lazily by decryptString and supplies the text for
 * toString and for the failure message in copy.
 */
package Brinotia;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@ThreadSafety(level = Mutability.SAFE)
@Deprecated()
public class DataStore extends AbstractTypedStore implements Serializable, Cloneable {

    private static final long serialVersionUID = -7086398485908701455L;

    /**
     * ConcurrentHashMap rejects null keys and values, so put screens nulls before storing, and a
     * stored value is never null.
     */
    private Map<String, Object> entries = new ConcurrentHashMap<String, Object>();

    /**
     * This seed is XORed with per-method constants to derive the keys used by clone, copyTo and
     * toString.
     */
    private static final long cipherSeed = SeedGenerator.combine(-8875311442810600576L, 5267387703278901006L, null).step(54441665662059L);

    /**
     * The ciphertext chunks filled in by the static block. decryptString reads them by index.
     */
    private static final String[] encryptedStrings;
    /**
     * Plain-text cache with the same indices as encryptedStrings, filled one slot at a time on
     * first use.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread ID to that thread's own Cipher, key factory and IV, so that threads do not
     * share one Cipher's state.
     */
    private static final Map cipherByThread = new HashMap(13);

    static {
        try {
            long keySeed = cipherSeed ^ 0x653ca951b07bL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the long into eight bytes, most significant first: shifting left by i*8 and
            // then right by 56 keeps byte i. For example, 0x0102030405060708 gives 01 through 08.
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keySeed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // This table has room for two chunks; a third chunk would overflow the array.
            String[] values = new String[2];
            int count = 0;
            String packed = "";
            int length = packed.length();
            // each chunk is preceded by a char holding the length of the next one
            char chunkLength = '(';
            // Position starts at -1 so that the increment lands on 0 for the first chunk and later
            // steps past each length char. With a length of 40, the first chunk covers 0-39, char
            // 40 holds the next length, and the next chunk starts at 41.
            int position = -1;
            while (true) {
                position++;
                // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, which turns the
                // packed string back into raw ciphertext.
                String value = decodeModifiedUtf8(cipher.doFinal(packed.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
                values[count++] = value;
                if ((position += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(position);
            }
            encryptedStrings = values;
            decryptedStrings = new String[2];
        } catch (Throwable thrown) {
            // Any failure here aborts initialization of the class.
            throw rethrow(thrown);
        }
    }

    /**
     * Finds the slot from id, XORed with the low 15 bits of stringKey and a constant. The full
     * 64-bit stringKey becomes the DES key, and the slot is decrypted only once.
     */
    private static String decryptString(int id, long stringKey) {
        try {
            int keyBits = (int) (stringKey & 32767);
            int index = 25418 ^ id ^ keyBits;
            if (decryptedStrings[index] == null) {
                Object[] resources = null;
                try {
                    // The resources array always holds three items: the Cipher at 0, the
                    // SecretKeyFactory at 1 and the IV at 2.
                    resources = (Object[]) cipherByThread.get(Thread.currentThread().getId());
                    if (resources == null) {
                        resources = new Object[] {
                                javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                javax.crypto.SecretKeyFactory.getInstance("DES"),
                                new javax.crypto.spec.IvParameterSpec(new byte[8])
                        };
                        cipherByThread.put(Thread.currentThread().getId(), resources);
                    }
                } catch (Exception e) { throw new RuntimeException("Gleichgewichtsdichtegradientenzentrifugation/h5", e); }
                // Builds the key bytes the same way as the static block, most significant byte
                // first.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(stringKey >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (stringKey << i * 8 >>> 56);
                }
                javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
                javax.crypto.SecretKey key = ((javax.crypto.SecretKeyFactory) resources[1]).generateSecret(desKeySpec);
                ((javax.crypto.Cipher) resources[0]).init(javax.crypto.Cipher.DECRYPT_MODE, key, (javax.crypto.spec.IvParameterSpec) resources[2]);
                byte[] encryptedBytes = encryptedStrings[index].getBytes("ISO-8859-1");
                decryptedStrings[index] = decodeModifiedUtf8(((javax.crypto.Cipher) resources[0]).doFinal(encryptedBytes));
            }
            return decryptedStrings[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Decodes one-, two- and three-byte sequences into chars. The buffer can be as long as the
     * input because each char uses at least one byte.
     */
    private static String decodeModifiedUtf8(byte[] data) {
        char[] buf = new char[data.length];

        int i, ch, wch;
        int length = buf.length;
        for (i = 0, wch = 0; i < length;i++) {
            ch = data[i] & 0xFF;
            // Any byte below 0xC0, including a stray continuation byte, becomes one char
            // unchanged.
            if (ch < 0xC0)
                buf[wch++] = (char)ch;
            else if (ch < 0xE0) {
                char c1, c2;

                // Two-byte case. For example, 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
                c1 = (char)(ch & 0x1F);
                c2 = (char)(data[++i] & 0x3F);
                buf[wch++] = (char)((c1 << 6) | c2);
            } else if (i < length-2) {
                char c1, c2, c3;

                c1 = (char)(ch & 0x0F);
                c2 = (char)(data[++i] & 0x3F);
                c3 = (char)(data[++i] & 0x3F);
                buf[wch++] = (char)((c1 << 12) | (c2 << 6) | c3);
            }
        }

        // Only the first wch chars were written.
        return new String(buf, 0, wch);
    }

    @Override
    public Object fetch(Object[] input) {
        // Takes the same layout as get: a Long at index 0 and the key at index 1.
        return get(input);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public Object get(Object[] input) {

        long callerKey = (Long) input[0];
        java.lang.String key = (java.lang.String) input[1];
        // The lookup uses only the key. A null key throws, since ConcurrentHashMap does not allow
        // it.
        return entries.get(key);
    }
    /**
    * {@inheritDoc}
    */
    @Override
    public Context2 put(Object[] input) {
        // The layout here is key, Long, value, which differs from get's order.
        java.lang.String key = (java.lang.String) input[0];
        long callerKey = (java.lang.Long) input[1];
        Object val = input[2];

        ArgBuffer[] pool = AbstractTypedStore.getPool();

        // Whenever getPool returns non-null, the store is left unchanged.
        if (pool != null) {return this;}

        // a null key is ignored; a null value removes the entry
        Object checked = key;
        // Trace with key "a" and a positive callerKey: the value "x" is stored, and a null value
        // removes "a". With callerKey 0 or below and a non-null key, the method returns at the
        // next check without storing.
        if (callerKey > 0) {
            if (key == null) {return this;}
            checked = val;
        }
        if (checked == null) {
            entries.remove(key);
            return this;
        }
        if (callerKey <= 0) {return this;}

        entries.put(key, val);
        return this;
    }
    /**
    * {@inheritDoc}
    */
    @Override
    public boolean remove(Object[] input) {
        java.lang.String key = (java.lang.String) input[0];
        long callerKey = (Long) input[1];
        boolean returnVal = false;
        ArgBuffer[] pool = AbstractTypedStore.getPool();

        if (entries.containsKey(key)) {
            // While a pool is present, this reports true but keeps the entry.
            if (pool != null) {return true;}
            entries.remove(key);
            returnVal = true;
        }
        return returnVal;
    }

    /**
    * Stores the same value under each of the given keys.
    */
    public void putAllKeys(Object[] input) {
        java.lang.String[] keys = (java.lang.String[]) input[0];
        Object val = input[1];
        // The mask has bit 63 clear, so the XOR keeps the sign of the input. An input equal to the
        // mask becomes 0, and then put stores nothing.
        long callerKey = (java.lang.Long) input[2] ^ 0x74be9225cb2dL;
        ArgBuffer[] pool = AbstractTypedStore.getPool();

        for (java.lang.String key: keys) {
            put(new Object[] {key, callerKey, val});
            // While a pool is present, only the first key is attempted.
            if (pool != null) {break;}
        }
    }

    public boolean containsKey(Object[] input) {
        java.lang.String key = (java.lang.String) input[0];
        long callerKey = (java.lang.Long) input[1] ^ 0x4d9a7942896aL;
        // Stored values are never null, so a non-null result means the key is present.
        return get(new Object[] {callerKey, key}) != null;
    }

    public boolean hasEntry(Object[] input) {
        int high = (java.lang.Integer) input[0];
        int middle = (java.lang.Integer) input[1];
        java.lang.String key = (java.lang.String) input[2];
        // packs the three int arguments into one long
        long callerKey = (long) high << 48 | (long) middle << 32 >>> 16
                | (long) ((java.lang.Integer) input[3]).intValue() << 48 >>> 48;
        return entries.get(key) != null;
    }

    public void clear(Object[] input) {
        entries.clear();
    }
    /**
    * {@inheritDoc}
    */
    @Override
    public Context2 copy(Object[] input) {
        long callerKey = (java.lang.Long) input[0];
        // The exception message is decrypted using a key derived from the caller's Long.
        try {return (Context2) clone();} catch (CloneNotSupportedException cnse) {throw new UnsupportedOperationException(decryptString(30392, 0x44d50eba17a806deL ^ callerKey));}
    }
    /**
    * {@inheritDoc}
    */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // In copyTo the seed cancels out, because copyTo XORs it in again. The key that reaches
        // put is then a fixed positive value, so every entry passes put's checks.
        long copyKey = ((cipherSeed ^ 0x7d07b27c3132L) ^ 0x4e851ced7ec6L);
        DataStore output = (DataStore) super.clone();
        // super.clone copies the reference to entries, so without a fresh map the clone and the
        // original would share storage.
        output.entries = new ConcurrentHashMap<String, Object>();
        copyTo(new Object[]{copyKey, output});
        return output;
    }

    /**
    * Puts every entry of this store into the given context.
    */
    public void copyTo(Object[] input) {
        long copyKey = (java.lang.Long) input[0];
        Context2 copy = (Context2) input[1];
        long putKey = (cipherSeed ^ copyKey) ^ 0x4d2de2d2ddfcL;
        java.util.Iterator innerItr;
        ArgBuffer[] pool = AbstractTypedStore.getPool();

        innerItr = entries.entrySet().iterator();

        while (innerItr.hasNext()) {
            java.util.Map.Entry entry = (java.util.Map.Entry) innerItr.next();
            java.lang.String key = (java.lang.String) entry.getKey();
            java.lang.Object value = entry.getValue();
            copy.put(new Object[]{key, putKey, value});
            // While a pool is present, copying stops after the first entry.
            if (pool != null) {break;}
        }
    }
    /**
    * {@inheritDoc}
    */
    @Override
    public java.util.Set keys(Object[] input) {
        long callerKey = (java.lang.Long) input[0];
        // Returns a snapshot, so changing the returned set does not touch the store.
        return new HashSet(entries.keySet());
    }
    /**
    * {@inheritDoc}
    */
    @Override
    public String toString() {
        long key = (cipherSeed ^ 0x3d36c6342a06L);

        // Wraps the map's own text between a prefix from the string table and a closing bracket.
        return decryptString(14025, 0x4832c88086b76cebL ^ key) + entries + "]";
    }
    private static UnsupportedOperationException wrapException(UnsupportedOperationException e) {
        // Returns its argument unchanged.
        return e;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked throwable passes through unchecked. The
        // RuntimeException return type lets callers write "throw rethrow(...)" so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
