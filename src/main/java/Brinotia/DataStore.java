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

    private Map<String, Object> entries = new ConcurrentHashMap<String, Object>();

    private static final long cipherSeed = SeedGenerator.combine(-8875311442810600576L, 5267387703278901006L, null).step(54441665662059L);

    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    private static final Map cipherByThread = new HashMap(13);

    static {
        try {
            long keySeed = cipherSeed ^ 0x653ca951b07bL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keySeed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] values = new String[2];
            int count = 0;
            String packed = "";
            int length = packed.length();
            // each chunk is preceded by a char holding the length of the next one
            char chunkLength = '(';
            int position = -1;
            while (true) {
                position++;
                String value = decodeModifiedUtf8(cipher.doFinal(packed.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
                values[count++] = value;
                if ((position += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(position);
            }
            encryptedStrings = values;
            decryptedStrings = new String[2];
        } catch (Throwable wf) {
            throw processWatchdog(wf);
        }
    }

    private static String decryptString(int s, long vid) {
        try {
            int l = (int) (vid & 32767);
            int c = 25418 ^ s ^ l;
            if (decryptedStrings[c] == null) {
                Object[] resources = null;
                try {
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
                byte[] k = new byte[8];
                k[0] = (byte)(vid >>> 56);
                for (int i = 1; i < 8; i++) {
                    k[i] = (byte) (vid << i * 8 >>> 56);
                }
                javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(k);
                javax.crypto.SecretKey key = ((javax.crypto.SecretKeyFactory) resources[1]).generateSecret(desKeySpec);
                ((javax.crypto.Cipher) resources[0]).init(javax.crypto.Cipher.DECRYPT_MODE, key, (javax.crypto.spec.IvParameterSpec) resources[2]);
                byte[] b = encryptedStrings[c].getBytes("ISO-8859-1");
                decryptedStrings[c] = decodeModifiedUtf8(((javax.crypto.Cipher) resources[0]).doFinal(b));
            }
            return decryptedStrings[c];
        } catch (Throwable wf) {
            throw processWatchdog(wf);
        }
    }

    private static String decodeModifiedUtf8(byte[] data) {
        char[] buf = new char[data.length];

        int i, ch, wch;
        int length = buf.length;
        for (i = 0, wch = 0; i < length;i++) {
            ch = data[i] & 0xFF;
            if (ch < 0xC0)
                buf[wch++] = (char)ch;
            else if (ch < 0xE0) {
                char c1, c2;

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

        return new String(buf, 0, wch);
    }

    @Override
    public Object fetch(Object[] input) {
        return get(input);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public Object get(Object[] input) {

        long timestamp = (Long) input[0];
        java.lang.String key = (java.lang.String) input[1];
        return entries.get(key);
    }
    /**
    * {@inheritDoc}
    */
    @Override
    public Context2 put(Object[] input) {
        java.lang.String key = (java.lang.String) input[0];
        long timestamp = (java.lang.Long) input[1];
        Object val = (Object) input[2];

        ArgBuffer[] $ = AbstractTypedStore.getPool();

        if ($ != null) {return this;}

        // a null key is ignored; a null value removes the entry
        Object checked = key;
        if (timestamp > 0) {
            if (key == null) {return this;}
            checked = val;
        }
        if (checked == null) {
            entries.remove(key);
            return this;
        }
        if (timestamp <= 0) {return this;}

        entries.put(key, val);
        return this;
    }
    /**
    * {@inheritDoc}
    */
    @Override
    public boolean remove(Object[] input) {
        java.lang.String key = (java.lang.String) input[0];
        long timestamp = (Long) input[1];
        boolean returnVal = false;
        ArgBuffer[] $ = AbstractTypedStore.getPool();

        if (entries.containsKey(key)) {
            if ($ != null) {return true;}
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
        Object val = (Object) input[1];
        long timestamp = (java.lang.Long) input[2] ^ 0x74be9225cb2dL;
        ArgBuffer[] $ = AbstractTypedStore.getPool();

        for (java.lang.String x: keys) {
            put(new Object[] {x, timestamp, val});
            if ($ != null) {break;}
        }
    }

    public boolean containsKey(Object[] input) {
        java.lang.String key = (java.lang.String) input[0];
        long timestamp = (java.lang.Long) input[1] ^ 0x4d9a7942896aL;
        return get(new Object[] {timestamp, key}) != null;
    }

    public boolean hasEntry(Object[] input) {
        int high = (java.lang.Integer) input[0];
        int middle = (java.lang.Integer) input[1];
        java.lang.String key = (java.lang.String) input[2];
        // packs the three int arguments into one long
        long timestamp = (long) high << 48 | (long) middle << 32 >>> 16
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
        long timestamp = (java.lang.Long) input[0];
        try {return (Context2) clone();} catch (CloneNotSupportedException cnse) {throw new UnsupportedOperationException(decryptString(30392, 0x44d50eba17a806deL ^ timestamp));}
    }
    /**
    * {@inheritDoc}
    */
    @Override
    public Object clone() throws CloneNotSupportedException {
        long newStore = ((cipherSeed ^ 0x7d07b27c3132L) ^ 0x4e851ced7ec6L);
        DataStore output = (DataStore) super.clone();
        output.entries = new ConcurrentHashMap<String, Object>();
        copyTo(new Object[]{newStore, output});
        return output;
    }

    /**
    * Puts every entry of this store into the given context.
    */
    public void copyTo(Object[] input) {
        long newStore = (java.lang.Long) input[0];
        Context2 copy = (Context2) input[1];
        long $newStore = (cipherSeed ^ newStore) ^ 0x4d2de2d2ddfcL;
        java.util.Iterator innerItr;
        ArgBuffer[] $ = AbstractTypedStore.getPool();

        innerItr = entries.entrySet().iterator();

        while (innerItr.hasNext()) {
            java.util.Map.Entry nxt = (java.util.Map.Entry) innerItr.next();
            java.lang.String key = (java.lang.String) nxt.getKey();
            java.lang.Object value = (java.lang.Object) nxt.getValue();
            copy.put(new Object[]{key, $newStore, value});
            if ($ != null) {break;}
        }
    }
    /**
    * {@inheritDoc}
    */
    @Override
    public java.util.Set keys(Object[] input) {
        long newStore = (java.lang.Long) input[0];
        return new HashSet(entries.keySet());
    }
    /**
    * {@inheritDoc}
    */
    @Override
    public String toString() {
        long timestamp = (cipherSeed ^ 0x3d36c6342a06L);

        return decryptString(14025, 0x4832c88086b76cebL ^ timestamp) + entries + "]";
    }
    private static UnsupportedOperationException wrapException(UnsupportedOperationException e) {
        return e;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException processWatchdog(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
