/*
 * Wraps a Frame as a pooled entry that expires after a time-to-live. It extends ExpiringResource
 * and pairs the entry with a KeyHolder built from the same CacheKey. Removal, validity and closing
 * pass to the superclass or the wrapped Frame, and the Session logs a debug line when an entry is
 * removed. Most methods take an Object[] whose first element is a long key; that key is XORed with
 * fixed constants before being passed on, and it also selects log text that lookupString decrypts
 * from a static table. The static initializer fills that table, so it must complete before any
 * lookup.
 */
package Brinotia;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Deprecated
class IdleResourcePool extends ExpiringResource<CacheKey, Frame> {

    /**
     * Built in the constructor from a mask-derived long and the pool key; getValue resolves
     * through it.
     */
    private final KeyHolder           store;
    /**
     * Receives the debug message on removal and the warning when closing the frame fails.
     */
    private final Session          logger;
    /**
     * Computed once per class and XORed into the constructor values, the getValue key and the
     * string-table key.
     */
    private static final long seed = BitShuffleKey.combine(1478734580729024097L, 8022404907183606168L, null  ).derive(66307787987633L );
    /**
     * Ciphertext chunks filled by the static initializer and indexed by lookupString.
     */
    private static final String[] encodedStrings;
    /**
     * Holds decrypted text by index, null until the first lookup of that index.
     */
    private static final String[] decodedStrings;
    /**
     * Maps a thread id to a {Cipher, SecretKeyFactory, IvParameterSpec} triple, so each thread
     * reuses its own Cipher, which keeps state between init and doFinal.
     */
    private static final Map cipherCache = new HashMap(13);

    // Decrypts the packed string table.
    static {
        try {
            long key = seed ^ 0x1e585eb50a27L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] skey = new byte[8];
            // Unpacks the long big-endian into 8 key bytes: shifting left by index*8 and then
            // unsigned right by 56 isolates byte index, so 0x0102030405060708L gives
            // {1,2,3,4,5,6,7,8}.
            skey[0] = (byte)(key >>> 56);
            for (int index = 1; index < 8; index++) {
                skey[index] = (byte)(key << index * 8 >>> 56);
            }
            // One IV is reused for every chunk, so each chunk decrypts on its own with doFinal.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(skey)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[3];
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            // Each chunk's length is stored inline: the first comes from this initial char, each
            // later one from the char just after the previous chunk, which is why start is
            // pre-incremented to step over it.
            char chunkLength = ' ';
            int start = -1;
            while (true) {
                start++;
                // ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, giving back the raw
                // ciphertext before decryption.
                strings[count++] = decodeModifiedUtf8(cipher.doFinal(packed.substring(start, start + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((start += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(start);
            }
            encodedStrings = strings;
            decodedStrings = new String[3];
        } catch (Throwable aThrowable) {
            // Lets checked crypto exceptions leave the initializer without wrapping.
            throw rethrow(aThrowable);
        }
    }

    /**
     * The superclass and the KeyHolder each get a different constant XORed onto seed ^ aMask, so
     * one mask yields two distinct values.
     */
    public IdleResourcePool(Session aLogger, String aName, CacheKey aKey, long aMask, Frame aValue, long aTimeToLive, TimeUnit aTimeUnit) {
        super(aName, aKey, aValue, aTimeToLive, seed ^ aMask ^ 0x6f962ec96a97L , aTimeUnit);
        logger = aLogger;
        store = new KeyHolder(seed ^ aMask ^ 0xec8054d7ac4L, aKey);
    }

    /**
     * args[0] is the current time and args[1] the key; a debug line is logged only when
     * ControlFlags.current() is nonzero, an entry was actually removed, and debug logging is
     * enabled.
     */
    @Override
    public boolean removeIfExpired(Object[] args) {
        {
            long now = (Long )args[0];
            long key = (Long )args[1];
            int flag = ControlFlags.current();
            /** Remove object if expired. */
            boolean removed = super.removeIfExpired(new Object[]{now, key});
            if (flag == 0 || !removed) {
                return removed;
            }
            boolean debugEnabled = this.logger.isDebugEnabled(new Object[]{key ^ 0x1ea511ffbcd0L});
            if (debugEnabled)
                this.logger.debug(new Object[]{key ^ 0x4a4a0790e9cbL, lookupString( 31544, 0x22ac9039965b2a14L ^ key) + this + lookupString(19765, 0x4e7a95bde1329c1bL ^ key) + new Date(getLastAccess(new Object[]{   }))});
            return removed;
        }
    }

    
    /**
     * Ignores args and returns the KeyHolder made in the constructor.
     */
    KeyHolder getStore(Object[] args) {
        {
            return store;
        }
    }

    
    /**
     * Ignores args and casts the superclass key to CacheKey.
     */
    CacheKey getPoolKey(Object[] args) {
        {
            /** Returns the pool's key. */
            return (CacheKey) getKey(new Object[]{   });
        }
    }

    
    /**
     * args[0] is the key; KeyHolder.resolve receives it mixed with seed and a constant.
     */
    CacheKey getValue(Object[] args) {
        {
            long key = (Long )args[0];
            return store.resolve(new Object[]{seed ^ key ^ 0x5449e10d2b9aL });
        }
    }

    
    /**
     * Returns the frame's isExpired result when ControlFlags.alternate() is nonzero and its
     * negation when it is zero, so an expired frame reports true in the first case and false in
     * the second.
     */
    @Override
    public boolean isValid(Object[] args) {
        {
            long key = (Long )args[0] ^ 0x61b249e52008L;
            int flag = ControlFlags.alternate();
            /** Check state of the pooled frame. */
            boolean result = ((Frame )this.getResource(new Object[]{   })).isExpired(new Object[]{key});
            if (flag == 0) {
                result = !result;
            }
            return result;
        }
    }

    
    /**
     * An IOException from close is logged as a warning with the exception and not rethrown, so
     * callers always return normally from that failure.
     */
    @Override
    public void closeResource(Object[] args) {
        {
            long key = (Long )args[0];
            /** close the pooled frame. */
            Frame frame = (Frame )this.getResource(new Object[]{   });
            try {
                frame.close();
            } catch (IOException e) {
                this.logger.warn(new Object[]{lookupString(1441, 0x7356949a1f9d20f6L ^ key), key ^ 0x77253d75dc06L, e});
            }
        }
    }

    /**
     * Decodes modified UTF-8: bytes below 0xC0 become chars directly, 0xC0 to 0xDF lead a two-byte
     * sequence (5+6 bits), and higher leads take 4+6+6 bits. A three-byte lead with too few bytes
     * left is dropped. For example, 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int len = bytes.length;
        int i = 0, j = 0;
        while (i < len) {
            int c = 0xff & bytes[i];
            if (c < 0xc0) {
                chars[j++] = (char)c;
                i++;
            } else if (c < 0xe0) {
                chars[j++] = (char)(((c & 0x1f) << 6) | (bytes[++i] & 0x3f));
                i++;
            } else if (i < len - 2) {
                chars[j++] = (char)(((c & 0xf) << 12) | ((bytes[++i] & 0x3f) << 6) | (bytes[++i] & 0x3f));
                i++;
            } else {
                i++;
            }
        }
        return new String(chars, 0, j);
    }

    /**
     * The table index is off XORed with the low 15 bits of key and a constant, so each call site
     * pairs off with a matching key. Each index is decrypted once and then served from
     * decodedStrings.
     */
    private static String lookupString(int off, long key) {
        off ^= (int)(key & 0x7fff) ^ 0x1fa7;
        if (decodedStrings[off] == null) {
            try {
                SecretKeyFactory skf = null;
                Cipher cipher = null;
                IvParameterSpec iv = null;
                try {
                    Long threadId = Thread.currentThread().getId();
                    Object[] entry = (Object[])cipherCache.get(threadId);
                    if (entry == null) {
                        entry = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        cipherCache.put(threadId, entry);
                    }
                    cipher = (Cipher)entry[0];
                    skf = (SecretKeyFactory)entry[1];
                    iv = (IvParameterSpec )entry[2];
                } catch (Exception e) {
                    // Lookup failures for the cipher or key factory are wrapped with a fixed
                    // label.
                    throw new RuntimeException("Brinotia/fc", e);
                }
                byte[] skey = new byte[8];
                skey[0] = (byte)(key >>> 56);
                {
                    int index = 1;
                    while (index < 8) {
                        skey[index] = (byte)(key << index * 8 >>> 56);
                        ++index;
                    }
                }
                DESKeySpec keySpec = new DESKeySpec(skey);
                SecretKey secretKey = skf.generateSecret(keySpec);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                byte[] encrypted = encodedStrings[off].getBytes("ISO-8859-1");
                byte[] plain = cipher.doFinal(encrypted);
                decodedStrings[off] = decodeModifiedUtf8(plain);
            } catch (Throwable aThrowable) {
                throw rethrow(aThrowable);
            }
        }
        return decodedStrings[off];
    }

    /**
     * Casts to the erased type T so any Throwable, checked or not, is thrown undeclared. The
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable aE ) throws T {
        throw (T) aE ;
    }

}
