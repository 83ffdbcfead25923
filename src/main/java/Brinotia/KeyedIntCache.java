package Brinotia;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds a default level and per-key integer values that override it.
 */
@MutabilityHint(value = Mutability.SAFE)
@Deprecated
public final class KeyedIntCache implements CacheEntry {
    private volatile int level;
    private final ConcurrentHashMap<CacheKey, Integer> entries;

    public static final int DEFAULT_LEVEL = 2;
    private static final long key = BitShuffleKey.combine(7117066171517790872L, -6967947442277832884L, null).step(40256734731680L);
    private static final String[] lookupStrings;
    private static final String[] decodedCache;
    private static final Map threadCiphers = new HashMap<>(13);
    // Decrypts the encrypted string table once when the class is loaded.
    static {
        try {
            long decryptionKey = key ^ 0x5f1fd2de79f2L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decryptionKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[4];
            int strIndex = 0;
            String string = "";
            int length = "".length();
            char obfuscatedLength = '(';
            int charIndex = -1;
            outer:
            while (true) {
                charIndex++;
                String encrypted = string.substring(charIndex, charIndex + obfuscatedLength);
                int charCode = -1;
                while (true) {
                    String decrypted = decodeModifiedUtf8(cipher.doFinal(encrypted.getBytes("ISO-8859-1"))).intern();
                    switch (charCode) {
                        case 0:
                            strings[strIndex++] = decrypted;
                            charIndex += obfuscatedLength;
                            if (charIndex < length) {
                                obfuscatedLength = string.charAt(charIndex);
                                break;
                            }
                            lookupStrings = strings;
                            decodedCache = new String[4];
                            break outer;
                        default:
                            strings[strIndex++] = decrypted;
                            charIndex += obfuscatedLength;
                            if (charIndex < length) {
                                obfuscatedLength = string.charAt(charIndex);
                                continue outer;
                            }
                            string = "";
                            length = "".length();
                            obfuscatedLength = ' ';
                            charIndex = -1;
                            break;
                    }
                    charIndex++;
                    encrypted = string.substring(charIndex, charIndex + obfuscatedLength);
                    charCode = 0;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public KeyedIntCache(int level, long optKey) {
        long effectiveKey = key ^ optKey ^ 0x4ee590081620L;
        this.entries = new ConcurrentHashMap<>();
        setLevel(new Object[]{level, effectiveKey});
    }

    public KeyedIntCache(long optKey) {
        this(DEFAULT_LEVEL, key ^ optKey ^ 0x7cc886dc266bL);
    }

    public int getLevel(Object[] args) {
        return level;
    }

    public int getCurrentLevel(Object[] args) {
        return level;
    }

    public void setLevel(Object[] args) {
        int level = ((Integer) args[0]).intValue();
        long optKey = ((Long) args[1]).longValue();
        long effectiveKey = key ^ optKey;
        String levelName = decryptString(26787, effectiveKey ^ 0x5008d4c4ea51e42cL);
        EncryptedStrings.requirePositiveInt(new Object[]{effectiveKey ^ 0x1ff1273dabebL, level, levelName});

        this.level = level;
    }

    public void putEntry(Object[] args) {
        long optKey = ((Long) args[0]).longValue();
        CacheKey cacheKey = (CacheKey) args[1];
        int value = ((Integer) args[2]).intValue();
        long effectiveKey = key ^ optKey;
        long keyCheckKey = effectiveKey ^ 0x1f7b1edf27cdL;
        long valueCheckKey = effectiveKey ^ 0x4418a84ff48bL;
        String[] flags = Config.getFlags();
        String keyName = decryptString(6300, effectiveKey ^ 0x374cdbbc55664b72L);
        EncryptedStrings.requireNonNull(new Object[]{keyCheckKey, cacheKey, keyName});
        String valueName = decryptString(6688, effectiveKey ^ 0x4d4566e08ed749ccL);
        EncryptedStrings.requirePositiveInt(new Object[]{valueCheckKey, value, valueName});

        entries.put(cacheKey, value);
        if (flags != null) {
            return;
        }
        ControlFlag.set(ControlFlag.isSet());
    }

    @Override
    public int get(Object[] args) {
        long optKey = ((Long) args[0]).longValue();
        CacheKey cacheKey = (CacheKey) args[1];
        long keyCheckKey = optKey ^ 0x3c6229a6993fL;
        String keyName = decryptString(677, optKey ^ 0xcd1329f6b74efbaL);
        EncryptedStrings.requireNonNull(new Object[]{keyCheckKey, cacheKey, keyName});

        String[] flags = Config.getFlags();
        Integer entryValue = entries.get(cacheKey);
        if (flags == null) {
            return entryValue;
        }
        if (entryValue != null) {
            return entryValue.intValue();
        }
        int r = this.level;
        int size = ControlFlag.isActive() ? 1 : 0;
        if (optKey > 0L) {
            if (size == 0) {
                return r;
            }
            size = 4;
        }
        Config.setFlags(new String[size]);
        return r;
    }

    public void replaceAll(Object[] args) {
        Map map = (Map) args[0];
        long optKey = ((Long) args[1]).longValue();
        long effectiveKey = key ^ optKey;
        String[] flags = Config.getFlags();
        if (flags == null)
            return;
        if (map == null)
            return;
        entries.clear();
        entries.putAll(map);
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    private static String decodeModifiedUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int length = bytes.length;
        int cIndex = 0;
        for (int i = 0; i < length; i++) {
            int b = (0xFF & bytes[i]);
            if (b < 0xC0) {
                chars[cIndex++] = (char) b;
            } else if (b < 0xE0) {
                char c = (char) (((char) (b & 0x1F)) << 6);
                chars[cIndex++] = (char) (c | ((char) (bytes[++i] & 0x3F)));
            } else if (i < length - 2) {
                char c1 = (char) (((char) (b & 0x0F)) << 12);
                char c2 = (char) (((char) (bytes[++i] & 0x3F)) << 6);
                chars[cIndex++] = (char) (c1 | c2 | ((char) (bytes[++i] & 0x3F)));
            }
        }
        return new String(chars, 0, cIndex);
    }

    // Decrypts and caches the table entry selected by the key, keeping one cipher set per thread.
    private static String decryptString(int id, long seed) {
        try {
            int index = (int) (seed & 0x7FFFL);
            index ^= id;
            index ^= 7777;
            if (decodedCache[index] == null) {
                Object[] cipherParts = null;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[]) threadCiphers.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[3];
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, cipherParts);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/Z", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (seed >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (seed << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(keySpec);
                ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
                byte[] encrypted = lookupStrings[index].getBytes("ISO-8859-1");
                byte[] decrypted = ((Cipher) cipherParts[0]).doFinal(encrypted);
                decodedCache[index] = decodeModifiedUtf8(decrypted);
            }
            return decodedCache[index];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
