/*
 * Holds an immutable name plus major and minor version numbers, and supports copying with a new
 * version, equality, hashing, ordering and range checks between versions that share a name. Most
 * methods take their inputs packed in an Object array and XOR a caller-supplied long with the
 * class-wide xorKey to derive per-call keys. Messages passed to the Logger checks come from
 * decryptString, which decrypts entries of a table built once in the static initializer and caches
 * each result by slot. Several methods branch on whether FlowGuard.current() returns null.
 */
package Brinotia;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All three state fields are final and are set only in the constructor, so an instance never
 * changes after it is built.
 */
@Immutable(value = Mutability.IMMUTABLE)
public class Response2 extends Version
implements Serializable,
Cloneable {
    private static final long serialVersionUID = 8950662842175091068L;
    protected final String name;
    protected final int major;
    protected final int minor;
    /**
     * Computed during class initialization, before the static block below runs, because static
     * initializers run in textual order and that block reads this value.
     */
    private static final long xorKey = KeyChain.create(8359944057070705226L, 92246171155743311L, null).derive(157481717606493L);
    private static final String[] encryptedStrings;
    /**
     * Has the same length as encryptedStrings and is filled lazily, one slot per first request, by
     * decryptString.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV. Each thread gets its own
     * stateful Cipher, so one init/doFinal sequence is not interleaved with another thread's.
     */
    private static final Map<Long, Object[]> threadCache = new HashMap<>(13);

    /**
     * Each argument is paired with a key derived from serial and a decrypted message, then passed
     * through a Logger call. The field stores whatever that call returns, not the raw argument.
     */
    public Response2(final long serial, String name, int major, int minor) {
        long mixed = Response2.xorKey ^ serial;
        long nameKey = mixed ^ 0x375f68beddb0L;
        long versionKey = mixed ^ 0x464efc1fafefL;
        String nameMessage = Response2.decryptString(26038, 0x6a4102bfac714b34L ^ mixed);
        this.name = (String) Logger.requireNonNull(new Object[]{nameKey, name, nameMessage});
        String majorMessage = Response2.decryptString(18816, 0x5743ed5c144a6701L ^ mixed);
        this.major = Logger.requireNonNegativeInt(new Object[]{major, versionKey, majorMessage});
        String minorMessage = Response2.decryptString(15597, 0x135f0ba126c8926aL ^ mixed);
        this.minor = Logger.requireNonNegativeInt(new Object[]{minor, versionKey, minorMessage});
    }

    public final String getName(Object[] args) {
        return this.name;
    }

    public final int getMajor(Object[] args) {
        return this.major;
    }

    public final int getMinor(Object[] args) {
        return this.minor;
    }

    /**
     * args must hold a Long serial, an Integer major and an Integer minor in that order; any other
     * type fails with ClassCastException. The method returns this when the version already
     * matches, otherwise a new instance with the same name.
     */
    public Response2 withVersion(Object[] args) {
        long serial = (Long) args[0];
        int major = (Integer) args[1];
        int minor = (Integer) args[2];
        long copySerial = serial ^ 0x63f755f4571eL;
        String[] flow = FlowGuard.current();
        if (flow == null) {
            // without the flow guard only the major version is compared
            if (major == this.major) {
                return this;
            }
        } else if (major == this.major && minor == this.minor) {
            return this;
        }
        return new Response2(copySerial, this.name, major, minor);
    }

    @Override
    public final int hashCode() {
        // The fields are the ones compared in equals. Example: a name whose hashCode is 97, with
        // major 1 and minor 2, gives 97 ^ 100000 ^ 2 = 100035.
        return this.name.hashCode() ^ this.major * 100000 ^ this.minor;
    }

    @Override
    public final boolean equals(final Object other) {
        long mixed = Response2.xorKey ^ 0x49475af73d24L;
        String[] flow = FlowGuard.current();
        if (flow == null) {
            // without the flow guard the comparison runs against this instance
            return (this.name.equals(this.name) ? 1 : 0) == this.major;
        }
        // With the flow guard present, two instances are equal when they have the same name, major
        // and minor.
        return this == other || other instanceof Response2 && this.name.equals(((Response2)other).name) && this.major == ((Response2)other).major && this.minor == ((Response2)other).minor;
    }

    /**
     * args[0] is the other Response2 and args[1] is a Long key. Under the flow guard, a null other
     * yields false instead of throwing.
     */
    public boolean hasSameName(Object[] args) {
        Response2 other = (Response2) args[0];
        long key = (Long) args[1];
        long mixed = Response2.xorKey ^ key;
        String[] flow = FlowGuard.current();
        if (flow == null) {
            return other.name.equals(other.name);
        }
        return other != null && this.name.equals(other.name);
    }

    /**
     * The argument order is the reverse of isAtMost: the Long key comes first, then the other
     * Response2. The names must match for the checkTrueFormatted call.
     */
    public int compareTo(Object[] args) {
        long key = (Long) args[0];
        Response2 other = (Response2) args[1];
        long serial = Response2.xorKey ^ key;
        long nullCheckKey = serial ^ 0x291ef573a907L;
        long checkKey = serial ^ 0x230706923ae6L;
        String[] flow = FlowGuard.current();
        String nullMessage = Response2.decryptString(31414, 0x5fb8746a985b2081L ^ serial);
        Logger.requireNonNull(new Object[]{nullCheckKey, other, nullMessage});
        boolean sameName = this.name.equals(other.name);
        String checkMessage = Response2.decryptString(5923, 0x3f3f0e184354d17L ^ serial);
        Logger.checkTrueFormatted(new Object[]{sameName, checkMessage, checkKey, new Object[]{this, other}});
        int difference = this.getMajor(new Object[0]) - other.getMajor(new Object[0]);
        // Majors decide first; minors break ties only under the flow guard. Example: 3.0 against
        // 2.9 gives 1; 2.5 against 2.3 gives 0 for majors, then 5 - 3 = 2.
        if (flow == null || difference != 0) {
            return difference;
        }
        return this.getMinor(new Object[0]) - other.getMinor(new Object[0]);
    }

    /**
     * args holds a Long key followed by the other Response2. Under the flow guard, a differing
     * name returns false before any ordering is done.
     */
    public final boolean isAtLeast(Object[] args) {
        long key = (Long) args[0];
        Response2 other = (Response2) args[1];
        long mixed = Response2.xorKey ^ key;
        long nameKey = mixed ^ 0x2f478ec4265bL;
        long compareKey = mixed ^ 0x7d53813a4b0dL;
        String[] flow = FlowGuard.current();
        boolean sameName = this.hasSameName(new Object[]{other, nameKey});
        if (flow == null) {
            return sameName;
        }
        if (!sameName) {
            return false;
        }
        return this.compareTo(new Object[]{compareKey, other}) >= 0;
    }

    /**
     * args holds the other Response2 first, then the Long key, unlike isAtLeast.
     */
    public final boolean isAtMost(Object[] args) {
        Response2 other = (Response2) args[0];
        long key = (Long) args[1];
        long mixed = Response2.xorKey ^ key;
        long nameKey = mixed ^ 0x1fb38a5c9a35L;
        long compareKey = mixed ^ 0x4da785a2f763L;
        String[] flow = FlowGuard.current();
        boolean sameName = this.hasSameName(new Object[]{other, nameKey});
        if (flow == null) {
            return sameName;
        }
        if (!sameName) {
            return false;
        }
        return this.compareTo(new Object[]{compareKey, other}) <= 0;
    }

    @Override
    public String toString() {
        // Builds the text name/major.minor; for example, a name "x" with major 1 and minor 1 gives
        // "x/1.1".
        long mixed = Response2.xorKey ^ 0x5794e78e48e3L;
        StringBuilder msb = new StringBuilder();
        msb.append(this.name);
        msb.append('/');
        msb.append(Integer.toString(this.major));
        msb.append('.');
        String[] flow = FlowGuard.current();
        msb.append(Integer.toString(this.minor));
        String result = msb.toString();
        if (flow != null) {
            return result;
        }
        FlowFlag.set(FlowFlag.get());
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Decodes one-, two- and three-byte sequences of modified UTF-8. dest can be sized by the byte
     * count because each char uses at least one byte. Example: bytes 0xC3 0xA9 give (3 << 6) | 41
     * = 233, which is 'é'. A three-byte lead with fewer than two bytes after it is skipped.
     */
    private static final String decodeModifiedUtf8(final byte[] encodedBytes) {
        int en = encodedBytes.length;
        char[] dest = new char[en];
        int di = 0;
        int si = 0;
        while (si < en) {
            int magic = encodedBytes[si] & 255;
            if (magic < 192) {
                dest[di++] = (char)magic;
            } else if (magic < 224) {
                dest[di++] = (char)((magic & 31) << 6 | encodedBytes[++si] & 63);
            } else if (si < en - 2) {
                dest[di++] = (char)((magic & 15) << 12 | (encodedBytes[++si] & 63) << 6 | encodedBytes[++si] & 63);
            }
            ++si;
        }
        return new String(dest, 0, di);
    }

    // Decrypts the string at the slot encoded by the given index and key, caching the result.
    private static String decryptString(final int i, final long serial) {
        try {
            // Mixes the index with the low 15 bits of serial, so only the intended index and key
            // pair land inside the table.
            int slot = i ^ (int)(serial & 32767L) ^ 6512;
            if (Response2.decryptedStrings[slot] == null) {
                Object[] parameters;
                try {
                    Long threadId = Thread.currentThread().getId();
                    parameters = threadCache.get(threadId);
                    if (parameters == null) {
                        parameters = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        threadCache.put(threadId, parameters);
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException("Brinotia/jn", e);
                }
                byte[] keybytes = new byte[8];
                // Splits serial into its eight bytes, most significant first; serial
                // 0x0102030405060708 gives key bytes 01 through 08.
                keybytes[0] = (byte)(serial >>> 56);
                int j = 1;
                while (j < 8) {
                    keybytes[j] = (byte)(serial << j * 8 >>> 56);
                    ++j;
                }
                DESKeySpec desKeySpec = new DESKeySpec(keybytes);
                SecretKey desKey = ((SecretKeyFactory)parameters[1]).generateSecret(desKeySpec);
                ((Cipher)parameters[0]).init(Cipher.DECRYPT_MODE, desKey, (IvParameterSpec)parameters[2]);
                byte[] encrypted = encryptedStrings[slot].getBytes("ISO-8859-1");
                String decrypted = Response2.decodeModifiedUtf8(((Cipher)parameters[0]).doFinal(encrypted));
                Response2.decryptedStrings[slot] = decrypted;
            }
            return Response2.decryptedStrings[slot];
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable leave a method that does not declare it. The
     * RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler sees
     * the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decrypts the two packed string tables; each chunk is prefixed by its length.
    static {
        try {
            long serial = Response2.xorKey ^ 0x183bbdd89728L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keybytes = new byte[8];
            keybytes[0] = (byte)(serial >>> 56);
            int i = 1;
            while (i < 8) {
                keybytes[i] = (byte)(serial << i * 8 >>> 56);
                ++i;
            }
            DESKeySpec desKeySpec = new DESKeySpec(keybytes);
            SecretKey desKey = factory.generateSecret(desKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
            String[] strings = new String[5];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = 'X';
            int position = -1;
            boolean secondTable = false;
            while (true) {
                position++;
                // Each chunk starts after the character that gave its length. position is advanced
                // past that length character before slicing the chunk.
                String chunk = packed.substring(position, position + chunkLength);
                byte[] encrypted = chunk.getBytes("ISO-8859-1");
                strings[count++] = Response2.decodeModifiedUtf8(cipher.doFinal(encrypted)).intern();
                if ((position += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(position);
                    continue;
                }
                // After the first table ends, the loop resets its state and reads the second
                // table. It stops once the second table is exhausted.
                if (secondTable) {
                    break;
                }
                packed = "";
                packedLength = "".length();
                chunkLength = '(';
                position = -1;
                secondTable = true;
            }
            // The decoded, interned strings become encryptedStrings, which decryptString decrypts
            // again with its own per-call key.
            encryptedStrings = strings;
            decryptedStrings = new String[5];
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
}
