/*
 * Maps channel names to message handlers inside an EncryptedCache, with register, lookup, remove,
 * bulk merge and map access all taking Object[] argument arrays. Register, remove and merge XOR
 * the caller key with the class seed and then with a per-operation constant; lookup XORs its key
 * with a constant only. Registration first passes the channel and the handler, each with a
 * decrypted message, to Checks.notNull. The static block fills the table that decryptString reads.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Deprecated
@ThreadSafety(level = Mutability.SAFE)
public class EntryStore implements Registry2 {
    /**
     * Single backing store that every operation forwards to, with its derived key inside the
     * argument array.
     */
    private final EncryptedCache<MessageHandler> store = new EncryptedCache<>();

    private static final long seed = KeyDerivation
            .combine(6001417753055967408L, 5819476424513268107L, null)
            .step(47972562888604L);
    private static final String[] encrypted;
    private static final String[] cache;
    private static final Map threadCiphers = new HashMap<>(13);

    static {
        try {
            long key = seed ^ 0x7B9FEE8525B8L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Two slots, matching the size of cache below.
            String[] decrypted = new String[2];
            int count = 0;
            String packed = "";
            int length = "".length();
            char chunkLength = '(';
            int position = -1;
            while (true) {
                position++;
                decrypted[count++] = decodeUtf8(cipher.doFinal(packed.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((position += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(position);
            }
            encrypted = decrypted;
            cache = new String[2];
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * args holds the channel, a Long key and the handler, in that order.
     */
    public void registerEntry(Object[] args) {
        String channel = (String) args[0];
        long key = (Long) args[1];
        MessageHandler handler = (MessageHandler) args[2];

        // The check key and the store key both come from one seed-mixed value, so a given caller
        // key always yields the same pair.
        long xorKey = key ^ seed;
        long checkKey = xorKey ^ 0x2343F0009203L;
        long storeKey = xorKey ^ 0x552A1481427FL;

        // The channel is checked before the handler, and both checks come before the put.
        Checks.notNull(new Object[]{checkKey, channel, decryptString(25322, 0x7B6D9C64C9CB8D8FL ^ xorKey)});
        Checks.notNull(new Object[]{checkKey, handler, decryptString(1081, 0x7950FD69E82F6B5DL ^ xorKey)});

        store.put(new Object[]{channel, handler, storeKey});
    }

    /**
     * Unlike the other operations, this takes the key first and does not mix in seed, so its store
     * key is simply key ^ 0xD189329DC20.
     */
    @Override
    public MessageHandler getEntry(Object[] args) {
        long key = (Long) args[0];
        String channel = (String) args[1];
        long storeKey = key ^ 0xD189329DC20L;

        return (MessageHandler) store.get(new Object[]{channel, storeKey});
    }

    /**
     * args holds the Long key first and the channel second.
     */
    public void removeEntry(Object[] args) {
        long key = (Long) args[0];
        String channel = (String) args[1];
        long xorKey = key ^ seed;
        long storeKey = xorKey ^ 0x46457335A294L;

        store.remove(new Object[]{channel, storeKey});
    }

    /**
     * args holds the map first and the key second; the whole map reaches replaceAllLegacy in a
     * single call.
     */
    public void mergeEntries(Object[] args) {
        Map newEntries = (Map) args[0];
        long key = (Long) args[1];
        long xorKey = key ^ seed;
        long storeKey = xorKey ^ 0x7924709CF7B2L;

        store.replaceAllLegacy(new Object[]{storeKey, newEntries});
    }

    public Map getEntries(Object[] args) {
        // Ignores args and returns whatever map the store provides.
        return store.getMap(new Object[0]);
    }

    // Decodes modified UTF-8 with up to three bytes per character
    private static String decodeUtf8(byte[] bytes) {
        // Same decoding as in the other classes, e.g. 0xE2 0x82 0xAC gives (2<<12)|(2<<6)|0x2C =
        // 0x20AC.
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            int lead = 0xff & bytes[index];
            if (lead < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                char high = (char) ((char) (lead & 0x1f) << 6);
                index++;
                chars[count++] = (char) (high | (char) (bytes[index] & 0x3f));
            } else if (index < length - 2) {
                char high = (char) ((char) (lead & 0xf) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
                index++;
                chars[count++] = (char) (middle | (char) (bytes[index] & 0x3f));
            }
        }
        return new String(chars, 0, count);
    }

    // Decrypts the string selected by the id and key once and caches it
    private static String decryptString(int id, long key) {
        try {
            // The index mixes id, the low 15 bits of key and 0x1725, and must land in one of the
            // two table slots.
            int index = id ^ (int) (key & 0x7fffL) ^ 0x1725;
            if (cache[index] == null) {
                Object[] cipherState;
                try {
                    Long threadId = Thread.currentThread().getId();
                    // Cipher state is created on a thread's first call and reused on its later
                    // calls.
                    cipherState = (Object[]) threadCiphers.get(threadId);
                    if (cipherState == null) {
                        cipherState = new Object[3];
                        cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherState[1] = SecretKeyFactory.getInstance("DES");
                        cipherState[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, cipherState);
                    }
                } catch (Exception exception) {
                    throw new RuntimeException("Brinotia/kk", exception);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(keySpec);
                ((Cipher) cipherState[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherState[2]);
                byte[] encryptedBytes = encrypted[index].getBytes("ISO-8859-1");
                // Each slot is decrypted at most once per successful call and then returned from
                // cache.
                cache[index] = decodeUtf8(((Cipher) cipherState[0]).doFinal(encryptedBytes));
            }
            return cache[index];
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
