/*
 * Combines a primary and a fallback store behind one interface: find tries the primary first and
 * turns to the fallback only when the primary yields nothing, contains and bind touch the primary
 * alone, and key listings merge both stores. Message text comes from a table of DES-encrypted
 * strings that are decrypted on first use and cached by index. A static long mask feeds into the
 * keys computed in the constructor and in collectFrom.
 */
package Brinotia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Composite store that layers a primary store over a fallback store.
 */
@Deprecated
public final class FallbackStore extends AbstractTypedStore {

    private final Context2 primary;
    private final Context2 fallback;

    /**
     * Static initializers run top to bottom, so this must stay above the static block, which reads
     * it.
     */
    private static final long mask = KeyDerivation.combine(
            3694919992094412154L,
            -6370288061248369448L,
            null
            ).step(81184640102786L);
    /** Decrypts an embedded string on first use and caches it. */
    private static String decryptText(int index, long key) {
        try {
            // Callers pass a scrambled index: it is XORed with the key's low 15 bits and a
            // constant before indexing the tables.
            index ^= ((int) (key & 0x7FFF)) ^ 0x435f;
            if (textCache[index] == null) {
                Object[] uc;
                try {
                    // Each thread keeps its own cipher, key factory and zero IV under its thread
                    // id, so a thread reuses its instances instead of creating them on every miss.
                    Long threadId = Thread.currentThread().getId();
                    uc = (Object[]) threadCiphers.get(threadId);
                    if (uc == null) {
                        uc = new Object[3];
                        uc[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        uc[1] = SecretKeyFactory.getInstance("DES");
                        uc[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, uc);
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException("Brinotia/hM", e);
                }
                byte[] enc = new byte[8];
                // The key long is split big-endian: 0x0102030405060708 yields the bytes 01 through
                // 08 in that order.
                enc[0] = (byte) (key >>> 56);
                for (int i=1; i < 8; i++) {
                    enc[i] = (byte) (key << (i * 8) >>> 56);
                }
                DESKeySpec ks = new DESKeySpec(enc);
                SecretKey skey = ((SecretKeyFactory) uc[1]).generateSecret(ks);
                ((Cipher) uc[0]).init(Cipher.DECRYPT_MODE, skey, (IvParameterSpec) uc[2]);
                // ISO-8859-1 maps each char 0 to 255 to exactly one byte, so the stored string
                // round-trips to the ciphertext bytes.
                byte[] input = texts[index].getBytes("ISO-8859-1");
                textCache[index] = decodeUtf(((Cipher) uc[0]).doFinal(input));
            }
            return textCache[index];
        } catch (Throwable t) {
            // rethrow lets checked exceptions escape without being declared or wrapped.
            throw rethrow(t);
        }
    }
    private static final String[] texts;
    private static final String[] textCache;
    static {
        try {
            long key = mask ^ 0x17061f35e647L;
            {
                Cipher c;
                c = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory sk = SecretKeyFactory.getInstance("DES");
                byte[] enc = new byte[8];
                enc[0] = (byte) (key >>> 56);
                for (int i=1; i < 8; i++) {
                    enc[i] = (byte) (key << (i * 8) >>> 56);
                }
                DESKeySpec ks = new DESKeySpec(enc);
                SecretKey skey = (SecretKey) sk.generateSecret(ks);
                c.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(new byte[8]));
                String[] t = new String[2];
                int i = 0;
                int base = 0;
                String input = "";
                int lim = input.length();
                int loc1 = -1;
                char n = (char) 88;
                // Reads length-prefixed segments: the first length is 88, and after each segment
                // one char gives the next segment's length, until the position reaches the end of
                // the input.
                for (;;) {
                    int nloc = loc1 + 1 + n;
                    t[i++] = decodeUtf(c.doFinal(input.substring(loc1 + 1, nloc).getBytes("ISO-8859-1"))).intern();
                    base = nloc;
                    if (base >= lim) break;
                    loc1 = base;
                    n = input.charAt(loc1);
                }
                texts = t;

            }
            textCache = new String[2];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * Declared after the static block and filled only lazily by decryptText.
     */
    private static final Map threadCiphers = new HashMap(13);
    private static String decodeUtf(byte[] b) {
        int ix = 0, ox = 0;
        char[] out = new char[b.length];
        // A byte below 0xC0 becomes one char, a byte below 0xE0 combines with one more byte, and
        // any higher byte combines with two more when enough bytes remain. For example, 0xC3 0xA9
        // gives (0x03 << 6) | 0x29 = 0xE9.
        while (ix < out.length) {
            int v = b[ix++] & 0xFF;
            if (v < 0xC0) out[ox++] = (char) v;
            else if (v < 0xE0) out[ox++] = (char) (((v & 0x1F) << 6) |
                    (b[ix++] & 0x3F));
            else if (ix < out.length - 1) out[ox++] = (char) (((v & 0xF) << 12) |
                    ((b[ix++] & 0x3F) << 6) | (b[ix++] & 0x3F));
        }
        return new String(out, 0, ox);
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    public FallbackStore(short chainId, Context2 primary, Context2 fallback, char opId, int frameId) {
        super();
        // chainId fills bits 48 to 63, opId bits 32 to 47 and frameId bits 0 to 31. For example,
        // 1, 2 and 3 pack to 0x0001000200000003 before the XOR with mask.
        long withMask = mask ^ (
                ((long) chainId << 48) |
                ((long) opId << 48 >>> 16) |
                ((long) frameId << 32 >>> 32));
        long checkKey = withMask ^ 0x73fa8196b47dL;
        String message = decryptText(665, 0x423ebbca4a541ff9L ^ withMask);
        // The primary goes through Assert2.checkKey with the packed key and a decrypted message,
        // and the returned object is what gets stored. The fallback is stored unchecked and may be
        // null.
        this.primary = (Context2) Assert2.checkKey(new Object[] { checkKey, primary, message });
        this.fallback = fallback;
    }
    @Override
    public Context2 derive(Object[] args) {
        long keyId = ((Long) args[0]).longValue();
        // Unpacks the three ids with the same bit layout the constructor packs. The new store
        // derives its primary from the given key and shares this store's fallback.
        long attributes = keyId ^ 0x71b67c141b92L;
        return new FallbackStore(
                (short) (attributes >>> 48),
                this.primary.derive(new Object [] {keyId}),
                this.fallback,
                (char) (attributes << 16 >>> 48),
                (int) (attributes << 32 >>> 32));
    }
    @Override
    public Object find(Object[] args) {
        long keyId = ((Long) args[0]).longValue();
        String name = (String) args[1];
        ArgBuffer[] pool = getPool();
        Object val = this.primary.find(new Object[] { keyId, name});
        // A null from the primary counts as a miss, so a stored null value still falls through to
        // the fallback.
        if ((pool == null) && (val == null) && (this.fallback != null)) {
            val = this.fallback.find(new Object[] { keyId, name});
        }
        return val;
    }
    @Override
    public boolean contains(Object[] args) {
        // Unlike find, the name comes before the key here and in bind.
        String name = (String) args[0];
        long keyId = ((Long) args[1]).longValue();
        return this.primary.contains(new Object [] {name, keyId});
    }
    @Override
    public Context2 bind(Object[] args) {
        String name = (String) args[0];
        long keyId = ((Long) args[1]).longValue();
        Object value = args[2];
        // Returns the primary's result as is, not a FallbackStore wrapping it.
        return this.primary.bind(new Object[] { name, keyId, value});
    }
    public Context2 getFallback(Object[] args) {
        return this.fallback;
    }
    @Override
    public Set keys(Object[] args) {
        long keyId = ((Long) args[0]).longValue();
        keyId ^= 0x15cab07554fdL;
        // Fallback keys are added first and primary keys second. Because the result is a set, a
        // key present in both stores appears once.
        Set keys = new HashSet(collectFrom(new Object[] { keyId, this.fallback }));
        keys.addAll(collectFrom(new Object[] { keyId, this.primary }));
        return keys;
    }
    public Set collectFallback(Object[] args) {
        long keyId = ((Long) args[0]).longValue();
        keyId = mask ^ keyId ^ 0x2d36e07ba6ddL;
        return new HashSet(collectFrom(new Object[] { keyId, this.fallback }));
    }
    public Set collectPrimary(Object[] args) {
        long keyId = ((Long) args[0]).longValue();
        keyId = mask ^ keyId ^ 0x1c057b33c280L;
        return new HashSet(collectFrom(new Object[] { keyId, this.primary }));
    }
    /** Lists the keys of a store, none when there is no store; only a KeyedCollection supports this. */
    private Set collectFrom(Object[] args) {
        long keyId = ((Long) args[0]).longValue();
        Context2 store = (Context2) args[1];
        // A missing store contributes an empty set, which lets a null fallback pass through keys
        // and collectFallback.
        if (store == null) return new HashSet();
        keyId = (mask ^ keyId);
        long listKey = keyId ^ 0x30fce4fc027dL;
        ArgBuffer[] pool = getPool();
        // Without a pool, a store that is not a KeyedCollection makes this throw
        // UnsupportedOperationException.
        if (pool != null || store instanceof KeyedCollection) {
            return ((KeyedCollection) store).keys(new Object [] { listKey });
        } else throw new UnsupportedOperationException(decryptText(31776, 0x4d2bbf3593acf68aL ^ keyId));
    }
}
