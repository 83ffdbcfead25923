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

    private static final long seed = KeyDerivation.combine(
        -4385740513590697961L, -981692769592675030L, null).step(256504440516622L);
    private static final String[] strings;
    private static final String[] stringCache;
    private static final Map cipherStates = new HashMap(13);
    static {
        try {
            final long dseed = (seed ^ 0x7b53def246ecL);
            final Cipher dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            final byte[] bytes = new byte[8];
            bytes[0] = (byte)(dseed >>> 56);
            for (int i=1; i < 8; i++)
                bytes[i] = (byte)(dseed << (i*8) >>> 56);
            final SecretKey dkey = skf.generateSecret(new DESKeySpec(bytes));
            dcipher.init(Cipher.DECRYPT_MODE, dkey, new IvParameterSpec(new byte[8]));
            String[] temp0 = new String[4];
            int temp1 = 0;
            String temp2 = "";
            int temp3 = ""
                    .length();
            char temp4 = ' ';
            int pos = -1;
            // Two blocks of length-prefixed encrypted entries; the second block ends the loop
            chunks:
            while (true) {
                pos++;
                String temp5 = temp2.substring(pos, pos + temp4);
                int pass = -1;
                while (true) {
                    final String entry = decodeString(dcipher.doFinal(temp5.getBytes("ISO-8859-1"))).intern();
                    temp0[temp1++] = entry;
                    if ((pos += temp4) < temp3) {
                        temp4 = temp2.charAt(pos);
                        if (pass != 0)
                            continue chunks;
                    } else {
                        if (pass == 0)
                            break chunks;
                        temp2 = "";
                        temp3 = ""
                                .length();
                        temp4 = ' ';
                        pos = -1;
                    }
                    pos++;
                    temp5 = temp2.substring(pos, pos + temp4);
                    pass = 0;
                }
            }
            strings = temp0;
            stringCache = new String[ 4 ];
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Constructs a ConnectFailure without any addresses.
     */
    @Deprecated
    public ConnectFailure(final byte b, final long l, final Config2 context, final ConnectException e) {
        this(e, context, (((long)b << 56) | (l << 8 >>> 8)) ^
            seed ^ 0x23efc8cd0270L, (InetAddress[]) null);
    }

    public ConnectFailure(
            final IOException cause,
            final Config2 context, final long type, final InetAddress... as) {
        super(decryptString(3863, 0x7768bd07787df7f4L ^ seed ^ type)
            + ((context != null) ? context.describe(new Object[] { Long.valueOf(seed ^ type ^ 0x7e8e96d8cf8cL) }) : decryptString(5684, 0x397ac4226e25eed6L ^ seed ^ type))
            + (((as != null) && (as.length > 0)) ?
                " " + Arrays.asList(as) :
                "")
            + (((cause != null) && (cause.getMessage() != null)) ?
                (decryptString(11815, 0x2b385e7373ffd6c6L ^ seed ^ type) + cause.getMessage()) :
                decryptString(4638, 0x59504cfae5e96afeL ^ seed ^ type)));
        this.context = context;
        initCause(cause);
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

    private static String decryptString(final int n, final long key_) {
        try {
            final int key = (int)(key_ & 0x7fffL);
            final int k = (n ^ key ^ 1199);
            if (stringCache[ k ] == null) {
                Object[] state;
                try {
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
                final javax.crypto.spec.DESKeySpec spec_ = new javax.crypto.spec.DESKeySpec(
                    new byte[]{(byte) (key_ >>> 56), (byte) (key_ << (1 * 8) >>> 56),
                               (byte) (key_ << (2 * 8) >>> 56), (byte) (key_ << (3 * 8) >>> 56),
                               (byte) (key_ << (4 * 8) >>> 56), (byte) (key_ << (5 * 8) >>> 56),
                               (byte) (key_ << (6 * 8) >>> 56), (byte) (key_ << (7 * 8) >>> 56)
                    });
                final javax.crypto.SecretKey key__ =
                    ((javax.crypto.SecretKeyFactory)state[ 1 ]).generateSecret(spec_);
                ((Cipher)state[ 0 ]).init(Cipher.DECRYPT_MODE, key__, (IvParameterSpec)state[ 2 ]);
                stringCache[ k ] = decodeString(((Cipher)state[ 0 ]).
                        doFinal(strings[ k ].getBytes("ISO-8859-1")));
            }
            return stringCache[ k ];
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
