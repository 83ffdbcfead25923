/*
 * Keeps a map from string names to values behind synchronized instance methods. Most store methods
 * take their arguments packed in an Object array that includes a long, which is XORed with the
 * static class key before use. Lookups try the exact name first and then scan the stored keys as
 * wildcard patterns through matchesPattern. Messages passed to Logger.requireNonNull come from
 * decryptString, which DES-decrypts entries of a four-slot string table filled by the static
 * initializer and caches each result per slot.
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
 * Thread safe store of key-value pairs
 * @param <T> value type
 */
@ThreadSafety(level = Mutability.SAFE)
public class KeyedStore<T> {
    /**
     * Arguments are name, value and key; the name goes to Logger.requireNonNull with a decrypted
     * message before HashMap.put replaces any earlier value under that name.
     */
    public synchronized void put(Object[] args) {
        String name = (String) args[0];
        T value = (T) args[1];
        long key = (Long) args[2];

        // XOR with the class key yields the working key, and the constants XORed into it below
        // derive the keys for each inner call.
        key ^= this.key;

        Logger.requireNonNull(new Object[] {key ^ 0x155FA6B464BDL, name, decryptString(20966, key ^ 0x170BC8C6E03899B6L)} );
        entries.put(name, value);
    }

    public synchronized void remove(Object[] args) {
        String name = (String) args[0];
        long key = (Long) args[1];

        key ^= this.key;

        // Nothing is removed while EnvironmentFlags.isEnabled() is false or the name is null;
        // removing an absent name leaves the map unchanged.
        if (!EnvironmentFlags.isEnabled() || name == null) return;
        entries.remove(name);
    }

    @Deprecated
    public synchronized void replaceAll(Object[] args) {
        long key = (Long) args[0];
        Map<String, T> map = (Map<String, T>) args[1];

        key ^= this.key;

        Logger.requireNonNull(new Object[] {key ^ 0x18D5909110D1L, map, decryptString(5088, key ^ 0x15CE8B99557D2FDDL)} );
        // Clear and putAll both run under the instance lock, so no other synchronized caller sees
        // the map empty between them.
        entries.clear();
        entries.putAll(map);
    }

    @Deprecated
    public synchronized void replaceAllLegacy(Object[] args) {
        long key = (Long) args[0];
        Map<String, T> map = (Map<String, T>) args[1];

        key ^= this.key;

        Logger.requireNonNull(new Object[] {key ^ 0x511BE7973C57L, map, decryptString(25320, key ^ 0x80EBFF3C039F250L)} );
        entries.clear();
        entries.putAll(map);
    }

    @Deprecated
    public synchronized Map<String, T> getMap(Object[] args) {
        // A new HashMap is returned, so adding or removing entries in it does not change this
        // store.
        return new HashMap<>(entries);
    }


    /**
     * Returns the value stored under the exact name, else the value of the
     * longest matching wildcard key; on equal length a key ending in '*' wins.
     */
    public synchronized T get(Object[] args) {
        String name = (String) args[0];
        long key = (Long) args[1];

        key ^= this.key;

        // When disabled, the wildcard scan is skipped and only an exact match can be returned.
        boolean disabled = EnvironmentFlags.isDisabled();
        Logger.requireNonNull(new Object[] {key ^ 0x109C3C200450L, name, decryptString(28121, key ^ 0x509BD4FB07804567L)} );
        T found = entries.get(name);

        if (!disabled && found == null) {
            String bestMatch = null;
            // Every stored key is tried as a pattern. For name "abc" with keys "a*" and "*c", both
            // match with length 2; whichever comes first, "a*" ends up chosen because a
            // same-length key ending in '*' replaces the current best, and one without it does
            // not.
            for (String pattern : entries.keySet()) {

                if (matchesPattern(new Object[] {key ^ 0x6C7ADF39A664L, pattern, name} )) {
                    // With a non-positive key the scan stops at the first matching pattern before
                    // taking its value, so the result stays null.
                    if (key <= 0) break;
                    if (bestMatch == null || bestMatch.length() < pattern.length() || (bestMatch.length() == pattern.length() && pattern.endsWith("*"))) {
                        found = entries.get(pattern);
                        bestMatch = pattern;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Matches a name against a pattern. The pattern may be '*' or carry a
     * '*' wildcard at its end or at its beginning.
     */
    protected boolean matchesPattern(Object[] args) {
        long key = (Long) args[0];
        String pattern = (String) args[1];
        String candidate = (String) args[2];

        key ^= this.key;

        boolean disabled = EnvironmentFlags.isDisabled();
        // When disabled, only the lone "*" pattern matches.
        if (disabled) return pattern.equals("*");
        if (pattern.equals("*")) return true;

        boolean wildcard = pattern.endsWith("*");
        // A negative key answers only whether the pattern ends in '*', without looking at the
        // candidate.
        if (key < 0) return wildcard;
        if (wildcard) {
            // The trailing '*' is dropped and the rest compared as a prefix: "ab*" matches "abc".
            String subpattern = pattern.substring(0, pattern.length() - 1 );
            if (candidate.startsWith(subpattern)) {
                return true;
            }
        }

        wildcard = pattern.startsWith("*");

        // Here the key is zero or positive; at zero, or without a leading '*', the result is just
        // whether the pattern starts with '*', so a pattern without any '*' never matches.
        if (key <= 0 || !wildcard) {
            return wildcard;
        }
        // The leading '*' is dropped and the rest compared as a suffix: "*bc" matches "abc".
        return candidate.endsWith(pattern.substring(1, pattern.length()));
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    /**
     * Read and written by the synchronized methods under the instance lock.
     */
    private final Map<String, T> entries = new HashMap<>();
    /**
     * Derived once at class load; each store method XORs its incoming long with it.
     */
    private static final long key = KeyDerivation.combine(-6804073915545269822L, 2701342330870246488L, null).step(51902798589214L);

    static {
        try {
            // The DES key bytes for the string table come from this derived value.
            long $key = key ^ 0x4984012C5533L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The long is unpacked big-endian: 0x0102030405060708L gives the bytes 01 through 08.
            keyBytes[0] = (byte) ($key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ($key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Four slots, the same size as decryptedStrings, so every slot index fits both arrays.
            String[] table = new String[4];
            int count = 0;
            String blob = "";
            int blobLength = ""
                    .length();
            char chunkLength = ' ';
            int pos = -1;
            // each chunk is prefixed by its length; a second blob follows the first
            blobs:
            while (true) {
                pos++;
                String chunk = blob.substring(pos, pos + chunkLength);
                int stage = -1;
                while (true) {
                    // ISO-8859-1 turns each char into exactly one byte; the bytes are decrypted,
                    // decoded as UTF-8 and interned into the next table slot.
                    String value = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // Stage -1 reads the first blob; after it ends, position and lengths are reset
                    // for the second blob, and stage 0 leaves the outer loop once that one is used
                    // up.
                    switch (stage) {
                        case 0:
                            table[count++] = value;
                            if ((pos += chunkLength) < blobLength) {
                                chunkLength = blob.charAt(pos);
                                break;
                            }
                            break blobs;
                        default:
                            table[count++] = value;
                            if ((pos += chunkLength) < blobLength) {
                                chunkLength = blob.charAt(pos);
                                continue blobs;
                            }
                            blob = "";
                            blobLength = ""
                                    .length();
                            chunkLength = ' ';
                            pos = -1;
                            break;
                    }
                    pos++;
                    chunk = blob.substring(pos, pos + chunkLength);
                    stage = 0;
                }
            }
            encryptedStrings = table;
            decryptedStrings = new String[4];
        } catch (Throwable t) {
            // The original throwable is rethrown unchanged, so class initialization fails with it.
            throw sneakyThrow(t);
        }
        // Holds one set of cipher objects per thread id, filled lazily by decryptString.
        sessionCiphers = new HashMap<>(13);
    }
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    private static final Map sessionCiphers;

    private static String decodeUtf8(byte[] bb) {
        // One char per input byte is an upper bound, since multi-byte sequences yield a single
        // char.
        char[] chars = new char[bb.length];
        int pos = 0;
        for (int i = 0, len = bb.length; i < len; i++) {
            int a = bb[i] & 0xFF;
            // Bytes below 0xC0 are copied as one char each.
            if (a < 0xC0) {
                chars[pos++] = (char) a;
            } else if (a < 0xE0) {
                // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                char c1 = (char) ((a & 0x1F) << 6);
                char c2 = (char) (bb[++i] & 0x3F);
                chars[pos++] = (char) (c1 | c2 );
            } else {
                // A three-byte lead is decoded only if two bytes follow it; otherwise it is
                // dropped.
                if (i < len - 2) {
                    char c1 = (char) ((a & 0xF) << 12);
                    char c2 = (char) ((bb[++i] & 0x3F) << 6);
                    char c3 = (char) (bb[++i] & 0x3F);
                    chars[pos++] = (char) (c1 | c2 | c3);
                }
            }
        }
        return new String(chars, 0, pos);
    }

    private static String decryptString(int idx, long key) {
        try {
            // The slot comes from idx, the low 15 bits of the key and a fixed constant, all
            // combined by XOR.
            int slot = idx ^ (int) (key & 0x7FFFL) ^ 18095;
            // Each slot is decrypted once; later calls return the cached string.
            if (decryptedStrings[slot] == null) {
                Object[] cipherParts;
                try {
                    // Cipher objects hold state between init and doFinal, so each thread gets its
                    // own set, keyed by its id.
                    Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[]) sessionCiphers.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[3];
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        sessionCiphers.put(threadId, cipherParts);
                    }
                } catch (Exception exc) {
                    throw new RuntimeException("Gleichgewichtsdichtegradientenzentrifugation/g5", exc);
                }
                // Same big-endian unpacking of the key as in the static initializer.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << (i * 8) >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(keySpec);
                ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
                byte[] encrypted = encryptedStrings[slot].getBytes("ISO-8859-1");
                decryptedStrings[slot] = decodeUtf8(((Cipher) cipherParts[0]).doFinal(encrypted));
            }
            return decryptedStrings[slot];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws X {
        // The unchecked cast is erased, so checked throwables pass through undeclared; the
        // RuntimeException return type lets callers write "throw sneakyThrow(t)".
        throw (X) thrown;
    }
}
