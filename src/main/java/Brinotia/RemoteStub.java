/*
 * Writes collections and boolean flags to the Channel2 held by ProtocolBase. Each write carries a
 * decrypted label string and a key derived from the class seed and the caller's key. Labels are
 * decrypted lazily: the static initializer fills encodedNames with DES-decrypted chunks, and
 * decryptString decrypts one entry on demand under a per-call key, caching it in decryptedNames. A
 * static sessionId is shared by all instances and is reset to null during class initialization.
 * sendCollection may set it to an empty string, and sendFlag reads it to decide whether to touch
 * ArgBuffer.
 */
package Brinotia;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Sends values over a {@link Channel2}.
 */
@Deprecated
public class RemoteStub extends ProtocolBase {
    /**
     * Static, so it is shared by every instance and thread; it is null until set.
     */
    private static String sessionId;

    /**
     * Class-wide key material; the keys derived in this class are this value XORed with constants.
     */
    private static final long seed = BitShuffleKey
            .combine(4167161323143506586L, 4114860469156208367L, null).step(133656221866262L);
    /**
     * Ciphertexts, one per slot, held as Strings whose chars map back to single bytes under
     * ISO-8859-1.
     */
    private static final String[] encodedNames;
    /**
     * Plaintexts filled lazily by decryptString; a null slot has not been decrypted yet.
     */
    private static final String[] decryptedNames;
    /**
     * Cipher parts keyed by thread id, so each thread reuses its own Cipher, key factory and IV.
     */
    private final static Map cipherCache = new HashMap(13);
    static {
        try {
            long _key = seed ^ 0x4f3f18b17a02L;
            // Clears the session id when the class loads, before any instance can read it.
            setSessionId((String) null);
            Cipher _cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory _skf = SecretKeyFactory.getInstance("DES");
            // Splits the key into eight bytes, most significant first: shifting left 8i bits and
            // then unsigned right 56 isolates byte i.
            byte[] _dk = new byte[8];
            _dk[0] = (byte) (_key >>> 56);
            for (int _i = 1; _i < 8; _i++) {
                _dk[_i] = (byte) ((_key << (_i * 8)) >>> 56);
            }
            DESKeySpec _ks = new DESKeySpec(_dk);
            SecretKey _sk = _skf.generateSecret(_ks);
            _cipher.init(Cipher.DECRYPT_MODE, _sk, new IvParameterSpec(new byte[8]));
            String[] table = new String[2];
            int n = 0;
            String data = "";
            int dataLength = "".length();
            // '@' is char 64, so the first chunk is 64 chars long; each later length is the char
            // that follows the previous chunk.
            char chunk = '@';
            int pos = -1;
            // the table is stored as a run of length-prefixed chunks
            while (true) {
                pos++;
                table[n++] = decodeUtf8(_cipher.doFinal(data.substring(pos, pos + chunk).getBytes("ISO-8859-1")))
                        .intern();
                if ((pos += chunk) >= dataLength) {
                    break;
                }
                chunk = data.charAt(pos);
            }
            encodedNames = table;
            decryptedNames = new String[2];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Constructs a stub bound to the given channel.
     * 
     * @param channel
     *            The channel values are sent on.
     * @param key
     *            Key material passed on to the base class.
     */
    public RemoteStub(Channel2 channel, long key) {
        // The key passed to ProtocolBase mixes the class seed with the caller's key.
        super(seed ^ key ^ 0x40581984ac7eL, channel);
    }

    /**
     * Sends a collection over the channel.
     * 
     * @param args
     *            The key material and the collection to be sent.
     */
    public void sendCollection(Object[] args) {
        // Expects a Long key in args[0] and a Collection in args[1]; other types throw
        // ClassCastException, and a null key throws NullPointerException when unboxed.
        long key = (Long) args[0];
        Collection collection = (Collection) args[1];
        long mixed = seed ^ key;
        long writeKey = mixed ^ 0x797ed66460cdL;
        String currentSessionId = getSessionId();
        // The label's slot depends on the low 15 bits of the mixed key, so the caller's key must
        // pick one of the two table entries.
        channel.writeCollection(new Object[] { decryptString(23253, 0x3780f08a0434bd0cL ^ mixed), writeKey, collection });
        try {
            // When ArgBuffer is not enabled, the shared session id becomes an empty string, which
            // sendFlag treats as set because it only checks for null.
            if (!ArgBuffer.isEnabled()) {
                setSessionId("");
            }
        } catch (RuntimeException e) {
            // unwrap returns its argument, so the exception is rethrown unchanged.
            throw unwrap(e);
        }
    }

    /**
     * Sends a flag over the channel.
     * 
     * @param args
     *            The key material and the flag to be sent.
     */
    public void sendFlag(Object[] args) {
        // Same argument layout as sendCollection, with a Boolean in args[1]; a null flag fails on
        // unboxing.
        long key = (Long) args[0];
        boolean flag = (Boolean) args[1];
        long mixed = seed ^ key;
        long writeKey = mixed ^ 0x306be3aa723dL;
        String currentSessionId = getSessionId();
        channel.writeFlag(new Object[] { decryptString(29125, 0x66d4f11e2ba50cedL ^ mixed), writeKey, flag });
        try {
            // Only when a session id has been set does this write ArgBuffer's enabled state back
            // with its own current value.
            if (currentSessionId != null) {
                ArgBuffer.setEnabled(ArgBuffer.isEnabled());
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
    }

    /**
     * Sets the id of the associated session.
     * 
     * @param id
     *            A session identifier.
     */
    public static void setSessionId(String id) {
        sessionId = id;
    }

    /**
     * Gets the id of the associated session.
     * 
     * @return The associated session identifier.
     */
    public static String getSessionId() {
        return sessionId;
    }

    private static RuntimeException unwrap(RuntimeException e) {
        return e;
    }

    private static String decodeUtf8(byte[] src) {
        char[] dest = new char[src.length];
        int p = 0;
        for (int i = 0; i < src.length; i++) {
            int j = 255 & src[i];
            if (j < 192)
                dest[p++] = (char) j;
            else if (j < 224)
                dest[p++] = (char) (((char) (j & 0x1F) << 6) | (char) (src[++i] & 0x3F));
            else if (i < src.length - 2)
                dest[p++] = (char) (((char) (j & 0xF) << 12) | ((char) (src[++i] & 0x3F) << 6)
                        | (char) (src[++i] & 0x3F));
        }
        return new String(dest, 0, p);
    }

    private static String decryptString(int id, long key) {
        try {
            // Slot index from id, the low 15 bits of key and a constant; it must fall within the
            // two-entry table.
            int slot = id ^ (int) (key & 0x7FFF) ^ 0x151D;
            if (decryptedNames[slot] == null) {
                Object[] cipherParts = null;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[]) cipherCache.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[3];
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cipherParts);
                    }
                } catch (Exception e) {
                    // Failure to create the cipher parts is wrapped with a fixed message and the
                    // cause attached.
                    throw new RuntimeException(
                            "Gleichgewichtsdichtegradientenz" + "entrifugation" + "/mE",
                            e);
                }
                // Same most-significant-first byte split as in the initializer, taken from this
                // call's key.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
                ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
                // ISO-8859-1 recovers the ciphertext bytes one per char before decryption.
                byte[] encrypted = encodedNames[slot].getBytes("ISO-8859-1");
                decryptedNames[slot] = decodeUtf8(((Cipher) cipherParts[0]).doFinal(encrypted));
            }
            return decryptedNames[slot];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked, erased cast lets a checked throwable escape undeclared; callers write
        // throw sneakyThrow(t), although the method never returns.
        throw (T) thrown;
    }
}
