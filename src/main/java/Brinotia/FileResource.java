/*
 * A file-backed resource: getLength reports the file's size, openStream opens a new
 * FileInputStream on each call, and writeTo copies the file to a caller's stream in 4096-byte
 * chunks. Constructors fold their numeric arguments with the static key into a seed. From that
 * seed they derive a key for the non-null check of the file and, in two of them, a key for
 * setPrimaryLabel. Messages passed to that check come from decode, which decrypts entries of the
 * static string table on first use and caches them. Overridden methods take their inputs as Object
 * arrays whose Long entries are unboxed.
 */
package Brinotia;

import java.io.File;
import java.io.FileInputStream;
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
 * Resource backed by a file on disk.
 */
public class FileResource extends DensityGradientBase implements Cloneable
{
    /**
     * Assigned once per constructor, and read by getLength, openStream and writeTo; the int/char
     * constructor leaves it null when getState returns a non-null array.
     */
    protected final File file;

    /**
     * XORed with per-site constants to form each DES key seed, both in the static block and in the
     * constructors.
     */
    private static final long key = BitShuffleKey.combine(-806818008770862436L, -8377244152874784516L, null).step(197188241295761L);
    private static final String strings[];
    private static final String decodedStrings[];
    /**
     * Maps a thread id to a reused Cipher, SecretKeyFactory and zero IV, so decode builds them
     * once per thread; 10 * 2 - 7 gives an initial capacity of 13.
     */
    private static final Map cipherCache2 = new HashMap(10 * 2 - 7);

    // Decrypts the encrypted string table.
    static {
        try {
            long seed = key ^ 0x48b901c70c6dL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            // The eight key bytes are the seed in big-endian order: seed 0x0102030405060708 gives
            // xs = {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] xs = new byte[8];
            xs[0] = (byte)(seed >>> 56);
            for (int i = 1; i < 8; ++i)
                xs[i] = (byte)(seed << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(xs)), new IvParameterSpec(new byte[8]));
            String decoded[] = new String[3];
            int j = 0;
            String encoded = "";
            int length = encoded.length();
            // The first record has no length char and uses this size of 16 chars; after each
            // record, i lands on the next record's length char, which the i++ at the loop top
            // skips.
            char size = '\u0010';
            int i = -1;
            while (true) {
                i++;
                // ISO-8859-1 turns each char into one byte, so ciphertext stored as chars up to
                // 0xFF round-trips to its exact bytes; intern shares equal results.
                decoded[j++] = decodeUtf8(cipher.doFinal(encoded.substring(i, i + size).getBytes("ISO-8859-1"))).intern();
                if ((i += size) >= length)
                    break;
                size = encoded.charAt(i);
            }
            strings = decoded;
            // Same length as the table; decode fills its slots lazily.
            decodedStrings = new String[3];
        } catch (Throwable a) {
            // Any failure, checked or not, escapes the static initializer, so the class fails to
            // initialize.
            throw sneakyThrow(a);
        }
    }

    /**
     * Deprecated constructor. Don't use.
     *
     * @deprecated Don't use.
     */
    @Deprecated
    public FileResource(short keyHigh, final File file, int keyMid, final String primaryLabel, short keyLow)
    {
        super();
        // keyHigh fills bits 48-63, the low 32 bits of keyMid fill bits 16-47 and the low 16 bits
        // of keyLow fill bits 0-15: keyHigh 1, keyMid 2, keyLow 3 give 0x0001000000020003 before
        // the XOR with key.
        long seed = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ key;
        long checkKey = seed ^ 0x46f41a1f5118L;
        long labelKey = seed ^ 0x6a243049f76dL;
        // The helper receives the check key, the file and a decoded message, and its result, cast
        // to File, becomes the field.
        this.file = (File) EncryptedStrings.requireNonNull(new Object[] { checkKey, file, decode(26830, 0x935b6915b367494L ^ seed) });
        this.setPrimaryLabel(new Object[] { primaryLabel, labelKey });
    }

    /**
     * 
     *
     * @param file The target file.
     * @param labels Labels for the {@link FileResource}.
     */
    public FileResource(int keyHigh, char keyMid, File file, char keyLow, Arguments labels)
    {
        super();
        // An int keyHigh fills bits 32-63, keyMid bits 16-31 and keyLow bits 0-15: keyHigh 1,
        // keyMid 2, keyLow 3 give 0x0000000100020003.
        long seed = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ key;
        long checkKey = seed ^ 0x5d28bbbf22a1L;
        long labelKey = seed ^ 0x71f891e984d4L;
        // Only a null state stores the checked file; a non-null state leaves file null and goes
        // straight to applying the labels.
        int[] state = DensityGradientBase.getState();
        if (state == null) {
            this.file = (File) EncryptedStrings.requireNonNull(new Object[] { checkKey, file, decode(26830, 0x935ad4dfa96072dL ^ seed) });
            // With a null state and no labels, the primary label is left unset.
            if (labels == null) {
                return;
            }
        } else {
            this.file = null;
        }
        this.setPrimaryLabel(new Object[] { labels.toString(), labelKey });
    }

    public FileResource(long seedPart, final File file) {
        super();
        // The caller supplies the whole seed part, XORed straight with key; no label is set by
        // this constructor.
        long seed = key ^ seedPart;
        long checkKey = seed ^ 0x78e797824516L;
        this.file = (File) EncryptedStrings.requireNonNull(new Object[] { checkKey, file, decode(11770, 0x77d9ee97b5eea5afL ^ seed) });
    }

    @Override
    public boolean isRepeatable(Object[] args) {
        // Repeatable because every openStream opens a fresh FileInputStream rather than sharing
        // one.
        return true;
    }

    @Override
    public long getLength(Object[] args) {
        ((Long) args[0]).longValue();
        // File.length returns 0 for a missing file, so callers cannot tell that case from an empty
        // file.
        return this.file.length();
    }

    @Override
    public InputStream openStream(Object[] args) throws IOException {
        ((Long) args[0]).longValue();
        // The caller owns the returned stream and must close it.
        return new FileInputStream(this.file);
    }

    @Override
    public void writeTo(Object[] args) throws IOException {
        OutputStream os = (OutputStream)args[0];
        long mask = (Long) args[1];
        long checkKey = mask ^ 0x39633d59d1e1L;
        // State is read once, before copying, and governs the whole loop.
        int[] state = DensityGradientBase.getState();
        EncryptedStrings.requireNonNull(new Object[] { checkKey, os, decode(9395, 0x4fba80a410663813L ^ mask) });
        final InputStream is = new FileInputStream(this.file);
        try {
            // Each read yields up to 4096 bytes and only the read count is written, so a short
            // final read copies no stale data.
            byte[] buffer = new byte[4096];
            int read = 0;
            while ((read = is.read(buffer)) != -1) {
                try {
                    os.write(buffer, 0, read);
                } catch (IOException write) {
                    throw write;
                }
                // With a non-null state, the copy ends after the first chunk when mask is
                // non-negative.
                if (state != null) {
                    if (mask >= 0L) {
                        return;
                    }
                    while (true) {
                    }
                }
            }
            // Flushed only after a copy that reaches end of file.
            os.flush();
        } catch (Throwable t) {
            // Closes the input on any failure before rethrowing the same throwable; the normal
            // path closes it below.
            is.close();
            throw t;
        }
        is.close();
    }

    @Override
    public boolean isSeekable(Object[] args) {
        ((Long) args[0]).longValue();
        return false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the same File, which is
        // immutable.
        return super.clone();
    }

    /**
     * Type erasure makes the cast to T unchecked, so a checked exception escapes without a throws
     * clause; it never returns, and the RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable a) throws T {
        throw (T)a;
    }

    // Decrypts the string at the derived index once and caches it.
    private static String decode(int index, long seed) {
        try {
            // Mixes the index argument, the low 15 bits of seed and 0x2700, and the result must
            // fall within 0..2: index 0x2701 with seed low bits 0 gives slot 1.
            int idx = index ^ (int)(seed & 0x7FFF) ^ 0x2700;
            // Each slot is decrypted at most once; later calls return the cached string.
            if (null == decodedStrings[idx]) {
                // Cipher objects are looked up by the current thread id and created on first use.
                Object[] cipherState = (Object[])cipherCache2.get(Thread.currentThread().getId());
                if (null == cipherState) {
                    try {
                        cipherState = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        cipherCache2.put(Thread.currentThread().getId(), cipherState);
                    }
                    catch (Exception e) {
                        // Provider lookup failures are wrapped in a RuntimeException with a fixed
                        // message.
                        throw new RuntimeException("Brinotia/jM", e);
                    }
                }
                // Same big-endian key byte layout as the static block, built from this call's
                // seed.
                byte[] xs = new byte[8];
                xs[0] = (byte)(seed >>> 56);
                for (int i = 1; i < 8; ++i)
                    xs[i] = (byte)(seed << i * 8 >>> 56);
                DESKeySpec desKeySpec = new DESKeySpec(xs);
                SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(desKeySpec);
                ((Cipher)cipherState[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherState[2]);
                // ISO-8859-1 recovers the ciphertext bytes one per char.
                byte[] encryptedBytes = strings[idx].getBytes("ISO-8859-1");
                decodedStrings[idx] = decodeUtf8(((Cipher)cipherState[0]).doFinal(encryptedBytes));
            }
            return decodedStrings[idx];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Decodes UTF-8 forms of up to three bytes: a byte below 0xC0 is copied as one char, 0xC0-0xDF
     * starts a two-byte form, and higher leads need two more bytes or are dropped; 0xC3 0xA9 gives
     * (3 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] s) {
        int len = 0;
        // Multi-byte forms yield fewer chars than bytes, so s.length is an upper bound and len
        // tracks the used part.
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
}
