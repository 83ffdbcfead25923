/*
 * Builds parsed cookies from header elements and checks cookies against an origin by running them
 * through the registered handlers from all(). parseElements gives each named element a default
 * path and domain taken from the origin, then passes each attribute to the handler found for its
 * lowercased name. validate and match log through Diagnostics, with their text fetched by
 * decryptString. decryptString DES-decrypts entries of ENCRYPTED that the static block fills, and
 * caches them in DECRYPTED. Whenever ControlState.flags() returns non-null, each loop ends after
 * its first pass.
 */
package Brinotia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A base for cookie spec implementation classes that are intended
 * to share code.
 */
public abstract class CookieSpecBase extends AbstractBase {

    /**
     * Static initializers run in text order, so SEED is ready before the static block and before
     * any constructor XORs it with constants.
     */
    private static final long SEED = KeyChain.create(-8782800588756566935L, 4601532393184218393L, null).derive(78016103277041L);
    private static final String[] ENCRYPTED;
    /**
     * Same length as ENCRYPTED and indexed by the same slot; an entry stays null until
     * decryptString first fills it.
     */
    private static final String[] DECRYPTED;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IvParameterSpec, so those
     * objects are built once per thread.
     */
    private static final Map CIPHER_CACHE = new HashMap<>(13);

    static {
        try {
            long keyMaterial = SEED ^ 0x5080fc40190eL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The key bytes are keyMaterial in big-endian order: byte i is (keyMaterial << 8i) >>>
            // 56, so 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (keyMaterial >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyMaterial << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[4];
            int count = 0;
            String data = "";
            int dataLength = ""
                    .length();
            char chunkLength = '\u0010';
            int position = -1;
            boolean secondPart = false;
            // each chunk is prefixed by its length; the data comes in two parts
            while (true) {
                position++;
                // position is incremented first so that each chunk starts just past the length
                // char before it; the first chunk starts at 0 with length 16.
                String chunk = data.substring(position, position + chunkLength);
                // ISO-8859-1 maps each char 0–255 to exactly one byte, so the ciphertext bytes
                // come back out of the String unchanged.
                decoded[count++] = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                if ((position += chunkLength) < dataLength) {
                    // The char at the end of a chunk gives the length of the next chunk.
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                // After the first part runs out, the loop reloads data and starts over once; when
                // the second part ends, the loop breaks.
                data = "";
                dataLength = ""
                        .length();
                chunkLength = ' ';
                position = -1;
                secondPart = true;
            }
            ENCRYPTED = decoded;
            DECRYPTED = new String[4];
        } catch (Throwable thrown) {
            // rethrow sends the original Throwable up unwrapped, even a checked one.
            throw rethrow(thrown);
        }
    }

    public CookieSpecBase() {
    }

    protected List parseElements(Object[] args) throws CookieParseException {
        try {
            // args holds the elements, a long key and the origin, in that order.
            ModuleInfo[] elements = (ModuleInfo[]) args[0];
            long key = (long) args[1];
            Invoker3 origin = (Invoker3) args[2];
            // Each derived key is the caller's key XORed with its own constant, and each is used
            // only for the call it is named after.
            long pathKey = key ^ 0x46573a5913afL;
            long cookieKey = key ^ 0x13a854479aaaL;
            long domainKey = key ^ 0x4a1e18f08a85L;
            long handlerKey = key ^ 0x5f00f6df634eL;
            List cookies = new ArrayList<>(elements.length);
            int[] flags = ControlState.flags();
            int index = 0;
            while (index < elements.length) {
                ModuleInfo module = elements[index];
                String name = module.getName(new Object[0]);
                String value = module.getVersion(new Object[0]);
                // The element body and the index step run only when key is positive and flags is
                // null.
                if (key > 0L && flags == null) {
                    // elements without a name are skipped
                    if (name != null && !name.isEmpty()) {
                        ParsedCookie cookie = new ParsedCookie(cookieKey, name, value);
                        String defaultPath = getDefaultPath(new Object[]{origin, pathKey});
                        cookie.setPath(new Object[]{defaultPath});
                        String code = getCodeOf(new Object[]{origin});
                        cookie.setDomain(new Object[]{code, domainKey});
                        Attribute[] attributes = module.getAttributes(new Object[0]);
                        // The attributes go from last to first, so setAttribute and the handlers
                        // see them in reverse array order.
                        for (int type = attributes.length - 1; type >= 0; type--) {
                            Attribute attr = attributes[type];
                            // Locale.ROOT keeps the lowercasing the same whatever the default
                            // locale is, so a name like "PATH" still becomes "path" where the
                            // locale is Turkish.
                            String attrName = attr.getAttribute(new Object[0]).toLowerCase(Locale.ROOT);
                            String attrValue = attr.getValue(new Object[0]);
                            cookie.setAttribute(new Object[]{attrName, attrValue});
                            Handler2 handler = findHandler(new Object[]{attrName});
                            if (handler != null) {
                                String handlerValue = attr.getValue(new Object[0]);
                                handler.parse(new Object[]{handlerKey, cookie, handlerValue});
                            }
                        }
                        cookies.add(cookie);
                    }
                    index++;
                }
                if (flags != null) {
                    break;
                }
            }
            return cookies;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The cookie's domain comes from this origin code.
     */
    protected static String getCodeOf(Object[] args) {
        Invoker3 origin = (Invoker3) args[0];
        return origin.getCode(new Object[0]);
    }

    /**
     * Returns the origin's path cut at its last slash; a path whose only
     * slash is the leading one yields "/".
     */
    protected static String getDefaultPath(Object[] args) {
        try {
            Invoker3 origin = (Invoker3) args[0];
            long key = (long) args[1];
            int[] flags = ControlState.flags();
            String invokerPath = origin.getSuffix(new Object[0]);
            // For "/a/b/c" lastSlashIndex is 4, giving "/a/b"; for "/a" it is 0 and becomes 1,
            // giving "/"; for "abc" it is -1 and the whole string comes back.
            int lastSlashIndex = invokerPath.lastIndexOf('/');
            if (flags == null) {
                if (lastSlashIndex < 0) {
                    return invokerPath;
                }
                if (lastSlashIndex == 0) {
                    lastSlashIndex = 1;
                }
            }
            return invokerPath.substring(0, lastSlashIndex);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void validate(Object[] args) throws CookieParseException {
        CookieData cookie = (CookieData) args[0];
        long key = (long) args[1];
        Invoker3 origin = (Invoker3) args[2];
        // The log key and the handler key are XOR-derived from the caller's key, as in
        // parseElements.
        long logKey = key ^ 0x2b10217b8fafL;
        long handlerKey = key ^ 0x20044a3d5b5cL;

        // The text for each log line comes from decryptString, and the key decides which slot it
        // reads.
        String str = decryptString(16424, 0x3a6287e77c81c450L ^ key);
        Diagnostics.log(new Object[]{logKey, cookie, str});
        int[] flags = ControlState.flags();
        String str2 = decryptString(18627, 0x632d1440b1a54cb9L ^ key);
        Diagnostics.log(new Object[]{logKey, origin, str2});
        Iterator it = all(new Object[0]).iterator();
        while (it.hasNext()) {
            Handler2 handler = (Handler2) it.next();
            // validate has no catch, so any exception a handler throws goes on to the caller and
            // ends the loop.
            handler.handle(new Object[]{cookie, handlerKey, origin});
            if (flags != null) {
                break;
            }
        }
    }

    /**
     * Returns true when every registered handler accepts the cookie
     * for the given origin.
     */
    @Override
    public boolean match(Object[] args) {
        try {
            CookieData cookie = (CookieData) args[0];
            Invoker3 origin = (Invoker3) args[1];
            long key = (long) args[2];
            long logKey = key ^ 0x5fc7d488ab2cL;
            long handlerKey = key ^ 0xa0f98b983d8L;

            String str = decryptString(87, 0x7d43ba2a3d8a0afL ^ key);
            Diagnostics.log(new Object[]{logKey, cookie, str});
            int[] flags = ControlState.flags();
            String str2 = decryptString(6892, 0x24b5e3bdbfb13a16L ^ key);
            Diagnostics.log(new Object[]{logKey, origin, str2});
            Iterator it = all(new Object[0]).iterator();
            while (it.hasNext()) {
                Handler2 handler = (Handler2) it.next();
                boolean accepted = handler.accepts(new Object[]{cookie, origin, handlerKey});
                // with flags set, the first handler's answer is the result
                if (flags != null) {
                    return accepted;
                }
                // With handlers A and B where B rejects, A is asked, then B, and the result is
                // false; with no handlers the loop is skipped and the result is true.
                if (!accepted) {
                    return false;
                }
            }
            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Instantiates the cookie specification with the given handlers.
     */
    protected CookieSpecBase(final long id, final Handler... handlers) {
        // The value passed up combines SEED, the id and a constant by XOR.
        super(SEED ^ id ^ 0x6c5b9a92e8a7L, handlers);
    }

    /**
     * Instantiates the cookie specification; the id packs the values
     * passed on to the parent.
     */
    protected CookieSpecBase(HashMap map, final long id) {
        // The 64-bit value is split into its top 16 bits, its next 16 bits and its low 32 bits;
        // 0x1111222233334444 gives 0x1111, 0x2222 and 0x33334444.
        super((short) ((SEED ^ id ^ 0x1e88ac434a0aL) >>> 48), map,
                (short) ((SEED ^ id ^ 0x1e88ac434a0aL) << 16 >>> 48),
                (int) ((SEED ^ id ^ 0x1e88ac434a0aL) << 32 >>> 32));
    }

    private static String decodeModifiedUtf8(byte[] bytes) {
        int count = 0;
        int len = bytes.length;
        char[] cString = new char[len];
        for (int i = 0; i < len; i++) {
            // The mask turns a signed byte into 0–255.
            int c = ((int) bytes[i]) & 0xff;
            // Bytes below 0xC0, continuation bytes included, are copied straight across as chars.
            if (c < 0xc0) {
                cString[count++] = (char) c;
            } else {
                if (c < 0xe0) {
                    // A two-byte pair such as 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9, 'é'.
                    c = (c & 0x1f) << 6;
                    i++;
                    c |= bytes[i] & 0x3f;
                    cString[count++] = (char) c;
                } else {
                    // A three-byte sequence is decoded only when two more bytes follow; otherwise
                    // its lead byte is dropped.
                    if (i < len - 2) {
                        c = (c & 0x0f) << 12;
                        i++;
                        c |= (bytes[i] & 0x3f) << 6;
                        i++;
                        c |= bytes[i] & 0x3f;
                        cString[count++] = (char) c;
                    }
                }
            }
        }
        // count can be lower than len, so only the filled prefix becomes the string.
        return new String(cString, 0, count);
    }

    private static String decryptString(int index, long key) {
        try {
            // The slot comes from the index, the low 15 bits of the key and a constant, and it
            // must land in 0–3 to index the two arrays.
            int slot = index ^ (int) (key & 0x7fffL) ^ 0x6194;
            if (DECRYPTED[slot] == null) {
                Object[] cipherData;
                try {
                    // The per-thread entry means each thread inits its own Cipher.
                    Long threadId = Thread.currentThread().getId();
                    cipherData = (Object[]) CIPHER_CACHE.get(threadId);
                    if (cipherData == null) {
                        cipherData = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])};
                        CIPHER_CACHE.put(threadId, cipherData);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Gleichgewichtsdichtegradientenzentrifugation/d4", e);
                }
                byte[] bytes = new byte[8];
                for (int i = 0; i < 8; i++) {
                    // This is the same big-endian byte layout as in the static block, taken from
                    // the key argument.
                    bytes[i] = (byte) (key << (8 * i) >>> 56);
                }
                Cipher cipher = (Cipher) cipherData[0];
                SecretKeyFactory keyFactory = (SecretKeyFactory) cipherData[1];
                DESKeySpec dks = new DESKeySpec(bytes);
                SecretKey secretKey = keyFactory.generateSecret(dks);
                // The cipher is re-initialized on every miss, because each slot can use a
                // different key.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherData[2]);
                byte[] encrypted = ENCRYPTED[slot].getBytes("ISO-8859-1");
                DECRYPTED[slot] = decodeModifiedUtf8(cipher.doFinal(encrypted));
            }
            return DECRYPTED[slot];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets any Throwable escape without being declared; the method never
     * returns, and callers write throw rethrow(thrown) so that the compiler sees the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
