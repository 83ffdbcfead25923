/*
 * Static accessors read and write long, int and CacheEntry values through a Context2, each taking
 * its arguments packed in an Object[]. Every accessor XORs the caller's long key with seed and
 * derives two more keys from it by XOR with fixed constants. It then gets a string from
 * decryptString and passes the first key, the context and that string to Logger.requireNonNull.
 * Finally it builds a second array for the Context2 call. The static initializer must fill
 * stringTable and stringCache before any accessor runs, because decryptString indexes both.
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
@ClassMutability(value = Mutability.IMMUTABLE)
public final class CacheFacade implements Cache {
    /**
     * Passed unchanged as the third element of the array that getInt hands to Context2.readInt.
     */
    public final static int DEFAULT_SIZE = 20;

    /**
     * Assigned once at the end of the static initializer; getValue returns it only when
     * Config.getNames() is non-null and the context fetch yielded null.
     */
    private static final CacheEntry defaultValue ;

    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so decryptString
     * reuses these objects instead of creating them on each call.
     */
    private static final Map threadCache = new HashMap(13);

    /**
     * Mixed into every caller key before use, and XORed with a constant to form the key that
     * decrypts the table blocks in the static initializer.
     */
    private static final long seed = KeyDerivation.combine(4743266907647951058L, 6938094704450792382L, null).step(101587725204633L);

    /**
     * stringTable holds the table blocks after their first decryption; stringCache holds the
     * second decryption of each slot, filled lazily by decryptString.
     */
    private static final String[] stringTable, stringCache;

    /**
     * Arguments are [Long key, Context2]; getValue, putInt and getInt expect the context first and
     * the key second, so callers must match each method's order.
     */
    @Deprecated
    public static long fetchLong(Object[] args)  {
        long key = ((Long) args[0]).longValue();
        Context2 context = (Context2) args[1];
        // Every derived value below depends on this XOR, so the same caller key always yields the
        // same dv0, wv0, string slot and DES key.
        key ^= seed;
        long dv0 = key ^ 0x7d2293d22568L;
        long wv0 = key ^ 0x3044a627f473L;
        // XORing the constant with key makes both the table slot and the DES key depend on the
        // caller key, so a different key selects a different slot and key.
        java.lang.String field2 = decryptString(10013, 0xd39917f6ca91958L ^ key);
        java.lang.Object[] arguments1 = new java.lang.Object[3] ;
        arguments1[2] = field2 ;
        arguments1[1] = context;
        arguments1[0] = dv0  ;
        // Receives [dv0, context, string] in that order; the accessor goes on only if this call
        // returns normally.
        Logger.requireNonNull(arguments1 );
        java.lang.String field3 = decryptString(5338, 0x77ef4570a5f3aa9eL ^ key) ;
        java.lang.Object[] arguments2 = new java.lang.Object[3] ;
        arguments2[2] = wv0 ;
        arguments2[1] = 0L;
        arguments2[0] = field3;
        return context.readLong(arguments2);
    }

    @Deprecated
    public static void putLong(Object[] args) {
        long key = ((Long) args[0]).longValue();
        Context2 context = (Context2) args[1];
        // args[2] is the Long to store; storeLong receives it at index 1, between the decrypted
        // string and wv0.
        long value = ((Long) args[2]).longValue();
        key ^= seed;
        long dv0 = key ^ 0x11af06fbb3ccL;
        long wv0 = key ^ 0x7dbb51e8a8bfL;
        java.lang.String field0 = decryptString(10013, 0xd39fdf2f9808ffcL ^ key);
        java.lang.Object[] arguments1 = new java.lang.Object[3]  ;
        arguments1[2] = field0;
        arguments1[1] = context;
        arguments1[0] = dv0   ;
        Logger.requireNonNull(arguments1 );
        java.lang.String field1 = decryptString(4487, 0xde108ad2037b962L ^ key);
        java.lang.Object[] arguments2 = new java.lang.Object[3]  ;
        arguments2[2] = wv0     ;
        arguments2[1] = value   ;
        arguments2[0] = field1;
        context.storeLong(arguments2);
    }

    /**
     * Arguments are [Long key, Context2, CacheEntry]; unlike putLong, storeValue gets wv0 at index
     * 1 and the value at index 2.
     */
    public static void putValue(Object[] args) {
        long key = ((Long) args[0]).longValue();
        Context2 context = (Context2) args[1];
        CacheEntry value = (CacheEntry) args[2];
        key ^= seed;
        long dv0 = key ^ 0xc04af97cf90L;
        long wv0 = key ^ 0x606133edb7dbL;
        java.lang.String field1 = decryptString(10013, 0xd39e05950ecf3a0L ^ key);
        java.lang.Object[] arguments1 = new java.lang.Object[3]  ;
        arguments1[2] = field1;
        arguments1[1] = context;
        arguments1[0] = dv0 ;
        Logger.requireNonNull(arguments1 );
        java.lang.String field5 = decryptString(20727, 0x41d1f72baeff0448L ^ key);
        java.lang.Object[] arguments2 = new java.lang.Object[3] ;
        arguments2[2] = value;
        arguments2[1] = wv0   ;
        arguments2[0] = field5;
        context.storeValue(arguments2);
    }

    /**
     * Arguments are [Context2, Long key], the reverse of fetchLong and putValue.
     */
    public static CacheEntry getValue(Object[] args) {
        Context2 context = (Context2) args[0];
        long key = ((Long) args[1]).longValue();
        key ^= seed;
        long dv0 = key ^ 0x6f6ff00c21adL;
        long wv0 = key ^ 0x7a28396b16f8L;
        java.lang.String field3 = decryptString(10013, 0xd3983320f771d9dL ^ key);
        java.lang.Object[] arguments1 = new java.lang.Object[3]  ;
        arguments1[2] = field3;
        arguments1[1] = context;
        arguments1[0] = dv0 ;
        Logger.requireNonNull(arguments1 );

        // Read before the fetch; the code below only tests whether it is null.
        String[] names = Config.getNames();

        java.lang.String field4 = decryptString(29755, 0x35da4aeb5d3e4eb8L ^ key);
        java.lang.Object[] arguments2 = new java.lang.Object[2]  ;
        arguments2[1] = field4;
        arguments2[0] = wv0 ;

        CacheEntry value = (CacheEntry) context.fetchValue(arguments2);
        // With names null, the fetched value is returned even when it is null; otherwise a null
        // fetch is replaced by defaultValue.
        return names == null || value != null ? value : defaultValue;
    }

    /**
     * Arguments are [Context2, Long key, Integer value]; storeInt gets [string, value, wv0], the
     * same layout as storeLong.
     */
    public static void putInt(Object[] args) {
        Context2 context = (Context2) args[0];
        long key = ((Long) args[1]).longValue();
        int value = ((Integer) args[2]).intValue();
        key ^= seed;

        long dv0 = key ^ 0x512eb008e7c8L;
        long wv0 = key ^ 0x702db9937a35L;
        java.lang.String field0 = decryptString(10013, 0xd39bd734f73dbf8L ^ key);
        java.lang.Object[] arguments1 = new java.lang.Object[3] ;
        arguments1[2] = field0;
        arguments1[1] = context;
        arguments1[0] = dv0 ;
        Logger.requireNonNull(arguments1 );
        java.lang.String field7 = decryptString(19871, 0x12e4c120a7af317dL ^ key);
        java.lang.Object[] arguments2 = new java.lang.Object[3] ;
        arguments2[2] = wv0  ;
        arguments2[1] = value;
        arguments2[0] = field7;
        context.storeInt(arguments2);
    }

    /**
     * Arguments are [Context2, Long key]; readInt gets [string, wv0, DEFAULT_SIZE], whereas
     * readLong in fetchLong gets [string, 0L, wv0].
     */
    public static int getInt(Object[] args) {
        Context2 context = (Context2) args[0];
        long key = ((Long) args[1]).longValue();
        key ^= seed;

        long dv0 = key ^ 0x2f6844e712d3L;
        long wv0 = key ^ 0x23d598b64be5L;
        java.lang.String field1 = decryptString(14326, 0x53b358a50b43e0dL ^ key);
        java.lang.Object[] arguments1 = new java.lang.Object[3] ;
        arguments1[2] = field1;
        arguments1[1] = context;
        arguments1[0] = dv0;
        Logger.requireNonNull(arguments1);
        java.lang.String field2 = decryptString(14129, 0x43826ec091663ec9L ^ key);
        java.lang.Object[] arguments2 = new java.lang.Object[3] ;
        arguments2[2] = DEFAULT_SIZE;
        arguments2[1] = wv0;
        arguments2[0] = field2;
        return context.readInt(arguments2);
    }

    static {
        try {
            long k = seed ^ 0x64251bb125fcL;
            Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            // The key bytes are k split big-endian, so k = 0x0102030405060708 gives 01 02 03 04 05
            // 06 07 08; the cipher runs in CBC mode with an all-zero IV.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int part = 1; part < 8; part++) {
                // Shifting left by part*8 and then unsigned right by 56 isolates byte number part,
                // counted from the most significant.
                keyBytes[part] = (byte) (k << part * 8 >>> 56);
            }

            SecretKey key = skf.generateSecret(new DESKeySpec(keyBytes));
            desCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // the encrypted strings come from two tables of length-prefixed blocks
            String table = "";
            stringTable = new String[8];
            // Starting at -1 lets the increment at the top of the loop step over the length char
            // that precedes each block after the first; the first block has no prefix and uses the
            // initial blockSize.
            int ouroffset = -1;
            int tableOffset = 0;
            int length = table.length();
            int blockSize = 0x30;
            boolean secondTable = false;
            for (; ; ) {
                ouroffset++;
                String block = table.substring(ouroffset, ouroffset + blockSize);
                // ISO-8859-1 maps each char to exactly one byte, so the string carries the raw
                // cipher bytes; each result is interned.
                block = decodeUtf8(desCipher.doFinal(block.getBytes("ISO-8859-1"))).intern();
                // tableOffset is never reset, so the second table's blocks are stored after the
                // first's in the same array.
                stringTable[tableOffset++] = block;
                ouroffset = ouroffset + blockSize;
                // If chars remain, the char at this offset gives the next block's length.
                if (ouroffset < length) {
                    blockSize = table.charAt(ouroffset);
                    continue;
                }
                // When the first table runs out, the loop switches once to the second, restarting
                // the offset with 0x38 as the first block size; running out again ends the loop.
                if (secondTable) {
                    break;
                }
                table = "";
                length = table.length();
                blockSize = 0x38;
                ouroffset = -1;
                secondTable = true;
            }
            // Same length as stringTable, so any slot index valid for one is valid for the other.
            stringCache = new String[8];
        } catch (Throwable e) {
            // sneakyThrow rethrows the original Throwable undeclared; leaving a static
            // initializer, any non-Error throwable reaches callers as ExceptionInInitializerError.
            throw sneakyThrow(e);
        }
        // Reached only if all table decryption above succeeded, since any failure throws first.
        defaultValue = new FixedPriority();
    }

    // decrypts a table string lazily, with cipher objects cached per thread
    private static String decryptString(int skey, long k) {
        try {
            // The slot is skey XOR the low 15 bits of k XOR a fixed mask, so one skey with
            // different k lands on different slots; the result must fall within stringTable's
            // eight entries.
            skey ^= (int) (k & 0x7fff) ^ 0x716f;
            // The first call for a slot decrypts and caches it; later calls return the cached
            // string whatever high bits of k they pass.
            if (stringCache[skey] == null) {
                Object[] decVars;
                try {
                    // Keyed by thread id because a Cipher is stateful and the init below resets it
                    // for each decryption.
                    Long threadId = Thread.currentThread().getId();
                    decVars = (Object[]) threadCache.get(threadId);
                    if (decVars == null) {
                        decVars = new Object[3];
                        decVars[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        decVars[1] = SecretKeyFactory.getInstance("DES");
                        decVars[2] = new IvParameterSpec(new byte[8]);
                        threadCache.put(threadId, decVars);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/jB", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (k >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (k << i * 8 >>> 56);
                }
                // The DES key comes from k byte by byte, most significant first, exactly as in the
                // static initializer.
                SecretKey key = ((SecretKeyFactory) decVars[1]).generateSecret(new DESKeySpec(keyBytes));
                ((Cipher) decVars[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) decVars[2]);
                byte[] toDecrypt = stringTable[skey].getBytes("ISO-8859-1");
                stringCache[skey] = decodeUtf8(((Cipher) decVars[0]).doFinal(toDecrypt));
            }
            return stringCache[skey];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * Decodes one-, two- and three-byte UTF-8 forms: bytes below 0xC0 are copied unchanged, and C3
     * A9 gives (0x03<<6)|0x29 = 0xE9. A three-byte lead with fewer than two bytes after it is
     * dropped. res is sized to the byte count, an upper bound because each char uses at least one
     * byte, and p is the real length.
     */
    private static String decodeUtf8(byte[] arr) {
        int p = 0;
        char[] res = new char[arr.length];
        for (int i = 0, l = arr.length; i < l; i++) {
            int c = 0xff & arr[i];
            if (c < 0xc0) {
                res[p++] = (char) c;
            } else if (c < 0xe0) {
                res[p++] = (char) (((char) (c & 0x1f)) << 6 | (char) (arr[++i] & 0x3f));
            } else if (i < l - 2) {
                res[p++] = (char) (((char) (c & 0x0f)) << 12 | ((char) (arr[++i] & 0x3f)) << 6 | (char) (arr[++i] & 0x3f));
            }
        }
        return new String(res, 0, p);
    }

    /**
     * Throws the given Throwable without wrapping: the unchecked cast to T lets checked exceptions
     * pass undeclared, and the return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
