package Brinotia;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Provides the ability to keep alive reference wrappers according to an expiry mechanism
 * based on a time to live algorithm.
 */
@Deprecated
public class ExpiringWeakReference extends Environment {
    /** The time of creation. */
    private final long creationTime;

    /** The time of last access. */
    private long lastAccessTime;

    /** The maximum time at which the reference may expire. */
    private final long maxExpiryTime;

    /** The expiry time. */
    private long expiryTime;

    private static int[] stateArray;

    private static final long secretSeed = EncryptedStrings.decryptString(-8918527804167149482L, -4277884577568427218L, null)
                                                                      .step(119846504695952L);

    private static final String[] encryptedStrings;

    private static final String[] decryptedStrings;

    private static final Map threadCipherCache = new HashMap(13);

    static {
        try {
            setState(null);
            final long key = secretSeed ^ 0x40B1AD988DBDL;

            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] bsk = new byte[8];
            bsk[0] = (byte) (key >>> 8 * 7);

            for (int j = 1; j < 8; ++j) {
                bsk[j] = (byte) (key << j * 8 >>> 8 * 7);
            }

            cipher.init(Cipher.DECRYPT_MODE,
                        keyFactory.generateSecret(new DESKeySpec(bsk)),
                        new IvParameterSpec(new byte[8]));

            final String[] se = new String[2];
            int count = 0;
            final String s = "";
            final int len = "".length();
            char c = ' ';
            int sIdx = -1;

            // each encrypted chunk is preceded by its length
            while (true) {
                sIdx++;
                final String sf = decodeUtf8(cipher.doFinal(s.substring(sIdx, sIdx + c).getBytes("ISO-8859-1")))
                                                    .intern();

                se[count++] = sf;

                if ((sIdx += c) >= len) {
                    break;
                }

                c = s.charAt(sIdx);
            }

            encryptedStrings = se;
            decryptedStrings = new String[2];
        } catch (final Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public ExpiringWeakReference(final FrameFactory fact, final long seed, final Referent pf, final ReferenceQueue q) {
        super(secretSeed ^ seed ^ 0x6DF51F55BBD1L, fact, pf);
        ArgumentChecks.check(new Object[] {secretSeed ^ seed ^ 0x73AD49A0529FL,
                               pf,
                               decrypt(7610, secretSeed ^ seed ^ 0x2C1ECE0FB45C96B4L)});
        this.creationTime = System.currentTimeMillis();
        this.maxExpiryTime = Long.MAX_VALUE;
        this.expiryTime = maxExpiryTime;
    }

    /**
     * Instantiates a new expiring weak reference without a maximum expiry time.
     *
     * @param pReferent the referent
     * @param seed the encoded key
     */
    public ExpiringWeakReference(final FrameFactory fact, final Referent pReferent, final long seed) {
        this(fact, pReferent, -1L, secretSeed ^ seed ^ 0x0E37AFB44EF1L, TimeUnit.MILLISECONDS);
    }

    /**
     * Instantiates a new expiring weak reference.
     *
     * @param pReferent the referent
     * @param pRelativeMaxExpiryTime the maximum expiry time measured as a delta from the creation time.
     * @param seed the encoded key
     * @param unit the unit used to express the relative maximum expiry time.
     */
    public ExpiringWeakReference(final FrameFactory fact, final Referent pReferent,
                                 final long pRelativeMaxExpiryTime,
                                 final long seed,
                                 final TimeUnit unit) {
        super(secretSeed ^ seed ^ 0x4BC584AF120DL, fact, pReferent);
        ArgumentChecks.check(new Object[] {secretSeed ^ seed ^ 0x559DD25AFB43L,
                               pReferent,
                               decrypt(13999, secretSeed ^ seed ^ 0x573546CE1D49947CL)});
        final long key = secretSeed ^ seed;
        this.creationTime = System.currentTimeMillis();

        if (pRelativeMaxExpiryTime > 0) {
            this.maxExpiryTime = this.creationTime + unit.toMillis(pRelativeMaxExpiryTime);

            // an invalid key leaves the expiry time unset
            if (key <= 0) {
                return;
            }
        } else {
            this.maxExpiryTime = Long.MAX_VALUE;
        }

        this.expiryTime = this.maxExpiryTime;
    }

    protected final Frame getReference(final Object[] args) {
        return frame;
    }

    /**
     * Gets the referent.
     *
     * @return referent
     */
    protected final Referent getOwner(final Object[] args) {
        return referent;
    }

    protected final WeakCipherRef getFallback(final Object[] args) {
        return null;
    }

    /**
     * Resets the reference.
     */
    @Override
    protected void reset(final Object[] args) {
        super.reset(new Object[0]);
    }

    /**
     * Gets the time instance <code>this</code> reference was created.
     *
     * Time is measured in milliseconds since the epoch.
     *
     * @return the creation time.
     */
    public long getCreationTime(final Object[] args) {
        return this.creationTime;
    }

    /**
     * Answers the time instance that <code>this</code> instance was last accessed.
     *
     * Time is measured in milliseconds since the epoch.
     *
     * @return the last access time.
     */
    public long getLastAccessTime(final Object[] args) {
        return this.lastAccessTime;
    }

    /**
     * Answers the expiry time.
     *
     * @return the expiry time measured in milliseconds since the epoch.
     */
    public long getExpiryTime(final Object[] args) {
        return this.expiryTime;
    }

    /**
     * Answers the maximum expiry time that the reference may have.
     *
     * @return the maximum expiry time in milliseconds since the epoch.
     */
    public long getMaxExpiryTime(final Object[] args) {
        return this.maxExpiryTime;
    }

    /**
     * Refreshes the reference.
     *
     * @param args the timeout, the encoded key and the unit used to impose the timeout.
     */
    public void refresh(final Object[] args) {
        final long timeout = (Long) args[0];
        final long seed = (Long) args[1];
        final TimeUnit pUnit = (TimeUnit) args[2];
        final long key = secretSeed ^ seed;

        this.lastAccessTime = System.currentTimeMillis();

        final long expiry;

        if (timeout > 0) {
            expiry = this.lastAccessTime + pUnit.toMillis(timeout);

            // an invalid key leaves the expiry time unchanged
            if (key <= 0) {
                return;
            }
        } else {
            expiry = Long.MAX_VALUE;
        }

        this.expiryTime = Math.min(this.maxExpiryTime, expiry);
    }

    /**
     * Answers whether the reference has expired at the given time.
     *
     * @param args the time stamp and the encoded key.
     * @return <code>true</code> if the reference has expired.
     */
    public boolean isExpiredAt(final Object[] args) {
        final long timeStamp = (Long) args[0];
        final long seed = (Long) args[1];

        return timeStamp >= this.expiryTime;
    }

    public static void setState(final int[] pstate) {
        stateArray = pstate;
    }

    public static int[] getState() {
        return stateArray;
    }

    private static String decodeUtf8(final byte[] in) {
        final char[] out = new char[in.length];
        int outlen = 0;
        int ptr = 0;

        while (ptr < in.length) {
            final int ch = (in[ptr] & 0xFF);

            if (ch < 0xC0) {
                // 01111111
                out[outlen++] = (char) ch;
            } else if (ch < 0xE0) {
                // 11011111, 10111111 => 00000111, 11111111
                out[outlen++] = (char) (((char) (ch & 0x1F) << 6) |
                                        (char) (in[++ptr] & 0x3F));
            } else if (ptr < in.length - 2) {
                out[outlen++] = (char) (((char) (ch & 0xF) << 12) |
                                        ((char) (in[++ptr] & 0x3F) << 6) |
                                        (char) (in[++ptr] & 0x3F));
            }

            ++ptr;
        }

        return new String(out, 0, outlen);
    }

    private static String decrypt(final int bits, final long mask) {
        if (decryptedStrings[0x33D3 ^ (int) (mask & 0x7FFF) ^ bits] == null) {
            Object[] objs;

            try {
                final Long tid = Thread.currentThread().getId();
                objs = (Object[]) threadCipherCache.get(tid);

                if (objs == null) {
                    threadCipherCache.put(tid, objs = new Object[] {
                                                      Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                                      SecretKeyFactory.getInstance("DES"),
                                                      new IvParameterSpec(new byte[8]) });
                }
            } catch (final Exception ex) {
                throw new RuntimeException("Brinotia/dc", ex);
            }

            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mask >>> 8 * 7);

            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) (mask << j * 8 >>> 8 * 7);
            }

            try {
                final DESKeySpec keySpec = new DESKeySpec(keyBytes);
                final SecretKey key = ((SecretKeyFactory) objs[1]).generateSecret(keySpec);
                ((Cipher) objs[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) objs[2]);
                final byte[] bytes = encryptedStrings[0x33D3 ^ (int) (mask & 0x7FFF) ^ bits].getBytes("ISO-8859-1");

                decryptedStrings[0x33D3 ^ (int) (mask & 0x7FFF) ^ bits] = decodeUtf8(((Cipher) objs[0]).doFinal(bytes));
            } catch (final Exception ex) {
                throw sneakyThrow(ex);
            }
        }

        return decryptedStrings[0x33D3 ^ (int) (mask & 0x7FFF) ^ bits];
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
