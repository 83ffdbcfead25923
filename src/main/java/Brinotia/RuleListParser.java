/*
 * Reads a line-based rule list from a Reader and sorts each kept line into either a plain rule
 * list or a prefixed rule list, wrapping the lists in Rule2 objects tagged with a Section.
 * parseRules keeps every non-empty, non-comment line and returns one Rule2 tagged UNKNOWN.
 * parseRuleList keeps only lines between a start marker line and an end marker line, and returns
 * one Rule2 for each closed section, tagged ICANN or PRIVATE. The marker and comment texts come
 * from a static encrypted table: the static block fills it at class load, and decryptString
 * decrypts one entry on first use and caches it.
 */
package Brinotia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@ThreadSafety(level = Mutability.IMMUTABLE)
public final class RuleListParser {
    /**
     * Root value for every key in the class: the DES keys and the list keys are all derived from
     * it by XOR, so changing it changes each derived key.
     */
    private static final long key = BitShuffleKey.combine(6328203144659195977L, -4949461989946094335L, (Object) null).step(120590850476719L);

    /**
     * Encrypted entries, indexed by slot; cache holds the decrypted text for the same slot once
     * decryptString has filled it.
     */
    private static final String[] strings;
    private static final String[] cache;
    /**
     * Per-thread Cipher, SecretKeyFactory and zero IV, keyed by thread id so that each thread
     * reuses and re-initialises only its own Cipher.
     */
    private static final Map cipherCache = new HashMap(13);

    // Decrypts the encoded string table once at class load.
    static {
        try {
            long desKey = key ^ 0x7b8a1b6404cdL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the long into eight bytes, most significant first, so 0x0102030405060708
            // gives the bytes 01 through 08.
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[6];
            int count = 0;
            String blob = "";
            int blobLength = ""
                    .length();
            // The blob is a run of chunks, each preceded by one char that gives its length; only
            // the first chunk has the fixed length 16.
            char chunkLength = '\u0010';
            int offset = -1;
            outer: while (true) {
                offset++;
                String chunk = blob.substring(offset, offset + chunkLength);
                int pass = -1;
                while (true) {
                    // ISO-8859-1 maps each char 0-255 to the same byte value, so the chunk's chars
                    // become the ciphertext bytes unchanged.
                    String value = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (pass) {
                        case 0:
                            decoded[count++] = value;
                            // Steps past the chunk; if input remains, the char there is the next
                            // chunk's length, and the offset++ that follows skips over it.
                            if ((offset += chunkLength) < blobLength) {
                                chunkLength = blob.charAt(offset);
                                break;
                            }
                            // The arrays are published only after every chunk has been decoded.
                            strings = decoded;
                            cache = new String[6];
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((offset += chunkLength) < blobLength) {
                                chunkLength = blob.charAt(offset);
                                continue outer;
                            }
                            blob = "";
                            blobLength = ""
                                    .length();
                            chunkLength = '\u0010';
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = blob.substring(offset, offset + chunkLength);
                    pass = 0;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable; class initialisation then reports anything that is
            // not an Error as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * args[0] must be a Reader and args[1] a non-null Long; the Long is mixed with the class key,
     * and every decryption key below depends on it, so a different value selects another slot or
     * fails to decrypt.
     */
    public Rule2 parseRules(Object[] args) throws IOException {
        Reader reader = (Reader) args[0];
        long seed = key ^ (Long) args[1];
        long listKey = seed ^ 0x3ba614dd9225L;
        FlowToken.get();
        List rules = new ArrayList();
        List prefixedRules = new ArrayList();
        BufferedReader lineReader = new BufferedReader(reader);

        String textLine;
        // Reads to end of input; the reader is not closed here, so the caller still owns it.
        while ((textLine = lineReader.readLine()) != null) {
            if (textLine.isEmpty()) {
                continue;
            }
            // Lines that start with the decrypted comment text are skipped.
            if (textLine.startsWith(decryptString(27529, 0x75ce59c9914b299eL ^ seed))) {
                continue;
            }
            if (textLine.startsWith("")) {
                textLine = textLine.substring(1);
            }
            boolean isPrefixed = textLine.startsWith("");
            if (isPrefixed) {
                textLine = textLine.substring(1);
            }
            if (isPrefixed) {
                prefixedRules.add(textLine);
            } else {
                rules.add(textLine);
            }
        }

        // Both lists are always non-null here, even when empty.
        return new Rule2(Section.UNKNOWN, rules, listKey, prefixedRules);
    }

    /**
     * A section that is never closed before the input ends is dropped, and so is a section that
     * holds only prefixed rules, because a Rule2 is built only when rules is non-null.
     */
    public List parseRuleList(Object[] args) throws IOException {
        Reader reader = (Reader) args[0];
        long seed = key ^ (Long) args[1];
        long listKey = seed ^ 0x289f4a6935e2L;
        List result = new ArrayList(2);
        BufferedReader lineReader = new BufferedReader(reader);
        new StringBuilder(256);
        FlowToken.get();
        Section section = null;
        List rules = null;
        List prefixedRules = null;

        String textLine;
        while ((textLine = lineReader.readLine()) != null) {
            if (textLine.isEmpty()) {
                continue;
            }
            if (textLine.startsWith(decryptString(5066, 0x504f9604b4e2761eL ^ seed))) {
                // With no section open, a marker line opens one only if it contains one of the two
                // section texts; otherwise section stays null and lines are ignored until a
                // recognised opener appears.
                if (section == null) {
                    // a section start marker opens a new section
                    if (textLine.contains(decryptString(20494, 0x120835b5907b5dbL ^ seed))) {
                        section = Section.ICANN;
                    } else if (textLine.contains(decryptString(13657, 0x2811339db85088L ^ seed))) {
                        section = Section.PRIVATE;
                    }
                } else if (textLine.contains(decryptString(13418, 0x271c72834a4ad1bdL ^ seed))
                        || textLine.contains(decryptString(1129, 0x7c040926803861bfL ^ seed))) {
                    // a section end marker closes the current section
                    if (rules != null) {
                        // prefixedRules may still be null here if the section had no prefixed
                        // lines.
                        result.add(new Rule2(section, rules, listKey, prefixedRules));
                    }
                    section = null;
                    rules = null;
                    prefixedRules = null;
                }
                continue;
            }
            // Lines outside a section are discarded.
            if (section == null) {
                continue;
            }
            if (textLine.startsWith("")) {
                textLine = textLine.substring(1);
            }
            boolean isPrefixed = textLine.startsWith("");
            if (isPrefixed) {
                textLine = textLine.substring(1);
            }
            if (isPrefixed) {
                if (prefixedRules == null) {
                    prefixedRules = new ArrayList();
                }
                prefixedRules.add(textLine);
            } else {
                if (rules == null) {
                    rules = new ArrayList();
                }
                rules.add(textLine);
            }
        }

        if (FlowGuard.isActive()) {
            FlowToken.set("");
        }
        return result;
    }

    private static IOException passThrough(IOException exception) {
        return exception;
    }

    /**
     * Decodes modified UTF-8; chars never outnumber bytes, so the array is sized to the input
     * length and trimmed at the end.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int pos = 0; pos < length; pos++) {
            int lead = 0xff & bytes[pos];
            // Bytes below 0xC0, including stray continuation bytes, are kept as single chars.
            if (lead < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                // Two-byte form: C3 A9 gives (3 << 6) | 0x29 = 0xE9.
                char high = (char) ((char) (lead & 0x1f) << 6);
                pos++;
                chars[count++] = (char) (high | (char) (bytes[pos] & 0x3f));
            } else if (pos < length - 2) {
                char high = (char) ((char) (lead & 0xf) << 12);
                pos++;
                char middle = (char) (high | (char) (bytes[pos] & 0x3f) << 6);
                pos++;
                chars[count++] = (char) (middle | (char) (bytes[pos] & 0x3f));
            }
        }
        return new String(chars, 0, count);
    }

    private static String decryptString(int index, long desKey) {
        try {
            // The slot is derived from the key's low 15 bits, so a given index finds the right
            // entry only with the matching key; a slot outside 0-5 throws
            // ArrayIndexOutOfBoundsException, which is rethrown.
            int slot = index ^ (int) (desKey & 0x7fffL) ^ 0x243a;
            // On a cache hit the Cipher is never touched.
            if (cache[slot] == null) {
                Object[] cipherParts;
                try {
                    Long tid = Thread.currentThread().getId();
                    cipherParts = (Object[]) cipherCache.get(tid);
                    if (cipherParts == null) {
                        cipherParts = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        cipherCache.put(tid, cipherParts);
                    }
                } catch (Exception e) {
                    // A failure to obtain the cipher or key factory is wrapped together with its
                    // cause.
                    throw new RuntimeException("Brinotia/bd", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (desKey >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey dk = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
                ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, dk, (IvParameterSpec) cipherParts[2]);
                byte[] encrypted = strings[slot].getBytes("ISO-8859-1");
                cache[slot] = decodeModifiedUtf8(((Cipher) cipherParts[0]).doFinal(encrypted));
            }
            return cache[slot];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions pass without being declared, and the
        // RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
