/*
 * Tracks message channels, each with a Deadline, and closes them once they expire or grow too old.
 * put records a Deadline for a channel in the entries map. isFresh removes that entry and reports
 * whether its deadline has not yet passed. The two evict methods walk the map, removing and
 * closing the channels that match. Every public method takes its arguments in an Object array, and
 * a long token in it is XORed with seed to derive the trace values passed to the logger, while log
 * texts come from decryptString.
 */
package Brinotia;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Deprecated
public class ExpiringCache {
    private final Session logger;
    /**
     * Keyed by channel, so a second put for the same channel replaces the earlier Deadline instead
     * of adding one.
     */
    private final Map<MessageChannel, Deadline> entries;
    /**
     * Every incoming long token is XORed with this value before the per-call constants are
     * applied.
     */
    private static final long seed = BitShuffleKey.combine(-8856235830120772824L, 6741503300414609972L, null).step(198041094568495L);
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    /**
     * Maps a thread ID to that thread's Cipher, SecretKeyFactory and all-zero IV, so each thread
     * reuses its own cipher objects across decryptString calls.
     */
    private static final Map cipherCache = new HashMap(13);

    public ExpiringCache(long mask) {
        super();
        // The logger is created for this class with a key derived from mask, seed and a fixed
        // constant.
        long sessionKey = mask ^ seed ^ 0x4256f07379d4L;
        this.logger = ContextFactory.create(new Object[]{this.getClass(), sessionKey});
        this.entries = new HashMap();
    }

    /**
     * Expects args as channel, start (Long), packed timeout token (Long) and TimeUnit.
     */
    public void put(Object[] args) {
        MessageChannel channel = (MessageChannel)args[0];
        long start = ((Long)args[1]).longValue();
        long timeout = ((Long)args[2]).longValue();
        TimeUnit unit = (TimeUnit)args[3];
        long trace = timeout ^ seed;
        long invocationTrace = trace ^ 0x48215539a638L;
        long packedTimeout = trace ^ 0x7d405321b1b6L;
        // The upper 56 bits form the timeout and the low byte an ordinal, e.g. packedTimeout
        // 0x1234 gives timeoutBits 0x12 and unitOrdinal 0x34.
        long timeoutBits = packedTimeout >>> 8;
        int unitOrdinal = (int)(packedTimeout << 56 >>> 56);
        long loggerTrace = trace ^ 0x1cce4356f323L;
        int config = Environment.primaryFlag();
        long expiry = trace ^ 0x6d13afc5e63e874bL;
        // The registration time is read once, so the logged value and the stored Deadline agree.
        long mark = System.currentTimeMillis();
        // When the flag is zero, nothing is logged or stored, and the channel stays untracked.
        if (config == 0) {
            return;
        }
        if (this.logger.isEnabled(new Object[]{invocationTrace})) {
            this.logger.debug(new Object[]{loggerTrace, decryptString(25412, expiry) + mark});
        }

        this.entries.put(channel, new Deadline(mark, start, timeoutBits, (byte)unitOrdinal, unit));
    }

    /**
     * Expects args as key token (Long) and channel, and consumes the channel's entry, so a later
     * call for the same channel takes the missing-entry path.
     */
    public boolean isFresh(Object[] args) {
        long keyToken = ((Long)args[0]).longValue();
        MessageChannel channel = (MessageChannel)args[1];
        long trace = keyToken ^ seed;
        long loggerTrace = trace ^ 0x7d55d5a79c2fL;
        int config = Environment.secondaryFlag();
        // The entry is removed before the flag is checked, so even the early return below drops
        // it.
        Deadline deadline = this.entries.remove(channel);
        if (config != 0) {
            return true;
        }
        // An untracked channel is logged as a warning and still reported fresh.
        if (deadline == null) {
            this.logger.warn(new Object[]{decryptString(109, 0x15a4f2c7a736d961L ^ trace), loggerTrace});
            return true;
        } else {
            long now = System.currentTimeMillis();
            long deadlineMillis = Deadline.getDeadline(deadline);
            boolean fresh = now != deadlineMillis;
            // Any nonzero config has already returned, so this branch always runs and the result
            // is true exactly when now has not passed the deadline.
            if (config == 0) {
                fresh = now <= deadlineMillis;
            }

            return fresh;
        }
    }

    public void clear(Object[] args) {
        this.entries.clear();
    }

    /**
     * Expects args as age in milliseconds (Long) and trace token (Long).
     */
    public void evictOlderThan(Object[] args) {
        long age = ((Long)args[0]).longValue();
        long trace = ((Long)args[1]).longValue();
        trace ^= seed;
        long invocationTrace = trace ^ 0x34197ae6eeb5L;
        long loggerTrace = trace ^ 0x60f66c89bbaeL;
        long errorTrace = trace ^ 0x77740c3afa1bL;
        int config = Environment.secondaryFlag();
        // Entries whose start time is at or before this cutoff are closed, e.g. age 60000 at time
        // 1000000 gives cutoff 940000, so a start of 930000 is evicted and 950000 is kept.
        long cutoff = System.currentTimeMillis() - age;
        if (config == 0 && this.logger.isEnabled(new Object[]{invocationTrace})) {
            this.logger.debug(new Object[]{loggerTrace, decryptString(23774, 0x43a74407ce92f05dL ^ trace) + cutoff});
        }

        // Removal goes through the iterator, so the map can shrink during the walk without a
        // ConcurrentModificationException.
        for (Iterator<Map.Entry<MessageChannel, Deadline>> it = this.entries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<MessageChannel, Deadline> entry = it.next();
            MessageChannel channel = entry.getKey();
            long timeFlag = Deadline.getStart(entry.getValue());
            int comparison = Long.compare(timeFlag, cutoff);
            boolean logged;
            if (trace > 0L && config == 0) {
                // entries started after the cutoff stay open
                if (comparison > 0) {
                    continue;
                }
                logged = this.logger.isEnabled(new Object[]{invocationTrace});
            } else {
                // On this path no entry is skipped, and every entry is removed and closed, with
                // logging only when its start differs from the cutoff.
                logged = comparison != 0;
            }
            if (logged) {
                this.logger.debug(new Object[]{loggerTrace, decryptString(28873, 0x334b6e9081675c4dL ^ trace) + timeFlag});
            }

            it.remove();
            try {
                // A failing close is logged and the walk goes on, and the entry stays removed
                // either way.
                channel.close();
            } catch (IOException e) {
                this.logger.error(new Object[]{decryptString(162, 0x37c852420b472c22L ^ trace), errorTrace, e});
            }
            // A nonzero flag ends the walk after the first eviction.
            if (config != 0) {
                break;
            }
        }

    }

    /**
     * Expects args as a single trace token (Long) and compares each entry's deadline against the
     * current time.
     */
    public void evictExpired(Object[] args) {
        long configSeed = ((Long)args[0]).longValue();
        configSeed ^= seed;
        long invocationTrace = configSeed ^ 0x3d8d95a8d3d1L;
        long loggerTrace = configSeed ^ 0x696283c786caL;
        long errorTrace = configSeed ^ 0x7ee0e374c77fL;
        int config = Environment.primaryFlag();
        long now = System.currentTimeMillis();
        if (config != 0 && this.logger.isEnabled(new Object[]{invocationTrace})) {
            this.logger.debug(new Object[]{loggerTrace, decryptString(11891, 0x65bd9df5c5ab3f90L ^ configSeed) + now});
        }

        for (Iterator<Map.Entry<MessageChannel, Deadline>> it = this.entries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<MessageChannel, Deadline> entry = it.next();
            MessageChannel channel = entry.getKey();
            Deadline deadline = entry.getValue();
            int comparison = Long.compare(Deadline.getDeadline(deadline), now);
            boolean logged;
            if (configSeed > 0L && config != 0) {
                // entries whose deadline lies in the future stay open
                if (comparison > 0) {
                    continue;
                }
                logged = this.logger.isEnabled(new Object[]{invocationTrace});
            } else {
                // Unlike the kept-entries path, this one removes every entry regardless of its
                // deadline.
                logged = comparison != 0;
            }
            if (logged) {
                this.logger.debug(new Object[]{loggerTrace, decryptString(14885, 0xef2e0a1d82d2bc7L ^ configSeed) + Deadline.getDeadline(deadline)});
            }

            it.remove();
            try {
                channel.close();
            } catch (IOException e) {
                this.logger.error(new Object[]{decryptString(27298, 0x56a5dc10c1f6fb43L ^ configSeed), errorTrace, e});
            }
            // Here a zero flag, not a nonzero one, stops the walk after the first eviction.
            if (config == 0) {
                break;
            }
        }

    }

    private static Exception passThrough(Exception e) {
        return e;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars, e.g. bytes C3 A9 give (3 << 6)
     * | 41 = 233.
     */
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        int index = 0;

        while(index < length) {
            int value = 255 & bytes[index];
            // Lead bytes of 224 and up take the three-byte path, which is skipped without output
            // when fewer than two bytes follow.
            if (value >= 192) {
                if (value < 224) {
                    char high = (char)((char)(value & 31) << 6);
                    ++index;
                    chars[count++] = (char)(high | (char)(bytes[index] & 63));
                } else if (index < length - 2) {
                    char combined = (char)((char)(value & 15) << 12);
                    ++index;
                    combined = (char)(combined | (char)(bytes[index] & 63) << 6);
                    ++index;
                    chars[count++] = (char)(combined | (char)(bytes[index] & 63));
                }
            } else {
                // Bytes below 192, including stray continuation bytes, become one char each.
                chars[count++] = (char)value;
            }

            ++index;
        }

        return new String(chars, 0, count);
    }

    private static String decryptString(int index, long key) {
        try {
            // The caller's index is folded with the low 15 bits of the key and a constant, and it
            // must land within the eight slots or the lookup throws.
            index = index ^ (int)(key & 32767L) ^ 0x3069;
            if (decryptedStrings[index] == null) {
                Object[] cipherParts;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[])cipherCache.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        cipherCache.put(threadId, cipherParts);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/ll", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(key >>> 56);

                for(int i = 1; i < 8; ++i) {
                    // The key is split into eight bytes, most significant first, to form the DES
                    // key.
                    keyBytes[i] = (byte)(key << i * 8 >>> 56);
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(spec);
                ((Cipher)cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherParts[2]);
                // ISO-8859-1 turns each char below 256 into one byte of the same value, so the
                // stored text round-trips to the original ciphertext.
                byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
                decryptedStrings[index] = decodeUtf8(((Cipher)cipherParts[0]).doFinal(encrypted));
            }

            return decryptedStrings[index];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast lets a checked throwable propagate undeclared, and the return type lets
     * callers write throw at the call site.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        try {
            // The stage-one DES key comes from seed and a constant, laid out big-endian like in
            // decryptString.
            long keyBits = seed ^ 0x681d4c4ea4f4L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyBits >>> 56);

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keyBits << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[8];
            int count = 0;
            // two data blocks, each a run of encrypted chunks prefixed by their length
            String data = "";
            int length = "".length();
            // The first chunk's length is set here, and each later length is read from the char
            // just after the preceding chunk.
            char chunkLength = '8';
            int offset = -1;
            boolean lastBlock = false;

            while(true) {
                ++offset;
                String chunk = data.substring(offset, offset + chunkLength);
                // Each decrypted chunk fills the next of the eight slots, and its text is itself
                // the ciphertext decryptString decrypts later.
                strings[count++] = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                if ((offset += chunkLength) < length) {
                    chunkLength = data.charAt(offset);
                    continue;
                }
                // After the second block the loop ends, and otherwise the second block is loaded
                // with its own first chunk length.
                if (lastBlock) {
                    break;
                }

                data = "";
                length = "".length();
                chunkLength = 'P';
                offset = -1;
                lastBlock = true;
            }

            encryptedStrings = strings;
            // Slots start empty, and decryptString fills each one on first use.
            decryptedStrings = new String[8];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
}
