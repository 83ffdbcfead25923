/*
 * Wraps a Connection as a request-line source, capturing the owner's version, name and URI at
 * construction. On the first getPath call it builds an ImmutableTriple of name, URI text and
 * version, and caches it until setHeaders or setUri clears it. Most lookups branch on
 * FlowFlags.current(): when it returns null they fill and reuse local caches, otherwise they skip
 * them. Methods take a long key in an Object[] and derive sub-keys by XOR with the class seed
 * before passing them on. Check messages are decrypted lazily from a two-stage DES string table.
 */
package Brinotia;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class UriResource extends AbstractEndpoint implements UriProvider {
    private final Connection owner;
    private final Config2 settings;
    private final String name;
    private Cursor2 requestLine;
    private Version version;
    private URI uri;

    /**
     * Packs the parts into one long: the char fills bits 48-63, all 32 bits of the int go to bits
     * 16-47, and the short's low 16 bits fill bits 0-15. For example, 1, 2 and 3 give
     * 0x0001000000020003, which is then XORed with seed and a constant.
     */
    UriResource(Connection connection, char keyHigh, Config2 settings, int keyMiddle, short keyLow, Sentinel sentinel) {
        this(connection, (((long) keyHigh << 48) | ((long) keyMiddle << 32 >>> 16) | ((long) keyLow << 48 >>> 48)) ^ seed ^ 0x6ce64e65212aL, settings);
    }

    private UriResource(Connection connection, long key, Config2 settings) {
        // Undoing the seed XOR first means every sub-key below is derived from the caller's
        // unmasked key.
        key ^= seed;
        long checkKey = key ^ 0x6a463f2cee2L;
        long pathKey = key ^ 0x186a5f08c209L;
        long headersKey = key ^ 0x750b4da71e08L;
        int[] flags = FlowFlags.current();

        // The stored owner is whatever Checks.requireNonNull returns, cast to Connection; its
        // message argument comes from the encrypted string table.
        this.owner = (Connection) Checks.requireNonNull(new Object[]{checkKey, connection, decryptString(19196, 0x14f5825541fa55bL ^ key)});
        this.settings = settings;
        this.version = this.owner.getPath(new Object[]{pathKey}).getHeaders(new Object[0]);
        // The name is captured only when FlowFlags.current() is null, so otherwise getName later
        // returns null.
        this.name = flags == null ? this.owner.getPath(new Object[]{pathKey}).getName(new Object[0]) : null;

        if (flags != null || !(connection instanceof UriProvider)) {
            this.uri = null;
        } else {
            this.uri = ((UriProvider) connection).getUri(new Object[0]);

            // With a UriProvider connection and a non-positive key, construction stops here and
            // setSeedDerived is never called.
            if (key <= 0) return;
        }

        Item[] items = connection.getItems(new Object[0]);
        // The connection's items are handed on together with the headers sub-key.
        setSeedDerived(new Object[]{headersKey, items});
    }

    @Override
    public Version getHeaders(Object[] args) {
        long key = (Long) args[0];
        int[] flags = FlowFlags.current();
        Connection connection = this;
        if (flags == null && this.version != null) return this.version;
        if (flags == null) connection = this.owner;

        return connection.getHeaders(new Object[]{key});
    }

    public void setHeaders(Object[] args) {
        this.version = (Version) args[0];
        // Clearing the cached request line makes the next getPath rebuild it with the new version.
        this.requestLine = null;
    }

    @Override
    public URI getUri(Object[] args) {
        return this.uri;
    }

    public void setUri(Object[] args) {
        this.uri = (URI) args[0];
        // The cached request line is dropped so the next getPath uses the new URI.
        this.requestLine = null;
    }

    @Override
    public String getName(Object[] args) {
        ((Long) args[0]).longValue();
        return this.name;
    }

    @Override
    public void rejectWrite(Object[] args) throws UnsupportedOperationException {
        ((Long) args[0]).longValue();
        // Always throws, after the same Long check on the argument.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDirectory(Object[] args) {
        return false;
    }

    @Override
    public Cursor2 getPath(Object[] args) {
        long key = (Long) args[0];
        long ownerKey = key;
        long lineKey = key ^ 0x6c6ba7585adeL;
        long versionKey = key ^ 0x6fd996c4cf2bL;
        int[] flags = FlowFlags.current();

        Cursor2 line = requestLine;
        if (flags != null) return line;

        if (line == null) {
            String uri;
            if (key <= 0) {
                uri = getPath((Object[]) null).getPath(new Object[0]);
            } else if (this.uri != null) {
                uri = this.uri.toASCIIString();
            } else {
                uri = this.owner.getPath(new Object[]{ownerKey}).getPath(new Object[0]);
            }

            // A null or empty path becomes "/", so an owner path of "" yields the line text "/".
            if (uri == null || uri.isEmpty())
                uri = "/";

            // The version goes through getHeaders, so it falls back to the owner when no local
            // version is held.
            this.requestLine = new ImmutableTriple(this.name, uri, lineKey, getHeaders(new Object[]{versionKey}));
        }

        return this.requestLine;
    }

    public Connection getOwner(Object[] args) {
        return this.owner;
    }

    public Config2 getSettings(Object[] args) {
        return this.settings;
    }

    @Override
    public String toString() {
        // Derives a key from seed with two XORs, then prints the request line followed by the
        // description.
        long key = seed ^ 0x2648d161fe9aL;
        key = key ^ 0x18c7eed31fdL;
        return getPath(new Object[]{Long.valueOf(key)}) + " " + description;
    }

    public static UriResource of(Object[] args) {
        // Masks the caller's key into an instance key and creates the resource with no settings.
        Connection connection = (Connection) args[0];
        long key = (Long) args[1];
        key ^= seed;
        long instanceKey = key ^ 0x16d3d7c78b6L;

        return newInstance(new Object[]{connection, instanceKey, null});
    }

    public static UriResource newInstance(Object[] args) {
        Connection connection = (Connection) args[0];
        long key = (Long) args[1];
        Config2 settings = (Config2) args[2];
        // All three sub-keys come from the key after the seed XOR.
        key ^= seed;
        long checkKey = key ^ 0x794728c9ef71L;
        long resourceKey = key ^ 0x54230874085cL;
        long entryKey = key ^ 0x1674319cf003L;

        // Splits entryKey into its upper 32 bits, bits 16-31 and bits 0-15. For example,
        // 0x0000000100020003 gives 1, 2 and 3.
        int keyHigh = (int) (entryKey >>> 32);
        int keyMiddle = (int) (entryKey << 32 >>> 48);
        int keyLow = (int) (entryKey << 48 >>> 48);

        Checks.requireNonNull(new Object[]{checkKey, connection, decryptString(25986, 0x6c15623f31ff2bb7L ^ key)});

        // Archive connections get a CachedEntry; any other connection goes through the private
        // constructor, which applies the seed XOR again.
        if (connection instanceof Archive) {
            return new CachedEntry((Archive) connection, keyHigh, keyMiddle, settings, (char) keyLow);
        } else {
            return new UriResource(connection, resourceKey, settings);
        }
    }

    @Deprecated
    @Override
    public Channel2 getDescriptor(Object[] args) {
        // Resolves the owner's descriptor once and caches it in the inherited field while flags
        // are null. With non-null flags, it returns the field as it stands.
        long key = (Long) args[0];
        long ownerKey = key;
        long resolveKey = key ^ 0x7a318bf512b0L;
        int[] flags = FlowFlags.current();

        if (flags == null && descriptor != null) return descriptor;
        if (flags == null) {
            descriptor = this.owner.getDescriptor(new Object[]{ownerKey}).resolve(new Object[]{resolveKey});
        }

        return descriptor;
    }

    /**
     * Computed once at class load; every key used in this class is XORed with it.
     */
    private static final long seed = BitShuffleKey.combine(-3814375083620174242L, -302115287312600399L, null).step(159225424258501L);
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    /**
     * Keyed by thread id, each entry holds a DES cipher, a key factory and a zero IV for reuse by
     * decryptString.
     */
    private static final Map threadCipherCache = new HashMap(13);

    // Builds the first-stage string table from the packed, length-prefixed chunks.
    static {
        long seedValue = seed ^ 0x6fa466983d0aL;
        try {
            Cipher decrypt = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Key byte i is the i-th byte of seedValue counted from the most significant end, so
            // the key is big-endian.
            keyBytes[0] = (byte) (seedValue >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (seedValue << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            decrypt.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            String strings = "";
            String[] decoded = new String[2];
            int j = 0;
            int length = "".length();
            int chunkSize = 32;
            int startIndex = -1;
            while (true) {
                // The increment skips the length char. The first chunk is 32 chars, and each later
                // chunk's length is the char that follows the previous chunk.
                startIndex++;
                int ufEnd = startIndex + chunkSize;
                decoded[j++] = decodeUtf8(decrypt.doFinal(strings.substring(startIndex, ufEnd).getBytes("ISO-8859-1"))).intern();
                if ((startIndex += chunkSize) >= length) {
                    break;
                }
                chunkSize = strings.charAt(startIndex);
            }
            // The first-stage output is itself ciphertext, held as ISO-8859-1 text for
            // decryptString's second stage.
            encryptedStrings = decoded;
            decryptedStrings = new String[2];
        } catch (Throwable t) {
            // Any failure is rethrown unchanged, which aborts class initialisation.
            throw sneakyThrow(t);
        }
    }

    /**
     * Lead bytes below 0xC0 map straight to chars. Bytes from 0xC0 to 0xDF take one continuation
     * byte, so 0xC3 0xA9 gives 0xE9. Higher lead bytes take two continuation bytes only if two
     * bytes remain; otherwise the byte is dropped.
     */
    private static String decodeUtf8(byte[] bytes) {
        int j = 0;
        int len = bytes.length;
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            int value = bytes[i] & 0xFF;
            if (value < 0xC0) {
                chars[j++] = (char) value;
            } else if (value < 0xE0) {
                chars[j++] = (char) (((value & 0x1F) << 6) | (bytes[++i] & 0x3F));
            } else if (i < len - 2) {
                chars[j++] = (char) (((value & 0xF) << 12) | ((bytes[++i] & 0x3F) << 6) | (bytes[++i] & 0x3F));
            }
        }
        return new String(chars, 0, j);
    }

    /**
     * Turns the scrambled index back into a table slot, then decrypts and caches that slot on its
     * first use.
     */
    private static String decryptString(int index, long key) {
        try {
            if (decryptedStrings[(index = index ^ ((int) (key & 0x7fff)) ^ 0x4b06)] == null) {
                byte[] keyBytes;
                Object[] cipherData;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cipherData = (Object[]) threadCipherCache.get(threadId);
                    if (cipherData == null) {
                        cipherData = new Object[3];
                        cipherData[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherData[1] = SecretKeyFactory.getInstance("DES");
                        cipherData[2] = new IvParameterSpec(new byte[8]);
                        threadCipherCache.put(threadId, cipherData);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/cY", e);
                }
                // The DES key is the eight bytes of key taken from the most significant byte down.
                keyBytes = new byte[8];
                keyBytes[0] = (byte)(key >>> 56);
                for (int i = 1; i < keyBytes.length; i++) {
                    keyBytes[i] = (byte)(key << (i * 8) >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherData[1]).generateSecret(keySpec);
                ((Cipher) cipherData[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherData[2]);
                // ISO-8859-1 maps each stored char back to exactly one ciphertext byte.
                byte[] bytes = encryptedStrings[index].getBytes("ISO-8859-1");
                decryptedStrings[index] = decodeUtf8(((Cipher) cipherData[0]).doFinal(bytes));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is erased, so checked throwables propagate undeclared; the return type lets
     * callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Returns its argument unchanged.
     */
    private static UnsupportedOperationException unwrap(UnsupportedOperationException e) {
        return e;
    }
}
