/*
 * Keeps a byte array and a fill count that grow as bytes, or the low bytes of chars, are appended,
 * and offers reads of the contents, size, capacity and position. Every public method takes its
 * arguments packed in an Object array and unpacks them by position with casts, so a wrong type or
 * order fails with ClassCastException. Most methods XOR a caller-supplied long with the static
 * KEY, and that result together with a mode from EncryptedStrings selects which checks and
 * branches run. Error text comes from decryptString, which DES-decrypts entries of a table built
 * in the static initializer and caches each result.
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

/** Growable byte buffer. */
public final class GrowableBuffer implements Serializable {
    private static final long serialVersionUID = 4359112959524048036L;
    /**
     * Backing storage; only the prefix up to count holds appended data, and it is replaced only by
     * the constructor and grow.
     */
    private byte[] bytes;
    /**
     * Number of valid bytes; seek can set it to any value up to bytes.length.
     */
    private int count;
    /**
     * Computed once at class load; methods XOR it with their caller's long to get a local key.
     */
    private static final long KEY =
            BitShuffleKey.create(-7519551108876968126L, 5748888799139891088L, null).derive(239163347607110L);

    public GrowableBuffer(
            final long xorKey,
            final int initialCapacity) {
        final long localKey = KEY ^ xorKey;
        final long reverseMask = localKey ^ 0x71aba2bbb57fL;
        final String message = decryptString(14853, 0x1765c4994fc85645L ^ localKey);
        // A negative capacity would also make the array allocation below throw
        // NegativeArraySizeException.
        EncryptedStrings.requireNonNegativeInt(new Object[] {initialCapacity, reverseMask, message });
        // Zero is accepted: grow then relies on its minimumCapacity argument, since doubling a
        // zero length stays zero.
        bytes = new byte[initialCapacity];
    }

    private static final String[] encryptedStrings;

    private static final String[] decodedStrings;

    /**
     * Per-thread Cipher, SecretKeyFactory and zero IV, keyed by thread id, because a Cipher
     * carries state between init and doFinal.
     */
    private static final Map threadCipherCache = new HashMap(13);

    static {
        try {
            final long k = KEY ^ 0x45a2e7bb9d28L;
            long d = k;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian from d; for example d = 0x0102030405060708 yields
            // bytes 01 through 08.
            keyBytes[0] = (byte) (d >>> 56);
            for (int i = 1; i < 8; i++) {
                d = d << 8;
                keyBytes[i] = (byte) (d >>> 56);
            }
            final DESKeySpec keySpec = new DESKeySpec(keyBytes);
            final SecretKey secret = secretKeyFactory.generateSecret(keySpec);
            // The all-zero IV is also used by decryptString, so both decrypt with the same
            // chaining setup.
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(new byte[8]));

            // two packed blobs; each segment is followed by the length of the next one
            String s = "";
            // Nine slots, filled in order from both blobs; decodedStrings is sized to match.
            final String[] encStrings = new String[9];
            int in = 0;
            int length = "".length();
            int plainChunk = 16;
            int plainIndex = -1;
            boolean secondBlob = false;

            while (true) {
                // The increment skips the length char that precedes every segment after the first;
                // on the first pass it moves from -1 to 0.
                plainIndex++;
                // Trace: index 0 with chunk 16 reads chars 0 to 15, then index becomes 16, the
                // char there gives the next chunk, and the next pass starts at 17.
                final String plainSeg = s.substring(plainIndex, plainIndex + plainChunk);
                final byte[] decryptedBytes = cipher.doFinal(plainSeg.getBytes("ISO-8859-1"));
                encStrings[in++] = bytesToString(decryptedBytes).intern();

                if ((plainIndex += plainChunk) < length) {
                    plainChunk = s.charAt(plainIndex);
                    continue;
                }
                // The second blob is processed once; its first segment is 24 chars long.
                if (secondBlob) {
                    break;
                }
                secondBlob = true;
                s = "";
                length = "".length();
                plainChunk = 24;
                plainIndex = -1;
            }

            encryptedStrings = encStrings;
            // Filled lazily by decryptString, one slot at a time.
            decodedStrings = new String[9];
        } catch (final Throwable e) {
            // Rethrows checked exceptions unchanged; thrown from a static initializer, the JVM
            // reports them as ExceptionInInitializerError.
            throw sneakyThrow(e);
        }
    }

    private static String decryptString(final int index, final long keySeed) {
        try {
            // The slot comes from index XOR the low 15 bits of keySeed XOR a constant; for example
            // index 0x4125 with low bits 0 selects slot 1, so callers must pass matching pairs.
            final int idx = index ^ (int) (keySeed & 0x7fffL) ^ 0x4124;
            // Each slot is decrypted at most once per successful call and then served from the
            // cache.
            if (decodedStrings[idx] == null) {
                Object[] cachePayload;
                try {
                    final Long threadId = Thread.currentThread().getId();
                    cachePayload = (Object[]) threadCipherCache.get(threadId);
                    // The first call on a thread builds its cipher objects; later calls on that
                    // thread reuse them.
                    if (null == cachePayload) {
                        final Object[] payload = new Object[3];
                        payload[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        payload[1] = SecretKeyFactory.getInstance("DES");
                        payload[2] = new IvParameterSpec(new byte[8]);
                        threadCipherCache.put(threadId, payload);
                        cachePayload = payload;
                    }
                } catch (final Exception e) {
                    throw new RuntimeException(
                        "Brinotia/hZ", e);
                }

                final byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (keySeed >>> 56);
                for (int i = 1; i < 8; i++) {
                    // Same big-endian layout as the initializer: shifting left by i*8 brings byte
                    // i to the top before taking it.
                    keyBytes[i] = (byte) (keySeed << i * 8 >>> 56);
                }

                final DESKeySpec keySpec = new DESKeySpec(keyBytes);
                final SecretKeyFactory keyFactory = (SecretKeyFactory) cachePayload[1];
                final SecretKey secretKey = keyFactory.generateSecret(keySpec);
                final Cipher decryptCipher = (Cipher) cachePayload[0];
                decryptCipher.init(
                    Cipher.DECRYPT_MODE, secretKey,
                    (IvParameterSpec) cachePayload[2]);
                final byte[] encoded = encryptedStrings[idx].getBytes("ISO-8859-1");
                decodedStrings[idx] = bytesToString(decryptCipher.doFinal(encoded));
            }
            return decodedStrings[idx];
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Decodes a UTF-8-like form: bytes below 0xC0 become chars directly, lead bytes 0xC0 to 0xDF
     * take one continuation byte, and higher lead bytes take two when at least two bytes remain,
     * otherwise they are dropped.
     */
    private static String bytesToString(final byte[] data) {
        int len = data.length;
        char[] out = new char[len];
        int out_len = 0;
        int c, char2, char3;
        for (int i = 0; i < len; i++) {
            c = 0xff & data[i];
            if (c < 0xc0) {
                out[out_len++] = (char) c;
            } else if (c < 0xe0) {
                // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                char2 = (char) ((c & 0x1f) << 6);
                char2 |= data[++i] & 0x3f;
                out[out_len++] = (char) char2;
            } else if (i < len - 2) {
                char3 = (char) ((c & 0x0f) << 12);
                char3 |= (data[++i] & 0x3f) << 6;
                char3 |= (data[++i] & 0x3f);
                out[out_len++] = (char) char3;
            }
        }
        return new String(out, 0, out_len);
    }

    private void grow(final Object[] args) {
        final int minimumCapacity = ((Integer) args[0]).intValue();
        // The new length is the larger of twice the old length and the request; length 8 with a
        // minimum of 20 gives 20, with 10 gives 16.
        final byte[] next = new byte[Math.max(bytes.length << 1, minimumCapacity)];
        // Only the filled prefix is copied; bytes past count are left zero in the new array.
        System.arraycopy(bytes, 0, next, 0, count);
        bytes = next;
    }

    /** Appends a range of bytes. */
    public void writeBytes(final Object[] args) {
        final byte[] src = (byte[]) args[0];
        final long xorKey = ((Long) args[1]).longValue();
        final int offset = ((Integer) args[2]).intValue();
        final int length = ((Integer) args[3]).intValue();
        final long localKey = KEY ^ xorKey;
        final int mode = EncryptedStrings.getMode();
        // A null source returns without writing or throwing.
        if (src == null) {
            return;
        }
        // the key and the mode decide which of the bounds checks run
        checks:
        {
            int value = offset;
            // With a positive key and nonzero mode, the steps reject offset < 0, offset >
            // src.length, length < 0, an overflowing offset + length and offset + length >
            // src.length, each jumping to the throw below.
            if (localKey >= 0 && mode != 0) {
                if (value < 0) {
                    break checks;
                }
                value = offset;
            }
            if (localKey >= 0 && mode != 0) {
                if (value > src.length) {
                    break checks;
                }
                value = length;
            }
            if (localKey > 0 && mode != 0) {
                if (value < 0) {
                    break checks;
                }
                value = offset + length;
            }
            if (localKey > 0 && mode != 0) {
                if (value < 0) {
                    break checks;
                }
                value = offset + length;
            }
            if (localKey >= 0 && mode != 0) {
                if (value > src.length) {
                    break checks;
                }
                value = length;
            }
            // A zero-length request returns without changing anything; otherwise value becomes the
            // new count.
            if (mode != 0) {
                if (value == 0) {
                    return;
                }
                value = count + length;
            }
            final int newCount = value;
            int limit = mode;
            // With a positive key a zero mode returns without writing, and otherwise the new count
            // is compared with capacity; for example capacity 8, count 6, length 5 gives 11, so
            // the buffer grows to 16.
            if (localKey > 0) {
                if (limit == 0) {
                    return;
                }
                limit = newCount;
            }
            if (limit > bytes.length) {
                grow(new Object[] {newCount });
            }
            System.arraycopy(src, offset, bytes, count, length);
            // count advances only after the copy, so a failed arraycopy leaves it unchanged.
            count = newCount;
            return;
        }
        // The message is built from three decrypted fragments interleaved with offset, length and
        // the source length.
        throw wrap(new IndexOutOfBoundsException(decryptString(6740, 0x153f63ab47bce4b2L ^ localKey)
                + offset + decryptString(1017, 0x6884a725a8a8fd1dL ^ localKey) + length
                + decryptString(12687, 0x6ebcdeeb05e4f6eL ^ localKey) + src.length));
    }

    /** Appends a single byte. */
    public void writeByte(final Object[] args) {
        final long xorKey = ((Long) args[0]).longValue();
        final int value = ((Integer) args[1]).intValue();
        final long localKey = (KEY ^ xorKey);
        final int mode = EncryptedStrings.getMode();
        final int newCount = count + 1;
        // A zero mode returns before any write.
        if (mode == 0) {
            return;
        }
        if (newCount > bytes.length) {
            grow(new Object[] {newCount });
        }
        // Only the low 8 bits of value are stored; 0x1FF stores 0xFF.
        bytes[count] = (byte) value;
        count = newCount;
    }

    /** Appends a range of chars, keeping the low byte of each. */
    public void writeChars(final Object[] args) {
        final char[] src = (char[]) args[0];
        final long xorKey = ((Long) args[1]).longValue();
        final int offset = ((Integer) args[2]).intValue();
        final int length = ((Integer) args[3]).intValue();
        final long localKey = KEY ^ xorKey;
        final int mode = EncryptedStrings.getMode();
        if (src == null) {
            return;
        }
        // the key and the mode decide which of the bounds checks run
        checks:
        {
            int value = offset;
            // The same five bounds steps as writeBytes, but here the first two need a positive key
            // and the last three a non-negative one.
            if (localKey > 0 && mode != 0) {
                if (value < 0) {
                    break checks;
                }
                value = offset;
            }
            if (localKey > 0 && mode != 0) {
                if (value > src.length) {
                    break checks;
                }
                value = length;
            }
            if (localKey >= 0 && mode != 0) {
                if (value < 0) {
                    break checks;
                }
                value = offset + length;
            }
            if (localKey >= 0 && mode != 0) {
                if (value < 0) {
                    break checks;
                }
                value = offset + length;
            }
            if (localKey >= 0 && mode != 0) {
                if (value > src.length) {
                    break checks;
                }
                value = length;
            }
            // A zero length returns early; otherwise writing starts at the current count.
            if (mode != 0) {
                if (value == 0) {
                    return;
                }
                value = count;
            }
            final int start = value;
            final int newCount = start + length;
            int srcIndex;
            growCheck:
            {
                int copyLimit = mode;
                // With a positive key and nonzero mode, growth happens only when newCount exceeds
                // capacity.
                if (localKey > 0) {
                    if (copyLimit == 0) {
                        srcIndex = newCount;
                        break growCheck;
                    }
                    copyLimit = bytes.length;
                }
                if (newCount > copyLimit) {
                    grow(new Object[] {newCount });
                }
                srcIndex = offset;
            }
            int dstIndex = start;
            while (dstIndex < newCount) {
                bytes[dstIndex] = (byte) src[srcIndex];
                srcIndex++;
                dstIndex++;
                // with the mode off this only leaves for a positive key
                while (mode == 0) {
                    if (localKey > 0) {
                        return;
                    }
                }
            }
            // count is updated after the whole range is copied.
            count = newCount;
            return;
        }
        throw wrap(new IndexOutOfBoundsException(decryptString(12784, 0x19710bc3aa93773L ^ localKey)
                + offset + decryptString(14109, 0x540a845b1ada319dL ^ localKey) + length
                + decryptString(3682, 0x7e8fb69a5ef908efL ^ localKey) + src.length));
    }

    /** Appends chars taken from a ByteBlock source. */
    public void writeFrom(final Object[] args) {
        final ByteBlock block = (ByteBlock) args[0];
        final int offset = ((Integer) args[1]).intValue();
        final int length = ((Integer) args[2]).intValue();
        final long xorKey = ((Long) args[3]).longValue();
        final long combinedKey = KEY ^ xorKey ^ 0x3d0ba0fd9666L;
        // A nonzero probe mode returns without reading the block.
        if (EncryptedStrings.probeMode() != 0) {
            return;
        }

        if (block == null) {
            return;
        }
        final char[] chars = block.toChars(new Object[0]);
        // writeChars XORs KEY back in, so its local key is xorKey ^ 0x3d0ba0fd9666L; offset and
        // length index the chars returned by toChars.
        writeChars(new Object[] {chars, combinedKey, offset, length });
    }

    public void clear(final Object[] args) {
        // Only the count is reset; the array and its capacity are kept, and old bytes stay until
        // overwritten.
        count = 0;
    }

    public byte[] toByteArray(final Object[] args) {
        final long xorKey = ((Long) args[0]).longValue();
        final long localKey = (KEY ^ xorKey);
        final int probe = EncryptedStrings.probeMode();
        // The result is always a new array of exactly count bytes; the early return below only
        // skips the copy when empty.
        final byte[] out = new byte[count];
        if (probe == 0 && count <= 0) {
            return out;
        }
        System.arraycopy(bytes, 0, out, 0, count);
        return out;
    }

    public int getByte(final Object[] args) {
        final int index = ((Integer) args[0]).intValue();
        // Bytes are signed, so a stored 0xFF reads back as -1.
        return bytes[index];
    }

    public int capacity(final Object[] args) {
        return bytes.length;
    }

    public int size(final Object[] args) {
        return count;
    }

    public void reserve(final Object[] args) {
        final long xorKey = ((Long) args[0]).longValue();
        final int extraCapacity = ((Integer) args[1]).intValue();
        final long localKey = (KEY ^ xorKey);
        final int mode = EncryptedStrings.getMode();
        int availableCapacity = extraCapacity;
        if (mode != 0) {
            if (availableCapacity <= 0) {
                return;
            }
            // With a nonzero mode a non-positive request returns, and the request is then compared
            // with free space, capacity minus count.
            availableCapacity = bytes.length - count;
        }
        // Example: capacity 16, count 10, extra 8 leaves 6 free, so grow asks for 18 and gets 32.
        if (localKey > 0 && extraCapacity > availableCapacity) {
            final int requiredCapacity =
                    count + extraCapacity;
            grow(new Object[] {requiredCapacity });
        }
    }

    public byte[] array(final Object[] args) {
        // Returns the backing array itself; a later grow replaces it, so a held reference stops
        // seeing new writes.
        return bytes;
    }

    public void seek(final Object[] args) {
        final long xorKey = ((Long) args[0]).longValue();
        final int position = ((Integer) args[1]).intValue();
        final long combinedKey = (KEY ^ xorKey);
        final int mode = EncryptedStrings.getMode();
        // Any position up to capacity is accepted, so seeking past count makes bytes between the
        // old count and position part of the contents.
        if ((mode != 0 && position < 0) || position > bytes.length) {
            throw wrap(new IndexOutOfBoundsException(decryptString(5252, 0x8b7c8969ae9b122L ^ combinedKey)
                    + position + decryptString(7956, 0x64d8394229a3bab0L ^ combinedKey) + bytes.length));
        }
        // Moving count backwards drops bytes from the contents without clearing them.
        count = position;
    }

    /** Returns whether the buffer is empty. */
    public boolean isEmpty(final Object[] args) {
        final long xorKey = ((Long) args[0]).longValue();
        final long localKey = (KEY ^ xorKey);
        final int probe = EncryptedStrings.probeMode();
        int b = count;
        // With a zero probe mode the result is simply whether count is zero.
        if (probe == 0) {
            b = (count == 0 ? 1 : 0);
        }
        return (b & 1) != 0;
    }

    /** Returns whether the buffer is full. */
    public boolean isFull(final Object[] args) {
        final long xorKey = ((Long) args[0]).longValue();
        final long localKey = (KEY ^ xorKey);
        final int mode = EncryptedStrings.getMode();
        int b = count;
        // With a nonzero mode the result is whether count equals capacity, so the next single-byte
        // write will grow.
        if (mode != 0) {
            b = (count == bytes.length ? 1 : 0);
        }
        return (b & 1) != 0;
    }

    /** Returns the first index of a value within a range, or -1. */
    public int indexOfFrom(final Object[] args) {
        final int value = ((Integer) args[0]).intValue();
        final int from = ((Integer) args[1]).intValue();
        final int toExclusive = ((Integer) args[2]).intValue();
        final long xorKey = ((Long) args[3]).longValue();
        final long localKey = (KEY ^ xorKey);
        final int probe = EncryptedStrings.probeMode();
        int start = from;
        int end;
        // With a zero probe mode a negative start is clamped to 0 and the requested end is used.
        if (probe == 0) {
            if (start < 0) {
                start = 0;
            }
            end = toExclusive;
        } else {
            end = from;
        }
        // A negative key or nonzero probe rejects an end past count with -1, while the other
        // branch clamps it to count and rejects a start beyond the end.
        if (localKey < 0 || probe != 0) {
            if (end > count) {
                return -1;
            }
        } else {
            if (end > count) {
                end = count;
            }
            if (start > end) {
                return -1;
            }
        }

        int i = start;
        while (true) {
            boolean pastEnd = i >= end;
            while (true) {
                if (!pastEnd) {
                    // Values are compared with signed bytes, so searching for 0xFF needs value -1;
                    // for example bytes 5, -1, 7 with value -1 over 0 to 10 clamp to end 3 and
                    // return 1.
                    int x = bytes[i];
                    if (probe != 0) {
                        return x;
                    }
                    if (localKey >= 0) {
                        if (x == value) {
                            return i;
                        }
                        i++;
                        // After a mismatch x takes the probe mode, zero here, so the inner loop
                        // breaks and pastEnd is recomputed for the next index.
                        x = probe;
                    }
                    if (x != 0) {
                        pastEnd = true;
                        continue;
                    }
                    break;
                }
                // Reaching the end with a positive key means no match, giving -1.
                if (localKey > 0) {
                    return -1;
                }
                pastEnd = false;
            }
        }
    }

    public int indexOf(final Object[] args) {
        final int value = ((Integer) args[0]).intValue();
        final long xorKey = ((Long) args[1]).longValue();
        // indexOfFrom XORs KEY back in, so its local key becomes xorKey ^ 0x6505096943f4L.
        final long combinedKey = KEY ^ xorKey ^ 0x6505096943f4L;
        final Object[] subargs = new Object[4];
        subargs[3] = combinedKey;
        // The search covers the whole filled range, from 0 up to count exclusive.
        subargs[2] = count;
        subargs[1] = Integer.valueOf(0);
        subargs[0] = Integer.valueOf(value);
        return indexOfFrom(subargs);
    }

    /**
     * Returns its argument unchanged, so callers throw the exception as built.
     */
    private static IndexOutOfBoundsException wrap(IndexOutOfBoundsException e) {
        return e;
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so any throwable, checked ones included, propagates undeclared;
        // the RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // sees the path end.
        throw (T) thrown;
    }

}
