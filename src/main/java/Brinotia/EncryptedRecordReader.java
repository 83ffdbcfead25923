/*
 * Reads one record per call by clearing a shared byte block, filling it from a byte source, having
 * the execution source describe the filled range as a fragment, and converting that fragment into
 * a RecordAccessor through the result source held since construction. Each call derives several
 * per-call keys by XORing the caller's key with fixed constants and passes them beside the real
 * arguments. Message strings are held as DES-CBC ciphertext, decrypted on first use by index and
 * cached, with cipher objects cached per thread. Because the buffer is one instance field, reads
 * on one instance must not overlap.
 */
package Brinotia;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Deprecated
public class EncryptedRecordReader extends AbstractDecoder<RecordAccessor> {

    /**
     * Checked non-null in the constructor; it turns each described fragment into the record that
     * readRecord returns.
     */
    private final ResultSource converter;

    /**
     * Created with capacity 128 and reused by every read; clearing it first keeps earlier record
     * bytes out of the next range.
     */
    private final ByteBlock buffer;

    /**
     * Class-wide base value: the constructor XORs it with the caller's key, and the static block
     * XORs it with a constant to form the string-table DES key.
     */
    private static final long key = KeyDerivation.combine(-6002204087289234317L, -4303793505014928548L, null).step(184517207583290L);

    /**
     * Ciphertext entries stored as chars 0 to 255, one per byte; each index pairs with the same
     * index in decryptedStrings.
     */
    private static final String[] encryptedStrings;

    /**
     * Filled lazily by decryptString; a null slot means that entry has not been decrypted yet.
     */
    private static final String[] decryptedStrings;

    /**
     * Keyed by thread id, each value is an array of Cipher, SecretKeyFactory and a zero IV, so
     * each thread initialises its own Cipher.
     */
    private static final Map map = new HashMap(13);

    @Override
    protected RecordAccessor readRecord(Object[] args) throws IOException, DecodeException, ProcessingException {
        // args must hold a Long caller key at index 0 and a ByteSource2 at index 1.
        long callerKey = (Long) args[0];
        ByteSource2 source = (ByteSource2) args[1];
        long resultKey = callerKey ^ 0x63b663e8258dL;
        long readKey = callerKey ^ 0x3da7af0a9c33L;
        long rangeKey = callerKey ^ 0x7dc04815dc1L;
        long describeKey = callerKey ^ 0x6014ca392af3L;
        buffer.clear(new Object[0]);
        // A count of -1 means the source has no more data, which ends reading with
        // EndOfDataException.
        int count = source.read(new Object[] {readKey, buffer});
        try {
            // Any IOException raised here is rethrown as the same object through passThrough.
            if (count == -1) throw new EndOfDataException(decryptString(3411, 0x55a60a918d303f93L ^ callerKey));
        } catch (IOException ex) {
            throw passThrough(ex);
        }
        // The range runs from 0 to buffer.length(), covering exactly the bytes just read.
        ByteRange range = new ByteRange(rangeKey, 0, buffer.length());
        Fragment fragment = executionSource.describe(new Object[] {buffer, describeKey, range});
        return converter.fetchFirst(new Object[] {fragment, resultKey, null});
    }

    private static IOException passThrough(IOException iOException){
        return iOException;
    }

    /**
     * Decodes one, two and three byte forms; for example bytes 0xC3 0xA9 give ((0xC3 & 31) << 6) |
     * (0xA9 & 63) = 0xC0 | 0x29 = 0xE9. A three-byte lead with fewer than two bytes after it is
     * skipped, and the char array never needs more slots than there are bytes.
     */
    private static String decodeModifiedUtf8(byte[] array) {
        int charCount = 0;
        int l = array.length;
        char[] converted = new char[l];

        for(int pos = 0; pos < l; ++pos) {
            int b = 255 & array[pos];
            if (b < 192) {
                converted[charCount++] = (char)b;
            } else if (b < 224) {
                converted[charCount++] = (char)((char)((char)(b & 31) << 6) | (char)(array[++pos] & 63));
            } else if (pos < l - 2) {
                converted[charCount++] = (char)((char)((char)(b & 15) << 12) | (char)((char)(array[++pos] & 63) << 6) | (char)(array[++pos] & 63));
            }
        }

        return new String(converted, 0, charCount);
    }

    private static String decryptString(int id, long stringKey) {
        try {
            // The slot is id XOR the low 15 bits of stringKey XOR 16563; an out-of-range slot
            // throws ArrayIndexOutOfBoundsException, which the outer catch rethrows.
            int index = id ^ (int)(stringKey & 32767L) ^ 16563;
            if (decryptedStrings[index] == null) {
                Object[] cipherSet;
                try {
                    // Cipher objects are not thread-safe, so each thread gets its own set, created
                    // on its first lookup.
                    Long threadId = Thread.currentThread().getId();
                    cipherSet = (Object[])map.get(threadId);
                    if (cipherSet == null) {
                        cipherSet = new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        };
                        map.put(threadId, cipherSet);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/iz", e);
                }
                // Lays out stringKey big-endian: byte i takes bits 63-8i down to 56-8i.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (stringKey >>> 56);
                for(int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (stringKey << (i * 8) >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherSet[1]).generateSecret(keySpec);
                ((Cipher) cipherSet[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherSet[2]);
                // ISO-8859-1 maps each char 0 to 255 to a single byte, recovering the ciphertext
                // bytes exactly.
                byte[] bytes = encryptedStrings[index].getBytes("ISO-8859-1");
                decryptedStrings[index] = decodeModifiedUtf8(((Cipher) cipherSet[0]).doFinal(bytes));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            // The original throwable is rethrown unchanged, checked or not.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * T is erased, so a checked throwable escapes without a throws clause; callers write throw
     * rethrowUnchecked(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T)throwable;
    }

    public EncryptedRecordReader(ByteSource2 source, ExecutionSource executionSource, ResultSource resultSource, long callerKey, Channel2 channel) {
        super(source, executionSource, channel, (key ^ callerKey) ^ 0x7d6cb95a39e1L);
        long mixed = key ^ callerKey;
        long checkKey = mixed ^ 0x77a05557a20aL;
        long blockSeed = mixed ^ 0x3ba6e634576dL;
        // The unsigned shift keeps the top 56 bits as the block key, and the next line keeps only
        // the low 8 bits as the tag; a seed ending in 0xAB yields tag 0xAB, which as a byte is
        // -85.
        long blockKey = blockSeed >>> 8;
        int blockTag = (int) (blockSeed << 56 >>> 56);
        String message = decryptString(12196, 0x29f9c3cc37d9a75fL ^ mixed);
        // The array carries the check key, the value to test and the message to report if it is
        // null.
        this.converter = (ResultSource) Checks.requireNonNull(new Object[]{checkKey, resultSource, message});
        this.buffer = new ByteBlock(blockKey, (byte) blockTag, 128);
    }

    static {
        try {
            // Unlike decryptString, the table key is fixed per class rather than taken from a
            // caller.
            long tableKey = key ^ 0x4c67083c7e0fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(tableKey >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(tableKey << i * 8 >>> 56);
                ++i;
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // Sized to match decryptedStrings so each decrypted slot pairs with one entry.
            String[] strings = new String[2];
            i = 0;
            String packed = "";
            int length = packed.length();
            // the first entry is 64 chars long; every later entry is preceded by a char holding its length
            char c = '@';
            // Starting at -1 lets the first ++pos land on 0; afterwards pos sits on a length char,
            // which ++pos steps past.
            int pos = -1;
            while (true) {
                ++pos;
                byte[] chunk = packed.substring(pos, pos + c).getBytes("ISO-8859-1");
                byte[] plain = cipher.doFinal(chunk);
                String value = decodeModifiedUtf8(plain).intern();
                strings[i++] = value;
                // After each entry pos moves past it; reaching the packed length ends the loop,
                // otherwise the char there is the next entry's length, so a char of 0x10 means the
                // next 16 chars form one entry.
                if ((pos += c) >= length) {
                    break;
                }
                c = packed.charAt(pos);
            }
            encryptedStrings = strings;
            decryptedStrings = new String[2];
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

}
