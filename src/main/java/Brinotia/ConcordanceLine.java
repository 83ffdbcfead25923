/*
 * Holds one concordance match (line number, location, matched pattern and the text on either side)
 * and renders it as text in toString. The labels that toString puts before each field are not kept
 * as literals. The static initializer decrypts a table of ciphertexts with DES under a key derived
 * from the class seed. decryptString then decrypts one table entry on demand under a second key
 * from the caller and caches the plaintext by slot. Class initialization must finish before any
 * decryptString call, because decryptString reads both arrays that the initializer fills.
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
 * A line in a concordance.
 */
final class ConcordanceLine extends ResultBase {
    /**
     * Line number of the match; the constructor also copies it into lineNumber, which is the field
     * toString prints.
     */
    final int cLine;
    /**
     * Location of the match, also copied into sourceLocation for toString.
     */
    final String location;
    final String pattern;
    final String leftContext;
    final String rightContext;

    /**
     * Class-wide key material; the keys derived in this class are this value XORed with constants.
     */
    private static final long seed = BitShuffleKey
            .combine(-3789775733122428179L, -3840636988635590770L, null).step(17031343867677L);
    /**
     * One ciphertext per slot, each held as a String whose chars stand for single bytes;
     * ISO-8859-1 turns each char back into exactly one byte.
     */
    private static final String[] lookupTable;
    /**
     * Plaintexts filled lazily by decryptString; a null slot means that entry has not been
     * decrypted yet.
     */
    private static final String[] decryptedCache;
    /**
     * Cipher objects keyed by thread id, so each thread reuses its own Cipher, key factory and IV
     * rather than building new ones on every call.
     */
    private final static Map cipherCache = new HashMap(13);;
    static {
        try {
            long _key = seed ^ 0x5d205d0fcb8aL;
            Cipher _cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory _skf = SecretKeyFactory.getInstance("DES");
            // Splits the 64-bit key into eight bytes, most significant first: byte i is taken by
            // shifting left 8i bits and then unsigned right 56, so 0x0102030405060708 gives 01,
            // 02, ..., 08.
            byte[] _dk = new byte[8];
            _dk[0] = (byte) (_key >>> 56);
            for (int _i = 1; _i < 8; _i++) {
                _dk[_i] = (byte) ((_key << (_i * 8)) >>> 56);
            }
            DESKeySpec _ks = new DESKeySpec(_dk);
            SecretKey _sk = _skf.generateSecret(_ks);
            // CBC with a fixed IV and a fresh doFinal per chunk, so each chunk decrypts
            // independently of the others.
            _cipher.init(Cipher.DECRYPT_MODE, _sk, new IvParameterSpec(new byte[8]));
            String[] table = new String[6];
            int n = 0;
            String data = "";
            int dataLength = "".length();
            // Length of the first chunk; each later length is read from the char that follows the
            // previous chunk.
            char chunk = '\u0010';
            // Starts at -1 because the loop increments before reading: the first chunk spans
            // 0..chunk-1, its follower char holds the next length, and the next pos++ skips over
            // that length char.
            int pos = -1;
            // the table is stored in two parts, each a run of length-prefixed chunks
            boolean secondPart = false;
            while (true) {
                pos++;
                // Each chunk is decrypted, decoded and interned, so equal entries share one String
                // instance.
                table[n++] = decodeUtf8(_cipher.doFinal(data.substring(pos, pos + chunk).getBytes("ISO-8859-1")))
                        .intern();
                if ((pos += chunk) < dataLength) {
                    chunk = data.charAt(pos);
                    continue;
                }
                // When the first part runs out, data, length and position are reset and the loop
                // runs once more for the second part; running out a second time ends the loop.
                if (secondPart) {
                    break;
                }
                secondPart = true;
                data = "";
                dataLength = "".length();
                chunk = '\u0010';
                pos = -1;
            }
            lookupTable = table;
            decryptedCache = new String[6];
        } catch (Throwable t) {
            // Any failure, checked or not, leaves the initializer unchanged, so class loading
            // fails with the original cause.
            throw sneakyThrow(t);
        }
    }

    ConcordanceLine(String workspaceName, String documentName, String documentURL, ExecutionContext executionContext,

            final int cLine, final String location, final String pattern, final String leftContext,
            final String rightContext, long r) {

        // The key given to ResultBase mixes the class seed with the caller's r.
        super(workspaceName, documentName, documentURL, executionContext, seed ^ r ^ 0x75e8e1abab0eL);

        this.cLine = cLine;
        this.location = location;

        this.pattern = pattern;
        this.leftContext = leftContext;
        this.rightContext = rightContext;
        this.lineNumber = cLine;
        this.sourceLocation = location;
    }

    private final int lineNumber;
    private final String sourceLocation;

    @Override
    public String toString() {
        // Base key for all the label lookups below; each call XORs it with its own constant.
        long r = seed ^ 0x479f2d170cedL;
        StringBuilder result = new StringBuilder();
        boolean wasEnabled = Guard.isEnabled();
        result.append(decryptString(17593, 0x156ed3d08101e314L ^ r));
        String text;
        try {
            result.append(decryptString(30206, 0x73c039a133125257L ^ r)).append(lineNumber);
            result.append(decryptString(19940, 0x253ecf5660a06a4bL ^ r)).append(sourceLocation)
                    .append('\'');
            result.append(decryptString(17502, 0x690d9cb4338463f6L ^ r)).append(pattern).append('\'');
            result.append(decryptString(20648, 0x6f1ff201111a7706L ^ r)).append(leftContext)
                    .append('\'');
            result.append(decryptString(17018, 0x1cde8ed45a5e5d6L ^ r)).append(rightContext)
                    .append('\'');
            result.append('}');
            text = result.toString();
            // When ArgBuffer is not active the text is returned as is; otherwise Guard's enabled
            // flag is set to the opposite of its value on entry before the same text is returned.
            if (!ArgBuffer.isActive()) {
                return text;
            }
        } catch (RuntimeException e) {
            // passThrough returns its argument, so the exception is rethrown unchanged.
            throw passThrough(e);
        }
        Guard.setEnabled(!wasEnabled);
        return text;
    }

    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars, trimming the result to the
     * count written. For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9. A three-byte lead with
     * fewer than two bytes after it is dropped.
     */
    private static String decodeUtf8(byte[] src) {
        char[] dest = new char[src.length];
        int p = 0;
        for (int i = 0; i < src.length; i++) {
            int j = 255 & src[i];
            if (j < 192)
                dest[p++] = (char) j;
            else if (j < 224)
                dest[p++] = (char) (((char) (j & 0x1F) << 6) | (char) (src[++i] & 0x3F));
            else if (i < src.length - 2)
                dest[p++] = (char) (((char) (j & 0xF) << 12) | ((char) (src[++i] & 0x3F) << 6)
                        | (char) (src[++i] & 0x3F));
        }
        return new String(dest, 0, p);
    }

    private static String decryptString(int k, long r) {
        try {
            // The slot is chosen by k, the low 15 bits of r and a constant, so the caller's key
            // must yield an index inside the table.
            int _i = k ^ (int) (r & 0x7FFF) ^ 0x385F;
            // Decrypts a slot only the first time it is asked for; later calls return the cached
            // plaintext.
            if (decryptedCache[_i] == null) {
                Object[] _decrypt = null;
                try {
                    Long threadId = Thread.currentThread().getId();
                    _decrypt = (Object[]) cipherCache.get(threadId);
                    if (_decrypt == null) {
                        _decrypt = new Object[3];
                        _decrypt[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        _decrypt[1] = SecretKeyFactory.getInstance("DES");
                        _decrypt[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, _decrypt);
                    }
                } catch (Exception e) {
                    // Failure to create the cipher parts is wrapped in a RuntimeException with a
                    // fixed message and the cause attached.
                    throw new RuntimeException(
                            "Brinotia" + "/mC",
                            e);
                }
                // Same most-significant-first byte split as in the initializer, here taken from r.
                byte[] _dk = new byte[8];
                _dk[0] = (byte) (r >>> 56);
                for (int _i4 = 1; _i4 < 8; _i4++) {
                    _dk[_i4] = (byte) ((r << (_i4 * 8)) >>> 56);
                }
                DESKeySpec _ks = new DESKeySpec(_dk);
                SecretKey _sk = ((SecretKeyFactory) _decrypt[1]).generateSecret(_ks);
                ((Cipher) _decrypt[0]).init(Cipher.DECRYPT_MODE, _sk, (IvParameterSpec) _decrypt[2]);
                byte[] encrypted = lookupTable[_i].getBytes("ISO-8859-1");
                decryptedCache[_i] = decodeUtf8(((Cipher) _decrypt[0]).doFinal(encrypted));
            }
            return decryptedCache[_i];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked throwable passes through undeclared;
        // the RuntimeException return type only lets callers write throw sneakyThrow(t), and the
        // method never returns normally.
        throw (T) thrown;
    }
}
