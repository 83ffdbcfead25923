/*
 * A resource whose bytes come from a Sink: writeTo passes its output stream to the sink after a
 * non-null check, and openStream runs writeTo into a ByteArrayOutputStream and returns a
 * ByteArrayInputStream over the result. Each openStream call therefore runs the sink again and
 * holds the whole content in memory, and the length is reported as unknown. The constructor and
 * writeTo take their check messages from decode. decode decrypts entries of a two-slot static
 * string table on first use, caching cipher objects by thread id.
 */
package Brinotia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Resource whose content is written by a {@link Sink}.
 * <p>
 * Reading from the SinkResource buffers everything the sink writes.
 * </p>
 */
public class SinkResource extends DensityGradientBase
{
    /**
     * Set once by the constructor after the check; writeTo delegates every write to it.
     */
    private final Sink sink;

    /**
     * XORed with per-site constants to form the DES key seeds used in this class.
     */
    private static final long key = BitShuffleKey.combine(8203573008896128667L, -6096360796363165306L, null).step(195223878843609L);
    private static final String strings[];
    private static final String decodedStrings[];
    /**
     * Maps a thread id to a Cipher, SecretKeyFactory and zero IV, so each thread builds them once.
     */
    private static final Map cipherCache = new HashMap(13);

    // Decrypts the encrypted string table.
    static {
        try {
            long seed = key ^ 0x4f8dcd9d3567L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            // Key bytes are the seed in big-endian order, most significant byte first.
            byte[] xs = new byte[8];
            xs[0] = (byte)(seed >>> 56);
            for (int i = 1; i < 8; ++i)
                xs[i] = (byte)(seed << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(xs)), new IvParameterSpec(new byte[8]));
            String decoded[] = new String[2];
            int j = 0;
            String encoded = "";
            int length = encoded.length();
            // The first record has no length char and uses ' ', which is 32 chars; later records
            // start with their length char, which the i++ at the loop top skips.
            char size = ' ';
            int i = -1;
            while (true) {
                i++;
                // ISO-8859-1 maps each char to one byte, so the ciphertext round-trips exactly.
                decoded[j++] = decodeUtf8(cipher.doFinal(encoded.substring(i, i + size).getBytes("ISO-8859-1"))).intern();
                if ((i += size) >= length)
                    break;
                size = encoded.charAt(i);
            }
            strings = decoded;
            // Parallel to strings; decode fills each slot on first request.
            decodedStrings = new String[2];
        } catch (Throwable a) {
            throw sneakyThrow(a);
        }
    }

    public SinkResource(long seedPart, final Sink sink) {
        super();
        // The caller's seed part is XORed with key, and the check key is derived from the result.
        long seed = key ^ seedPart;
        long checkKey = seed ^ 0x208dbb2f3a45L;
        this.sink = (Sink) EncryptedStrings.requireNonNull(new Object[] { checkKey, sink, decode(22159, 0x26a4480ea06712f2L ^ seed) });
    }

    @Override
    public long getLength(Object[] args) {
        ((Long) args[0]).longValue();
        // -1 marks the length as unknown, since content exists only once the sink has written it.
        return -1L;
    }

    @Override
    public InputStream openStream(Object[] args) throws IOException {
        // The argument is XORed with a constant before the call, so writeTo derives its check key
        // from this transformed value rather than from the caller's.
        long writeKey = (Long) args[0] ^ 0x152963486276L;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Everything the sink writes is buffered in memory before any of it can be read.
        writeTo(new Object[] { buffer, writeKey });
        
        return new ByteArrayInputStream(buffer.toByteArray());
    }

    @Override
    public boolean isRepeatable(Object[] args) {
        // Each openStream runs the sink afresh into a new buffer, so repeated reads share no
        // buffer.
        return true;
    }

    @Override
    public void writeTo(Object[] args) throws IOException {
        OutputStream out = (OutputStream)args[0];
        long writeKey = (Long) args[1];
        // Derived from the write key, then passed with the stream and a decoded message to the
        // non-null check before the sink runs.
        long checkKey = writeKey ^ 0x39633d59d1e1L;
        EncryptedStrings.requireNonNull(new Object[] { checkKey, out, decode(3931, 0x40770f2ca9c62083L ^ writeKey) });
        this.sink.writeTo(new Object[] { out });
    }

    @Override
    public boolean isSeekable(Object[] args) {
        ((Long) args[0]).longValue();
        // Not seekable; the Long argument is only unboxed.
        return false;
    }
    
    /**
     * Same decoding as in FileResource: one char per byte below 0xC0, two- and three-byte forms
     * combined, and a three-byte lead without two following bytes dropped.
     */
    private static String decodeUtf8(byte[] s) {
        int len = 0;
        char[] string = new char[s.length];
        for (int i = 0, l = s.length; i < l; ++i) {
            int  c = 0x000000FF & s[i];
            if (c < 0xC0)
                string[len++] = (char)c;
            else if (c < 0xE0)
                string[len++] = (char)((c & 0x1F) << 6 | s[++i] & 0x3F);
            else if (i < l - 2)
                string[len++] = (char)((c & 0x0F) << 12 | (s[++i] & 0x3F) << 6 | s[++i] & 0x3F);
        }
        return new String(string, 0, len);
    }
    
    /**
     * The erased generic cast lets any throwable escape unchecked; it never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
    
    // Decrypts the string at the derived index once and caches it.
    private static String decode(int idx, long seed) {
        try {
            // Mixes idx, the low 15 bits of seed and 0x147A, and the result must land in 0..1: idx
            // 0x147B with seed low bits 0 gives slot 1.
            int index = idx ^ (int)(seed & 0x7FFF) ^ 0x147A;
            String str = null;
            // Decryption runs once per slot; later calls hit the cache.
            if (null == decodedStrings[index]) {
                Object[] cipherParts = (Object[])cipherCache.get(Thread.currentThread().getId());
                if (null == cipherParts) {
                    try {
                        // Created once per thread id and reused, with the Cipher reinitialized
                        // under each call's key.
                        cipherParts = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        cipherCache.put(Thread.currentThread().getId(), cipherParts);
                    }
                    catch (Exception e) {
                        // Provider lookup failures are wrapped with a fixed message.
                        throw new RuntimeException("Brinotia/jP", e);
                    }
                }
                byte[] xs = new byte[8];
                xs[0] = (byte)(seed >>> 56);
                for (int i = 1; i < 8; ++i)
                    xs[i] = (byte)(seed << i * 8 >>> 56);
                DESKeySpec desKeySpec = new DESKeySpec(xs);
                SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(desKeySpec);
                ((Cipher)cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherParts[2]);
                // ISO-8859-1 recovers the stored ciphertext bytes one per char.
                byte[] encryptedBytes = strings[index].getBytes("ISO-8859-1");
                str = decodeUtf8(((Cipher)cipherParts[0]).doFinal(encryptedBytes));
                decodedStrings[index] = str;
            }
            return decodedStrings[index];
        } catch (Throwable a) {
            throw sneakyThrow(a);
        }
    }
}
