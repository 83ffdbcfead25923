/*
 * Holds an immutable name, an optional value and an array of child Attributes, exposed through
 * argument-array accessors. The constructor passes the name to Logger.requireNonNull with a
 * message. Depending on Flags.state(), it may drop the value and children. Messages and a
 * separator are stored encrypted in two stages. At class load, the static block DES-decrypts
 * length-prefixed chunks into encodedStrings. decryptString later decrypts one of those entries a
 * second time, on first request, and caches the plain text in decodedStrings. All keys are XORs of
 * keySeed with caller-supplied and fixed values.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NamedValueNode implements ModuleInfo, Cloneable {
    private final String name;
    private final String value;
    /**
     * This array is never null, because both constructor branches substitute an empty array when
     * needed.
     */
    private final Attribute[] children;
    private static final long keySeed;
    /**
     * Output of the static block's decryption; each entry is still ciphertext for decryptString.
     */
    private static final String[] encodedStrings;
    /**
     * Filled lazily, one slot at a time, and uses the same indices as encodedStrings.
     */
    private static final String[] decodedStrings;
    /**
     * Maps a thread id to that thread's own Cipher, SecretKeyFactory and IV.
     */
    private static final Map cipherCache;

    static {
        keySeed = DeterministicKeyStream.create(-4662791266451083524L, -5372789526498604205L, null).deriveKey(121912942266801L);
        cipherCache = new HashMap(13);
        try {
            long key = keySeed ^ 0x1b6fcd6f6c3dL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // the DES key is the big-endian bytes of the derived long
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // There are only three slots, so the chunk loop can store at most three entries before
            // an index error.
            String[] strings = new String[3];
            int count = 0;
            String data = "";
            int length = "".length();
            char chunkLength = '\u0010';
            int offset = -1;
            // length-prefixed encrypted chunks
            while (true) {
                // offset starts at -1 and is incremented first, so the first chunk covers 0–15.
                // After that, offset sits on the length char of the next chunk, and the increment
                // skips it. For example, the second chunk starts at 17, after the length char at
                // 16.
                offset++;
                strings[count++] = decodeUtf8(cipher.doFinal(data.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                // The loop ends once offset reaches the data length, so the last chunk must end
                // exactly at the end of the data.
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = data.charAt(offset);
            }
            encodedStrings = strings;
            decodedStrings = new String[3];
        } catch (Throwable thrown) {
            // Rethrows the original Throwable unwrapped. A non-Error failure here surfaces as
            // ExceptionInInitializerError when the class is loaded.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * callerKey is XORed with keySeed. The derived seedKey both selects and decrypts the
     * null-check message, so the required callerKey is fixed by that slot arithmetic.
     */
    public NamedValueNode(String name, String value, Attribute[] children, long callerKey) {
        long seedKey = keySeed ^ callerKey;
        long checkKey = seedKey ^ 0x22de40be3ee3L;
        int flag = Flags.state();
        String message = decryptString(26465, 0x2fe8d2025d9164d8L ^ seedKey);
        this.name = (String) Logger.requireNonNull(new Object[]{checkKey, name, message});
        // When Flags.state() is non-zero, the supplied value and children are discarded, leaving a
        // null value and no children.
        if (flag != 0) {
            this.value = null;
            this.children = new Attribute[0];
        } else {
            this.value = value;
            this.children = children != null ? children : new Attribute[0];
        }
    }

    public NamedValueNode(long callerKey, String name, String value) {
        // The designated constructor XORs keySeed again. keySeed ^ (keySeed ^ callerKey ^ C)
        // equals callerKey ^ C, so it receives callerKey ^ 0x5b48c52b2f2b.
        this(name, value, null, keySeed ^ callerKey ^ 0x5b48c52b2f2bL);
    }

    @Override
    public String getName(Object[] arguments) {
        return this.name;
    }

    @Override
    public String getValue(Object[] arguments) {
        return this.value;
    }

    @Override
    public Attribute[] getChildren(Object[] arguments) {
        // Returns a shallow copy, so callers cannot replace entries in this node's array, but they
        // still share the Attribute objects.
        return this.children.clone();
    }

    @Override
    public int childCount(Object[] arguments) {
        return this.children.length;
    }

    @Override
    public Attribute getChild(Object[] arguments) {
        // Argument 0 is an Integer index. An index outside 0 to childCount - 1 throws
        // ArrayIndexOutOfBoundsException.
        return this.children[(Integer) arguments[0]];
    }

    /**
     * Argument 0 is the name and argument 1 is a Long key. The name is checked with a message
     * decrypted from the key.
     */
    @Override
    public Attribute findChild(Object[] arguments) {
        String name = (String) arguments[0];
        long callerKey = ((Long) arguments[1]).longValue();
        long checkKey = callerKey ^ 0x72e13a64dc7dL;
        int flag = Flags.state();
        String message = decryptString(28558, 0x14f5aa2ece338ea8L ^ callerKey);
        Logger.requireNonNull(new Object[]{checkKey, name, message});
        Attribute foundChild = null;
        // If flag is 0 and callerKey is non-negative, this returns the first child whose name
        // equals the argument ignoring case. If flag is non-zero and the key is non-negative,
        // every child is skipped. If the key is negative, it returns the first child only when
        // flag is non-zero. Otherwise the result is null.
        for (Attribute child : this.children) {
            boolean isMatch = flag != 0;
            if (callerKey >= 0L) {
                if (flag != 0) {
                    continue;
                }
                isMatch = child.getName(new Object[0]).equalsIgnoreCase(name);
            }
            if (isMatch) {
                return child;
            }
        }
        return foundChild;
    }

    @Override
    public boolean equals(Object other) {
        long seedKey = keySeed ^ 0x154a801bf91dL;
        long valueKey = seedKey ^ 0x68db2bbf9268L;
        long childrenKey = seedKey ^ 0x279dddfa3d22L;
        int flag = Flags.state();
        // When Flags.state() is non-zero, equals returns true for any argument, including null.
        if (flag != 0) {
            return true;
        }
        if (this == other) {
            return true;
        }
        if (!(other instanceof NamedValueNode)) {
            return false;
        }
        NamedValueNode that = (NamedValueNode) other;
        // The name uses String.equals directly, which relies on the constructor's non-null name.
        // The value and children are compared through ValueOps with derived keys.
        return this.name.equals(that.name)
                && ValueOps.objectsEqual(new Object[]{this.value, valueKey, that.value})
                && ValueOps.arraysEqual(new Object[]{this.children, that.children, childrenKey});
    }

    /**
     * Starts from 17 and folds in the name, then the value, then the children through
     * ValueOps.hash, all under one key derived from keySeed.
     */
    @Override
    public int hashCode() {
        long hashKey = keySeed ^ 0x48af05296599L ^ 0x61ca232fdcf6L;
        int flag = Flags.mode();
        int hash = ValueOps.hash(new Object[]{hashKey, 17, this.name});
        hash = ValueOps.hash(new Object[]{hashKey, hash, this.value});
        // When Flags.mode() is 0, the loop breaks after hashing the first child, so only that
        // child contributes. With no children, only the name and value count.
        for (Attribute child : this.children) {
            hash = ValueOps.hash(new Object[]{hashKey, hash, child});
            if (flag == 0) {
                break;
            }
        }
        return hash;
    }

    @Override
    public String toString() {
        long seedKey = keySeed ^ 0x77dd4497df43L;
        int flag = Flags.mode();
        StringBuilder buf = new StringBuilder();
        buf.append(this.name);
        // The value is printed as =value only when Flags.mode() is non-zero and the value is
        // non-null.
        if (flag != 0 && this.value != null) {
            buf.append("=").append(this.value);
        }
        // Each child is preceded by a decrypted separator. When Flags.mode() is 0, only the first
        // child is printed.
        for (Attribute child : this.children) {
            buf.append(decryptString(16050, 0x5a78fd555bd9f0f3L ^ seedKey)).append(child);
            if (flag == 0) {
                break;
            }
        }
        return buf.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // lenient UTF-8 style decoding of the decrypted bytes
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int lead = 0xff & bytes[i];
            // Bytes below 192 map straight to chars, including the continuation range 0x80–0xBF.
            if (lead < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                char high = (char) ((char) (lead & 0x1f) << 6);
                i++;
                chars[count++] = (char) (high | (char) (bytes[i] & 0x3f));
            } else if (i < length - 2) {
                char high = (char) ((char) (lead & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                chars[count++] = (char) (middle | (char) (bytes[i] & 0x3f));
            }
        }
        // count can be smaller than length, so only the filled prefix becomes the string.
        return new String(chars, 0, count);
    }

    /**
     * The slot is chosen from index and the low 15 bits of key. On the first request,
     * encodedStrings[slot] is decrypted with all 64 bits of key and cached. Later calls for that
     * slot return the cached text and do not use the rest of the key.
     */
    private static String decryptString(int index, long key) {
        try {
            // Unless slot falls in 0–2, the array access throws ArrayIndexOutOfBoundsException,
            // which is rethrown as is.
            int slot = index ^ (int) (key & 0x7fffL) ^ 0x5719;
            if (decodedStrings[slot] == null) {
                Object[] cipherParts;
                try {
                    // one cipher set per thread
                    Long threadId = Thread.currentThread().getId();
                    // A thread's first call creates and stores its cipher set, and later calls by
                    // the same thread reuse it.
                    cipherParts = (Object[]) cipherCache.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[3];
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cipherParts);
                    }
                } catch (Exception e) {
                    // A failure to obtain the DES cipher or key factory is wrapped in a
                    // RuntimeException.
                    throw new RuntimeException("Brinotia/ku", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                // The cipher is re-initialised on every cache miss, because the key comes from the
                // caller.
                SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
                ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
                byte[] bytes = encodedStrings[slot].getBytes("ISO-8859-1");
                decodedStrings[slot] = decodeUtf8(((Cipher) cipherParts[0]).doFinal(bytes));
            }
            return decodedStrings[slot];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without being declared. The
     * RuntimeException return type exists only so that callers can write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
