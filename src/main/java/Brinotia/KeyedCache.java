/*
 * Stores Cursor values by Descriptor in a ConcurrentHashMap and implements Reagent's store, find
 * and clear. store and find reject a null descriptor through Checks.requireNonNull, passing a
 * decrypted message. find first tries an exact key match. Otherwise it scores every stored key
 * with Descriptor.coverage and returns the entry of the highest scorer. Arguments arrive as
 * Object[] with a long key that is mixed with constants for the checks, messages and scoring.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import Brinotia.cache.Reagent;

@ThreadSafety(level = Mutability.SAFE)
public class KeyedCache implements Reagent {

    /**
     * Arguments are ordered descriptor, key, cursor, unlike find. A null cursor makes
     * ConcurrentHashMap.put throw NullPointerException.
     */
    @Override
    public void store(Object[] args) {
        {
            Descriptor aDescriptor = (Descriptor )args[0];
            long key = (Long )args[1];
            Cursor entry = (Cursor )args[2];
            /** save entry in cache. */
            Checks.requireNonNull(new Object[]{key ^ 0xe0aca3e8b6fL, aDescriptor, lookupString(3957, 0x8c6d1380185400eL ^ key)});
            cache.put(aDescriptor, entry);
        }
    }

    
    /**
     * Arguments are ordered key, then descriptor.
     */
    @Override
    public Cursor find(Object[] args) {
        {
            long key = (Long )args[0];
            Descriptor aDescriptor = (Descriptor )args[1];
            Checks.requireNonNull(new Object[]{key ^ 0x1c0feeb80e32L, aDescriptor, lookupString(10770, 0x7fe390b3e06ce035L ^ key)});
            /** find entry in cache. */
            return findBest(new Object[]{key ^ 0x7c9b31b6ea40L, cache, aDescriptor});
        }
    }

    
    @Override
    public void clear(Object[] args) {
        {
            cache.clear();
        }
    }

    
    @Override
    public String toString() {
        return cache.toString();
    }

    
    /**
     * Returns the exact match at once when present, or whatever get returned when HandlerRegistry
     * reports handlers. Otherwise it keeps the candidate with the highest coverage. Since the
     * comparison is strict, the first of tied scores wins: scores 2, 5, 5 pick the second key. An
     * empty map, or scores all below zero, leaves the result null.
     */
    private static Cursor findBest(Object[] args) {
        {
            long key = (Long )args[0];
            Map<Descriptor, Cursor> entries = (Map<Descriptor, Cursor>)args[1];
            Descriptor aDescriptor = (Descriptor )args[2];
            long seedKey = seed ^ key;
            // coverage receives this derived key, not the caller's raw key.
            long coverageKey = seedKey ^ 0x5f4fca140173L;
            DecodeException[] exceptionHandler = HandlerRegistry.getHandlers();
            Cursor entry = entries.get(aDescriptor);
            if (exceptionHandler != null || entry != null) {
                return entry;
            }
            /** find best entry in cache. */
            int bestCoverage = -1;
            Descriptor bestCandidate = null;
            Iterator<Descriptor> iter = entries.keySet().iterator();
            while (true) {
                Descriptor candidate;
                if (iter.hasNext()) {
                    candidate = iter.next();
                } else if (seedKey > 0L) {
                    if (bestCandidate != null) {
                        entry = entries.get(bestCandidate);
                    }
                    break;
                } else {
                    // keeps rescoring the best candidate found so far
                    candidate = bestCandidate;
                }
                // Each candidate is scored against the descriptor being looked up.
                int coverage = aDescriptor.coverage(new Object[]{candidate, coverageKey});
                if (coverage > bestCoverage) {
                    bestCoverage = coverage;
                    bestCandidate = candidate;
                }
            }
            return entry;
        }
    }

    /**
     * Modified UTF-8 decoder; the chars buffer is sized to the byte count, which is the most chars
     * the input can yield, and is trimmed to j at the end.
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
     * Uses its own XOR constant for the index, so off values are meaningful only within this
     * class's table.
     */
    private static String lookupString(int off, long key) {
        off ^= (int)(key & 0x7fff) ^ 0x2e56;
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
                    // The label identifies which class failed to set up its cipher.
                    throw new RuntimeException("Brinotia/fd", e);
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
                // Decryption and decoding errors pass through unchanged, including checked ones.
                throw rethrow(aThrowable);
            }
        }
        return decodedStrings[off];
    }

    /**
     * Throws the given Throwable through an unchecked cast to an erased type parameter.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable aE ) throws T {
        throw (T) aE ;
    }

    /**
     * Concurrent store, find and clear need no external locking, and iterating keySet in findBest
     * is weakly consistent, so a concurrent put does not throw ConcurrentModificationException.
     */
    private final ConcurrentHashMap<Descriptor, Cursor> cache = new ConcurrentHashMap<>();     // key : Descriptor, value : Cursor

    /**
     * Feeds both the string-table key and the coverage key in findBest.
     */
    private static final long seed = BitShuffleKey.combine(-3738913624365823251L, -5079092412915826545L, null  ).derive(169417120135936L );
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    /**
     * Per-thread Cipher triples, keyed by thread id, reused across lookupString calls.
     */
    private static final Map cipherCache = new HashMap(13);

    // Decrypts the packed string table.
    static {
        try {
            // The table key is the seed XORed with this class's constant.
            long key = seed ^ 0x6440a9ec476dL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] skey = new byte[8];
            skey[0] = (byte)(key >>> 56);
            for (int index = 1; index < 8; index++) {
                skey[index] = (byte)(key << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(skey)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[2];
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            // First chunk length; later lengths are read from the packed data itself.
            char chunkLength = '(';
            int start = -1;
            while (true) {
                start++;
                // Chunks are decrypted in order and interned into strings at increasing indexes.
                strings[count++] = decodeModifiedUtf8(cipher.doFinal(packed.substring(start, start + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((start += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(start);
            }
            encodedStrings = strings;
            // Sized to match the decrypted table and filled lazily by lookupString.
            decodedStrings = new String[2];
        } catch (Throwable aThrowable ) {
            throw rethrow(aThrowable );
        }
    }

}
