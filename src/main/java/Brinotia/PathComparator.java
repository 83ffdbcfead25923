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
    private static final long KEY_BASE = KeySource.of(8506980540065196714L, -2518897092020622887L, null).derive(14461063419222L);
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    private static final Map ciphersByThread = new HashMap<>(13);

    // Decrypts the string table with a DES key derived from KEY_BASE.
    static {
        try {
            final long keyBits = KEY_BASE ^ 0x464dd4e6be9fL;
            final Cipher instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance("DES");
            final byte[] key = new byte[8];
            key[0] = (byte)(keyBits >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(keyBits << i * 8 >>> 56);
            }
            instance.init(Cipher.DECRYPT_MODE, instance2.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            final String[] strings = new String[2];
            int count = 0;
            final String data = "";
            final int length = "".length();
            char chunkLength = '\u0010';
            int offset = -1;
            while (true) {
                offset++;
                final String decoded = decodeUtf8(instance.doFinal(data.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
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
    public int compareEntries(Object[] object) {
        final FileEntry fileEntry = (FileEntry)object[0];
        final long n = (long)object[1] ^ PathComparator.KEY_BASE;
        final FileEntry fileEntry2 = (FileEntry)object[2];
        final String marker = EnvironmentInfo.getMarker();
        int n3 = fileEntry.getCategory(new Object[0]).compareTo(fileEntry2.getCategory(new Object[0]));
        if (marker != null && n3 == 0) {
            String firstName = fileEntry.getName(new Object[0]);
            if (n > 0L && firstName == null) {
                firstName = "";
            }
            else if (firstName.indexOf(46) == -1) {
                firstName += decryptString(4415, 0x59cfaa461aa2c9edL ^ n);
            }
            String secondName = fileEntry2.getName(new Object[0]);
            if (n > 0L && secondName == null) {
                secondName = "";
            }
            else if (secondName.indexOf(46) == -1) {
                secondName += decryptString(8607, 0x6b9ee1c59209794cL ^ n);
            }
            n3 = firstName.compareToIgnoreCase(secondName);
        }
        if (marker != null && n3 == 0) {
            String firstPath = fileEntry.getPath(new Object[0]);
            if (firstPath == null) {
                firstPath = "/";
            }
            String secondPath = fileEntry2.getPath(new Object[0]);
            if (n > 0L) {
                if (secondPath == null) {
                    secondPath = "/";
                }
                n3 = firstPath.compareTo(secondPath);
            }
            else {
                n3 = secondPath.compareTo(marker);
            }
        }
        return n3;
    }
    
    @Override
    public int compare(final Object o, final Object o2) {
        final long key = KEY_BASE ^ 0x491d151ef054L ^ 0x6c37ee5249f2L;
        final Object[] arguments = new Object[3];
        arguments[2] = (FileEntry)o2;
        arguments[1] = key;
        arguments[0] = (FileEntry)o;
        return this.compareEntries(arguments);
    }
    
    private static String decryptString(final int n, final long n2) {
        try {
            final int n3 = n ^ (int)(n2 & 0x7FFFL) ^ 0x6174;
            if (PathComparator.decryptedStrings[n3] == null) {
                Object[] array;
                try {
                    final Long value = Thread.currentThread().getId();
                    array = (Object[])PathComparator.ciphersByThread.get(value);
                    if (array == null) {
                        PathComparator.ciphersByThread.put(value, array = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) });
                    }
                }
                catch (Exception cause) {
                    throw new RuntimeException("Brinotia/gZ", cause);
                }
                final byte[] key = new byte[8];
                key[0] = (byte)(n2 >>> 56);
                for (int i = 1; i < 8; ++i) {
                    key[i] = (byte)(n2 << i * 8 >>> 56);
                }
                final SecretKey secret = ((SecretKeyFactory)array[1]).generateSecret(new DESKeySpec(key));
                ((Cipher)array[0]).init(Cipher.DECRYPT_MODE, secret, (IvParameterSpec)array[2]);
                final byte[] bytes = PathComparator.encryptedStrings[n3].getBytes("ISO-8859-1");
                PathComparator.decryptedStrings[n3] = decodeUtf8(((Cipher)array[0]).doFinal(bytes));
            }
            return PathComparator.decryptedStrings[n3];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private static String decodeUtf8(final byte[] array) {
        final char[] array2 = new char[array.length];
        int length = 0;
        for (int i = 0; i < array.length; ++i) {
            final int n;
            if ((n = (0xFF & array[i])) < 192) {
                array2[length++] = (char)n;
            }
            else if (n < 224) {
                array2[length++] = (char)(((char)(n & 0x1F) << 6) | (char)(array[++i] & 0x3F));
            }
            else if (i < array.length - 2) {
                array2[length++] = (char)(((char)(n & 0xF) << 12) | (char)(array[++i] & 0x3F) << 6 | (char)(array[++i] & 0x3F));
            }
        }
        return new String(array2, 0, length);
    }
    
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
