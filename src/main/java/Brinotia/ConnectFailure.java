/*
 * Builds a ConnectException message from a decrypted prefix, a description of the Config2 context
 * or a decrypted fallback, the tried addresses, and the cause's message behind a decrypted
 * separator or a decrypted ending. Every fragment comes from decryptString, which relies on the
 * static block having first decrypted the four-entry table; each fragment key is seed XOR a
 * constant XOR the caller's key. The deprecated constructor packs a byte and a long into that key
 * and delegates with no addresses. The context is kept for getContext, and the cause is attached
 * with initCause.
 */
package Brinotia;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A {@link ConnectException} whose message names the connection context and
 * the addresses that were tried.
 */
public class ConnectFailure extends ConnectException {
    private final Config2 context;

    /** Required for serialization support. */
    private static final long serialVersionUID = -3194482710275220224L;

    /**
     * Every fragment key is XORed with this value, so it must match the values used to encrypt the
     * table.
     */
    private static final long seed = KeyDerivation.combine(
        -4385740513590697961L, -981692769592675030L, null).step(256504440516622L);
    private static final String[] strings;
    private static final String[] stringCache;
    private static final Map cipherStates = new HashMap(13);
    static {
        try {
            // dseed only drives the table decryption in this initializer; message keys use seed.
            final long dseed = (seed ^ 0x7b53def246ecL);
            final Cipher dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            final byte[] bytes = new byte[8];
            // Splits dseed into eight bytes, most significant first, as the DESKeySpec key
            // material.
            bytes[0] = (byte)(dseed >>> 56);
            for (int i=1; i < 8; i++)
                bytes[i] = (byte)(dseed << (i*8) >>> 56);
            final SecretKey dkey = skf.generateSecret(new DESKeySpec(bytes));
            dcipher.init(Cipher.DECRYPT_MODE, dkey, new IvParameterSpec(new byte[8]));
            // Four slots hold the entries of both blocks together; the indices computed in
            // decryptString must fall within 0 to 3.
            String[] table = new String[4];
            int count = 0;
            String data = "";
            int dataLength = ""
                    .length();
            char chunkLength = ' ';
            int pos = -1;
            // Two blocks of length-prefixed encrypted entries; the second block ends the loop
            chunks:
            while (true) {
                // In the first block, each outer pass decrypts one entry and continues the outer
                // loop while length chars remain (pass stays -1).
                pos++;
                String encrypted = data.substring(pos, pos + chunkLength);
                int pass = -1;
                while (true) {
                    final String entry = decodeString(dcipher.doFinal(encrypted.getBytes("ISO-8859-1"))).intern();
                    table[count++] = entry;
                    // After an entry, pos points at the next length char if any remains; within
                    // the second block (pass 0) this falls through to read the next entry in the
                    // inner loop.
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                        if (pass != 0)
                            continue chunks;
                    } else {
                        // Running out of data while pass is 0 means the second block is also
                        // finished, which ends loading.
                        if (pass == 0)
                            break chunks;
                        // The first block is exhausted, so the loop switches to the second block
                        // and restarts pos at -1, as for the first block.
                        data = "";
                        dataLength = ""
                                .length();
                        chunkLength = ' ';
                        pos = -1;
                    }
                    pos++;
                    encrypted = data.substring(pos, pos + chunkLength);
                    pass = 0;
                }
            }
            strings = table;
            // The cache mirrors the table index for index; decryptString fills it lazily.
            stringCache = new String[ 4 ];
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Constructs a ConnectFailure without any addresses.
     */
    @Deprecated
    public ConnectFailure(final byte keyHigh, final long keyLow, final Config2 context, final ConnectException e) {
        // The top byte comes from keyHigh and the low 56 bits from keyLow (shift left then
        // unsigned right by 8 clears keyLow's top byte). Example: keyHigh 0x12 with keyLow
        // 0xFF00000000000001 gives 0x1200000000000001. The seed XORed here cancels the seed XORed
        // in by the other constructor.
        this(e, context, (((long)keyHigh << 56) | (keyLow << 8 >>> 8)) ^
            seed ^ 0x23efc8cd0270L, (InetAddress[]) null);
    }

    public ConnectFailure(
            final IOException cause,
            final Config2 context, final long key, final InetAddress... as) {
        // The message reads prefix, context description or fallback, a space and the addresses as
        // a bracketed list if any were given, then the separator plus the cause's message, or the
        // ending when the cause or its message is null.
        super(decryptString(3863, 0x7768bd07787df7f4L ^ seed ^ key)
            + ((context != null) ? context.describe(new Object[] { Long.valueOf(seed ^ key ^ 0x7e8e96d8cf8cL) }) : decryptString(5684, 0x397ac4226e25eed6L ^ seed ^ key))
            + (((as != null) && (as.length > 0)) ?
                " " + Arrays.asList(as) :
                "")
            + (((cause != null) && (cause.getMessage() != null)) ?
                (decryptString(11815, 0x2b385e7373ffd6c6L ^ seed ^ key) + cause.getMessage()) :
                decryptString(4638, 0x59504cfae5e96afeL ^ seed ^ key)));
        this.context = context;
        // super(String) leaves the cause unset, so this single initCause call is allowed,
        // including with a null cause.
        initCause(cause);
        // When no ControlMarker is current, the DecodeException flag is read and written back with
        // the same value.
        final String marker = ControlMarker.current();
        if (marker == null) {
            final boolean flag = DecodeException.getFlag();
            DecodeException.setFlag(flag);
        }
    }

    /**
     * Returns the context given at construction.
     */
    public Config2 getContext(final Object[] args) {
        // args is ignored; the result is null if the exception was built without a context.
        return context;
    }

    /*
     * Returns the given exception unchanged.
     */
    private static RuntimeException unwrap(RuntimeException re) {
        return re;
    }

    /**
     * Decodes UTF-8 style encoded bytes into a string.
     */
    private static String decodeString(final byte[] b_) {
        // Applies the same one-, two- and three-byte decoding as in CachedTimestamp, trimming the
        // output to the chars written.
        final char[] value = new char[ b_.length ];
        int t = 0;
        for (int i=0, l=value.length; i < l; i++) {
            final int b = (int)(b_[i] & 0xff);
            if (b < 0xc0)
                value[t++] = (char)b;
            else if (b < 0xe0)
                value[t++] = (char)((((char)(b & 0x1f) << 6) |
                                      (char)(b_[++i] & 0x3f)));
            else
                if (i < l - 2) {
                    value[t++] = (char)(((char)(b & 0x0f) << 12) |
                        ((char)(b_[++i] & 0x3f) << 6) |
                        (char)(b_[++i] & 0x3f));
                }
        }
        return new String(value, 0, t);
    }

    /**
     * Slot k is id XOR the key's low 15 bits XOR 1199 and must land in 0 to 3; a filled slot is
     * returned without decrypting again.
     */
    private static String decryptString(final int id, final long key) {
        try {
            final int indexMask = (int)(key & 0x7fffL);
            final int k = (id ^ indexMask ^ 1199);
            if (stringCache[ k ] == null) {
                Object[] state;
                try {
                    // Thread ids key the per-thread Cipher state, since one Cipher must not be
                    // initialised by two threads at once.
                    final Long tid = (Long)Thread.currentThread().getId();
                    if ((state = (Object[])cipherStates.get(tid)) == null) {
                        state = new Object[] { javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                 javax.crypto.SecretKeyFactory.getInstance("DES"),
                                 new IvParameterSpec(new byte[ 8 ])
                        };
                        cipherStates.put(tid, state);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("Brinotia/ie", ex);
                }
                final javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(
                    new byte[]{(byte) (key >>> 56), (byte) (key << (1 * 8) >>> 56),
                               (byte) (key << (2 * 8) >>> 56), (byte) (key << (3 * 8) >>> 56),
                               (byte) (key << (4 * 8) >>> 56), (byte) (key << (5 * 8) >>> 56),
                               (byte) (key << (6 * 8) >>> 56), (byte) (key << (7 * 8) >>> 56)
                    });
                final javax.crypto.SecretKey secretKey =
                    ((javax.crypto.SecretKeyFactory)state[ 1 ]).generateSecret(keySpec);
                ((Cipher)state[ 0 ]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)state[ 2 ]);
                // The decrypted text is cached by slot, so later calls need only a key that maps
                // to the same slot.
                stringCache[ k ] = decodeString(((Cipher)state[ 0 ]).
                        doFinal(strings[ k ].getBytes("ISO-8859-1")));
            }
            return stringCache[ k ];
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Throws the argument unchanged, checked or not; the declared return type exists only so that
     * call sites can use throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
