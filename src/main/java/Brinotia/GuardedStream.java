/*
 * Wraps a ByteSource so that finishing with its data also finishes a ConnectionHandle. open
 * installs the wrapper into a Context2 when the source streams and a handle exists. Once
 * transferTo, check or verify passes its flag test, it does its stream work and then flush
 * releases the handle. An IOException or RuntimeException from that work aborts the handle and is
 * rethrown, and a finally block closes the handle in both cases. Most methods take their arguments
 * in an Object array and XOR a passed mask with fixed constants and the static seed to make
 * per-call values.
 */
package Brinotia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class GuardedStream extends AbstractCodec implements BooleanChecker
{
    private final ConnectionHandle target;

    /**
     * Computed once at class load; open, the constructor, abortTarget and flush XOR it with a
     * caller's mask, and the static block turns it into the DES key.
     */
    private static final long seed = KeyDerivation.combine(-1413739881176157940L, -2195950678881857805L, null).step(160194791166081L);

    /**
     * Set only by the static block; toString starts its output with it.
     */
    private static final String prefix;

    static {
        try {
            long key = seed ^ 0x8bb844a2f76L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // the DES key is the big-endian bytes of the derived key
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then right by 56 isolates byte i, so i=1 takes bits 55
                // to 48.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Decryption uses CBC mode with an IV of eight zero bytes and strips PKCS5 padding.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // ISO-8859-1 maps each char of the literal to one byte of the same value, so the
            // ciphertext bytes come through the String form unchanged.
            prefix = decodeModifiedUtf8(cipher.doFinal(""
                    .getBytes("ISO-8859-1"))).intern();
        } catch (Throwable thrown) {
            // rethrow has a RuntimeException return type so that this can be a throw statement,
            // which lets the compiler accept that prefix is assigned on every normal path.
            throw rethrow(thrown);
        }
    }

    /**
     * Expects args as {Long mask, Context2, ConnectionHandle}; one derived key feeds isStreaming
     * and the other feeds the constructor.
     */
    public static void open(Object[] args) {
        long mask = ((Long) args[0]).longValue();

        Context2 context = (Context2) args[1];

        ConnectionHandle handle = (ConnectionHandle) args[2];
        long key = GuardedStream.seed ^ mask;

        long constructorKey = key ^ 0x34e0628be829L;

        long streamingKey = key ^ 0x502215fd5dcaL;
        int flag = ControlFlags.primary();
        ByteSource source = context.getSource(new Object[0]);
        // Returns early, replacing nothing, when the primary flag is nonzero and the context has
        // no source.
        if (flag != 0 && source == null) {
            return;
        }
        // Only a streaming source with a non-null handle is wrapped; otherwise the context keeps
        // its original source.
        if (source.isStreaming(new Object[]{streamingKey}) && handle != null) {
            context.setSource(new Object[]{new GuardedStream(constructorKey, source, handle)});
        }
    }

    GuardedStream(long mask, ByteSource source, ConnectionHandle target) {
        // With the key from open, the seed cancels out, so AbstractCodec receives mask ^
        // 0x34e0628be829 ^ 0x294e43088548.
        super(GuardedStream.seed ^ mask ^ 0x294e43088548L, source);
        this.target = target;
    }

    /**
     * The Long argument is only cast, and its value is ignored; close is skipped only when the
     * secondary flag is 0 and there is no target.
     */
    private void closeTarget(Object[] args) throws IOException {
        ((Long) args[0]).longValue();
        int flag = ControlFlags.secondary();
        if (flag == 0 && this.target == null) {
            return;
        }
        this.target.close();
    }

    /**
     * Passes abort a key made from the seed, the caller's value and a fixed constant; it is
     * skipped when the primary flag is nonzero and there is no target.
     */
    private void abortTarget(Object[] args) throws IOException {
        long key = GuardedStream.seed ^ ((Long) args[0]).longValue() ^ 0x4692b0b66fcbL;
        int flag = ControlFlags.primary();
        if (flag != 0 && this.target == null) {
            return;
        }
        this.target.abort(new Object[]{key});
    }

    /**
     * Releases the target, deriving the key the same way as abortTarget but with its own constant.
     */
    public void flush(Object[] args) throws IOException {
        long key = GuardedStream.seed ^ ((Long) args[0]).longValue() ^ 0x66915e4dca89L;
        int flag = ControlFlags.primary();
        if (flag != 0 && this.target == null) {
            return;
        }
        this.target.release(new Object[]{key});
    }

    @Override
    public boolean canMark(Object[] args) {
        return false;
    }

    @Override
    public InputStream openStream(Object[] args) throws IOException {
        long mask = ((Long) args[0]).longValue();

        long streamKey = mask ^ 0x4696857cd7c7L;
        return new WatchedInputStream(streamKey, this.source.getStream(new Object[]{mask}), this);
    }

    @Override
    @Deprecated
    public void flushAll(Object[] args) throws IOException {
        // Delegates to flush after XORing the mask with a constant.
        flush(new Object[]{((Long) args[0]).longValue() ^ 0x5b8be11643f2L});
    }

    @Override
    public void transferTo(Object[] args) throws IOException {
        OutputStream destination = (OutputStream) args[0];
        long mask = ((Long) args[1]).longValue();

        long cleanupKey = mask ^ 0x792195edd735L;

        long abortKey = mask ^ 0x6036f3463284L;

        long releaseKey = mask ^ 0x691b71bcd26eL;

        long writeKey = mask;
        // When the primary flag is 0, nothing is written and the target is neither released nor
        // closed.
        if (ControlFlags.primary() == 0) {
            return;
        }
        try {
            try {
                // A null destination skips the write but still releases and closes the target.
                if (destination != null) {
                    this.source.writeTo(new Object[]{destination, Long.valueOf(writeKey)});
                }
                flush(new Object[]{Long.valueOf(releaseKey)});
            } catch (IOException | RuntimeException e) {
                // A failed write or release aborts the target before the exception propagates, and
                // the finally block then closes it as well.
                abortTarget(new Object[]{Long.valueOf(abortKey)});
                throw e;
            }
        } finally {
            closeTarget(new Object[]{Long.valueOf(cleanupKey)});
        }
    }

    @Override
    public boolean check(Object[] args) throws IOException {
        long mask = ((Long) args[0]).longValue();
        InputStream stream = (InputStream) args[1];

        long cleanupKey = mask ^ 0x1de294dbb925L;

        long abortKey = mask ^ 0x4f5f2705c94L;

        long releaseKey = mask ^ 0xdd8708abc7eL;
        if (ControlFlags.secondary() != 0) {
            return false;
        }
        try {
            try {
                // The caller's stream, if any, is closed before the target is released.
                if (stream != null) {
                    stream.close();
                }
                flush(new Object[]{Long.valueOf(releaseKey)});
            } catch (IOException | RuntimeException e) {
                abortTarget(new Object[]{Long.valueOf(abortKey)});
                throw e;
            }
        } finally {
            closeTarget(new Object[]{Long.valueOf(cleanupKey)});
        }
        return false;
    }

    @Override
    public boolean verify(Object[] args) throws IOException {
        long mask = ((Long) args[0]).longValue();

        InputStream stream = (InputStream) args[1];

        long cleanupKey = mask ^ 0x68cd2ac29ce0L;

        long abortKey = mask ^ 0x71da4c697951L;

        long releaseKey = mask ^ 0x78f7ce9399bbL;
        int flag = ControlFlags.primary();
        try {
            try {
                ConnectionHandle handle = this.target;
                boolean open;
                // With the primary flag 0, open takes the isDone result directly and the
                // close-and-release block below is skipped, which leaves only the close in the
                // finally block.
                if (flag == 0) {
                    open = handle.isDone(new Object[0]);
                } else {
                    open = handle != null && !handle.isDone(new Object[0]);
                }
                if (flag != 0) {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                        flush(new Object[]{Long.valueOf(releaseKey)});
                    } catch (SocketException e) {
                        // a socket error is only passed on while the connection is still open
                        boolean rethrowError = flag != 0;
                        // A negative mask rethrows every socket error; a non-negative mask
                        // rethrows it only if the target was open, so an error from a finished
                        // target is dropped and goes straight to the finally close without an
                        // abort.
                        if (mask >= 0L) {
                            if (!rethrowError) {
                                return false;
                            }
                            rethrowError = open;
                        }
                        if (rethrowError) {
                            // A rethrown SocketException is an IOException, so the outer catch
                            // aborts the target first.
                            throw e;
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                abortTarget(new Object[]{Long.valueOf(abortKey)});
                throw e;
            }
        } finally {
            closeTarget(new Object[]{Long.valueOf(cleanupKey)});
        }
        return false;
    }

    @Override
    public boolean validate(Object[] args) throws IOException {
        // Only the target is closed; the stream argument is not closed, and the result is always
        // false.
        InputStream inputStream = (InputStream) args[0];
        closeTarget(new Object[]{Long.valueOf(((Long) args[1]).longValue() ^ 0x771fbdd0b6aaL)});
        return false;
    }

    @Override
    public String toString() {
        // The output is the prefix, then the wrapped source's toString, then a closing brace.
        StringBuilder builder = new StringBuilder(GuardedStream.prefix);
        builder.append(this.source);
        builder.append('}');
        return builder.toString();
    }

    private static Exception checked(Exception exception) {
        return exception;
    }

    /**
     * Decodes one-, two- and three-byte sequences; count never exceeds bytes.length, so chars is
     * always large enough.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int count = 0;
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 255;
            // Bytes below 192, including the continuation range 128 to 191, map straight to chars.
            if (c < 192) {
                chars[count] = (char) c;
                count++;
            } else if (c < 224) {
                // Two-byte form: lead 0xC3 and next byte 0xA9 give (3 << 6) | 41 = 233.
                chars[count] = (char) (((c & 0x1f) << 6) | (bytes[i + 1] & 63));
                i++;
                count++;
            } else if (i < bytes.length - 2) {
                chars[count] = (char) (((c & 0xf) << 12) | ((bytes[i + 1] & 63) << 6) | (bytes[i + 2] & 63));
                i += 2;
                count++;
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * The unchecked cast to T lets a checked Throwable pass without a throws clause; the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
