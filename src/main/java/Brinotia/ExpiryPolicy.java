/*
 * Sets a listener's expiry from a string using a regular expression and an integer parse, and
 * supplies a label; both rely on strings decrypted from a table held in the class. The static
 * initializer decrypts the table blocks with a key from KeyDerivation, then compiles pattern from
 * one of them. That order requires stringTable and stringCache to be set before decryptString
 * runs. applyExpiry calls Logger.requireNonNull and Check.check before any parsing.
 */
package Brinotia;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@ClassMutability(value = Mutability.IMMUTABLE)
public class ExpiryPolicy extends BaseHandler implements Handler {
    /**
     * Compiled once from a decrypted string; applyExpiry only uses whether the whole expiry string
     * matches.
     */
    private static final Pattern pattern;

    private static final String[] stringTable, stringCache;

    /**
     * Per-thread Cipher, SecretKeyFactory and zero IV for decryptString, keyed by thread id.
     */
    private static final Map threadCache = new HashMap(13);

    static {
        try {
            // k serves both decryption layers: the blocks below are decrypted with it, and the
            // pattern lookup XORs it with a constant.
            long k = KeyDerivation.combine(-3845419775880251483L, 1309817722138684294L, null).step(168391761007332L) ^ 0x19e95aa84eafL;
            Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int part = 1; part < 8; part++) {
                keyBytes[part] = (byte) (k << part * 8 >>> 56);
            }

            SecretKey key = skf.generateSecret(new DESKeySpec(keyBytes));
            desCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // the encrypted strings come as length-prefixed blocks
            String table = "";
            stringTable = new String[3];
            int ouroffset = -1;
            int tableOffset = 0;
            int length = table.length();
            int blockSize = 0x20;
            for (; ; ) {
                // The first block is 0x20 chars with no prefix; each later block is preceded by
                // one char holding its length, which this increment skips.
                ouroffset++;
                String block = table.substring(ouroffset, ouroffset + blockSize);
                block = decodeUtf8(desCipher.doFinal(block.getBytes("ISO-8859-1"))).intern();
                stringTable[tableOffset++] = block;
                ouroffset = ouroffset + blockSize;
                if (ouroffset < length) {
                    blockSize = table.charAt(ouroffset);
                    continue;
                }
                break;
            }
            stringCache = new String[3];
            // Must come after stringCache is assigned, since decryptString reads it.
            pattern = Pattern.compile(decryptString(13067, 0x328c71ecaacd947aL ^ k));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Arguments are [Long key, Listener, String expiry]; checkKey goes to Logger.requireNonNull
     * and expiryKey to Check.check.
     */
    @Override
    public void applyExpiry(Object[] args) throws CacheException {
        long key = ((Long) args[0]).longValue();
        Listener listener = (Listener) args[1];
        String expiry = (String) args[2];
        long checkKey = key ^ 0x7948071e9d56L;
        long expiryKey = key ^ 0x3d23cec2af0eL;
        int[] table = BaseHandler.getTable();
        String message = decryptString(31279, 0x59ef8665b79545d3L ^ key);
        Object[] checkArgs = new Object[3];
        checkArgs[2] = message;
        checkArgs[1] = listener;
        checkArgs[0] = checkKey;
        Logger.requireNonNull(checkArgs);

        // A true result leaves the listener untouched.
        if (Check.check(new Object[]{expiryKey, expiry})) {
            return;
        } else {
            Matcher matcher = pattern.matcher(expiry);
            // At this point seconds only records whether the pattern matched, as 1 or 0.
            int seconds = matcher.matches() ? 1 : 0;
            // With no table, a non-match returns and a match is parsed as a decimal int, so "90"
            // puts expiry 90 seconds ahead; a match that parseInt rejects, such as one beyond int
            // range, also returns. With a table, seconds stays 1 or 0, giving one second ahead or
            // now.
            if (table == null) {
                if (seconds == 0) {
                    return;
                }
                try {
                    seconds = Integer.parseInt(expiry);
                } catch (NumberFormatException e) {
                    return;
                }
            }

            // Multiplying by 1000L keeps the product in long range, so 3600 gives now plus
            // 3,600,000 ms; negative seconds map to Long.MIN_VALUE instead of a past offset.
            long expiresAt = seconds < 0 ? Long.MIN_VALUE : System.currentTimeMillis() + seconds * 1000L;
            Date endDate = new Date(expiresAt);
            listener.setExpiry(new Object[]{endDate});
        }
    }

    /**
     * The label depends on args[0]: its low 15 bits select the table slot together with 2005, and
     * all 64 bits, XORed with a constant, form the DES key.
     */
    @Override
    public String getLabel(Object[] args) {
        return decryptString(2005, 0x7e012effd2951de3L ^ ((Long) args[0]).longValue());
    }

    // decrypts a table string lazily, with cipher objects cached per thread
    private static String decryptString(int skey, long k) {
        try {
            // Same lazy scheme as CacheFacade.decryptString with a different mask; the slot must
            // fall within the three table entries, and the first decryption of a slot is cached
            // for later callers.
            skey ^= (int) (k & 0x7fff) ^ 0x48e8;
            if (stringCache[skey] == null) {
                Object[] decVars;
                try {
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
                    throw new RuntimeException("Brinotia/jC", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (k >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (k << i * 8 >>> 56);
                }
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
     * Bytes below 0xC0 pass through unchanged, 0xC0 to 0xDF start two-byte forms, and higher bytes
     * start three-byte forms only if two more bytes remain.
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
     * Rethrows without wrapping, so checked cipher exceptions propagate undeclared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
