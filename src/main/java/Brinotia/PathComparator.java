/*
 * Orders FileEntry objects for sorting: by category, then by name without regard to case, then by
 * path. The name and path steps run only when EnvironmentInfo reports a non-null marker. compare
 * packs both entries and a long key into an argument array for compareEntries, which XORs that key
 * with KEY_BASE to choose how null names and paths are handled. The name suffixes come from a
 * string table that is decrypted with DES when the class loads and cached lazily in decryptString.
 */
package Brinotia;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@ThreadSafety(level = Mutability.IMMUTABLE)
public class PathComparator implements Serializable, Comparator
{
    private static final long serialVersionUID = 4466565437490631532L;
    /**
     * Shared by the static initializer, compareEntries and compare, so the key compare passes and
     * the value compareEntries recovers from it both depend on it.
     */
    private static final long KEY_BASE = KeySource.of(8506980540065196714L, -2518897092020622887L, null).derive(14461063419222L);
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    /**
     * Caches a Cipher, a SecretKeyFactory and a zero IV for each thread id, so that each thread
     * reuses its own cipher objects in decryptString.
     */
    private static final Map ciphersByThread = new HashMap<>(13);

    // Decrypts the string table with a DES key derived from KEY_BASE.
    static {
        try {
            final long keyBits = KEY_BASE ^ 0x464dd4e6be9fL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // The eight key bytes are keyBits in big-endian order: 0x0102030405060708 gives
            // {1,2,3,4,5,6,7,8}.
            final byte[] key = new byte[8];
            key[0] = (byte)(keyBits >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(keyBits << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            final String[] strings = new String[2];
            int count = 0;
            final String data = "";
            final int length = "".length();
            char chunkLength = '\u0010';
            int offset = -1;
            while (true) {
                offset++;
                // Each chunk is decrypted on its own, and the char after the chunk gives the next
                // chunk's length, so the loop ends once an offset reaches the data length.
                final String decoded = decodeUtf8(cipher.doFinal(data.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings[count++] = decoded;
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = data.charAt(offset);
            }
            encryptedStrings = strings;
            decryptedStrings = new String[2];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    // Arguments: first entry, key, second entry. Orders by category, then by name, then by path.
    public int compareEntries(Object[] args) {
        final FileEntry firstEntry = (FileEntry)args[0];
        // Through compare, mixed is 0x491d151ef054 ^ 0x6c37ee5249f2 = 0x252afb4cb9a6, which is
        // positive, so the null-to-default branches below are taken.
        final long mixed = (long)args[1] ^ PathComparator.KEY_BASE;
        final FileEntry secondEntry = (FileEntry)args[2];
        final String marker = EnvironmentInfo.getMarker();
        int result = firstEntry.getCategory(new Object[0]).compareTo(secondEntry.getCategory(new Object[0]));
        if (marker != null && result == 0) {
            String firstName = firstEntry.getName(new Object[0]);
            if (mixed > 0L && firstName == null) {
                firstName = "";
            }
            else if (firstName.indexOf(46) == -1) {
                firstName += decryptString(4415, 0x59cfaa461aa2c9edL ^ mixed);
            }
            String secondName = secondEntry.getName(new Object[0]);
            if (mixed > 0L && secondName == null) {
                secondName = "";
            }
            else if (secondName.indexOf(46) == -1) {
                secondName += decryptString(8607, 0x6b9ee1c59209794cL ^ mixed);
            }
            result = firstName.compareToIgnoreCase(secondName);
        }
        if (marker != null && result == 0) {
            String firstPath = firstEntry.getPath(new Object[0]);
            if (firstPath == null) {
                firstPath = "/";
            }
            String secondPath = secondEntry.getPath(new Object[0]);
            // With a positive mixed value, paths compare lexicographically and case-sensitively,
            // with a null path treated as "/".
            if (mixed > 0L) {
                if (secondPath == null) {
                    secondPath = "/";
                }
                result = firstPath.compareTo(secondPath);
            }
            else {
                result = secondPath.compareTo(marker);
            }
        }
        return result;
    }
    
    @Override
    public int compare(final Object first, final Object second) {
        // XORing KEY_BASE here and again in compareEntries cancels it out, so compareEntries gets
        // the XOR of the two constants.
        final long key = KEY_BASE ^ 0x491d151ef054L ^ 0x6c37ee5249f2L;
        final Object[] arguments = new Object[3];
        arguments[2] = (FileEntry)second;
        arguments[1] = key;
        arguments[0] = (FileEntry)first;
        return this.compareEntries(arguments);
    }
    
    private static String decryptString(final int id, final long seed) {
        try {
            // The id is XORed with the low 15 bits of the seed and a constant to get the table
            // slot, so each caller's id and seed pair names one entry.
            final int index = id ^ (int)(seed & 0x7FFFL) ^ 0x6174;
            if (PathComparator.decryptedStrings[index] == null) {
                Object[] cipherParts;
                try {
                    final Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[])PathComparator.ciphersByThread.get(threadId);
                    if (cipherParts == null) {
                        // The cipher objects are created once for each thread id and then reused.
                        // The key is derived again from the seed on every cache miss.
                        PathComparator.ciphersByThread.put(threadId, cipherParts = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) });
                    }
                }
                catch (Exception cause) {
                    throw new RuntimeException("Brinotia/gZ", cause);
                }
                final byte[] key = new byte[8];
                key[0] = (byte)(seed >>> 56);
                for (int i = 1; i < 8; ++i) {
                    key[i] = (byte)(seed << i * 8 >>> 56);
                }
                final SecretKey secret = ((SecretKeyFactory)cipherParts[1]).generateSecret(new DESKeySpec(key));
                ((Cipher)cipherParts[0]).init(Cipher.DECRYPT_MODE, secret, (IvParameterSpec)cipherParts[2]);
                final byte[] bytes = PathComparator.encryptedStrings[index].getBytes("ISO-8859-1");
                // Once a string is decrypted it is stored, so later calls for the same index skip
                // DES entirely.
                PathComparator.decryptedStrings[index] = decodeUtf8(((Cipher)cipherParts[0]).doFinal(bytes));
            }
            return PathComparator.decryptedStrings[index];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private static String decodeUtf8(final byte[] bytes) {
        final char[] chars = new char[bytes.length];
        int length = 0;
        for (int i = 0; i < bytes.length; ++i) {
            final int b;
            // Lead bytes below 192 become chars unchanged. Below 224 they take two bytes, for
            // example C3 A9 → (3<<6)|0x29 = 0xE9. Higher lead bytes take three bytes, but only
            // when two more bytes follow.
            if ((b = (0xFF & bytes[i])) < 192) {
                chars[length++] = (char)b;
            }
            else if (b < 224) {
                chars[length++] = (char)(((char)(b & 0x1F) << 6) | (char)(bytes[++i] & 0x3F));
            }
            else if (i < bytes.length - 2) {
                chars[length++] = (char)(((char)(b & 0xF) << 12) | (char)(bytes[++i] & 0x3F) << 6 | (char)(bytes[++i] & 0x3F));
            }
        }
        return new String(chars, 0, length);
    }
    
    /**
     * Because of erasure the cast is unchecked, so the original throwable, even a checked one, is
     * thrown without wrapping. The RuntimeException return type lets callers write "throw
     * rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
