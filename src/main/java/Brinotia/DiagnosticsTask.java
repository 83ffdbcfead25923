/*
 * Runs a diagnostics pass over samples. run checks its two context arguments and resolves a
 * catalog, a notification sink and a label through a ServiceLocator built from the second context.
 * It then walks one or two sample sets from the first context, and for each event the catalog
 * selects for an item it attaches, publishes and may log a description of it. Each call gets an
 * Object[] whose long entry is the caller's key XORed with a fixed constant, so the key handed to
 * run fixes every key below it. Message text comes from decryptString, which decrypts and caches
 * entries of a static table filled at class load. A mode code read from ServiceLocator at entry
 * decides early exits and how much is logged, and run writes a new mode back at its end.
 */
package Brinotia;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import Brinotia.events.Notification;

@Immutable(mutability = Mutability.IMMUTABLE)
public class DiagnosticsTask implements Operation {
    private final Session logger;
    /**
     * Computed once at class load; the constructor, processEntries, describe and the static
     * initializer all XOR their keys with it.
     */
    private static final long seed = KeyDerivation.combine(601114178211785396L, -2611933273131477408L, null).step(173221610655504L);
    /**
     * Filled by the static initializer with 18 entries; decryptString decrypts an entry again with
     * its call-site key before use.
     */
    private static final String[] strings;
    /**
     * Parallel to strings; a slot stays null until decryptString first resolves that index.
     */
    private static final String[] cache;
    /**
     * Maps a thread id to that thread's own Cipher, SecretKeyFactory and zero IV, so threads do
     * not re-init one cipher instance.
     */
    private static final Map threadArgs = new HashMap(13);

    public DiagnosticsTask(long flowToken) {
        long loggerKey = seed ^ flowToken ^ 0x6401bb4c1840L;
        this.logger = ContextFactory.create(new Object[]{this.getClass(), loggerKey});
    }

    @Override
    public void run(Object[] args) throws DecodeException, IOException {
        // Expected layout: [0] a Context2, [1] a Context, [2] a Long key; anything else fails with
        // a cast exception before any work.
        Context2 vault = (Context2) args[0];
        Context reg = (Context) args[1];
        long key = ((Long) args[2]).longValue();
        // Each sub-key is the run key XORed with its own constant, e.g. key 0 gives checkKey
        // 0x598c8c6c4f21, so changing the key changes every downstream call.
        long checkKey = key ^ 0x598c8c6c4f21L;
        long catalogKey = key ^ 0x2914b796a96dL;
        long locatorKey = key ^ 0x2de7d5aa3c05L;
        long labelKey = key ^ 0x5fddd46f0400L;
        long sendKey = key ^ 0x1b4f0f818220L;
        long iteratorKey = key ^ 0xdfca3fe07aL;
        long processKey = key ^ 0x131c0a3d1d19L;
        long notificationKey = key ^ 0x7ce7a28a68c0L;

        EncryptedStrings.requireNonNull(new Object[]{Long.valueOf(checkKey), vault, decryptString(25971, key ^ 0x4a1131586112f165L)});

        // Read between the two argument checks and before any locator work; the value seen here is
        // what the final mode is computed from.
        int stage = ServiceLocator.modeCode();

        EncryptedStrings.requireNonNull(new Object[]{Long.valueOf(checkKey), reg, decryptString(6736, key ^ 0x29d06db0337f0e43L)});

        ServiceLocator loc = ServiceLocator.fromContext(new Object[]{reg, Long.valueOf(locatorKey)});
        Catalog catalog = loc.resolveCatalog(new Object[]{Long.valueOf(catalogKey)});

        // A nonzero mode returns after the locator has resolved the catalog, before any null
        // checks or processing, and leaves the mode unchanged.
        if (stage != 0) {
            return;
        }
        // Each missing dependency sends one message through logger and returns without touching
        // the mode.
        if (catalog == null) {
            logger.send(new Object[]{Long.valueOf(sendKey), decryptString(17740, key ^ 0x1335931ffc0ad150L)});
            return;
        }
        Notification notification = loc.resolveSample(new Object[]{Long.valueOf(notificationKey)});
        if (notification == null) {
            logger.send(new Object[]{Long.valueOf(sendKey), decryptString(3310, key ^ 0x138599fbc2bb98f7L)});
            return;
        }
        Label label = loc.resolveLabel(new Object[]{Long.valueOf(labelKey)});
        if (label == null) {
            logger.send(new Object[]{Long.valueOf(sendKey), decryptString(27563, key ^ 0x55d1897216a1ffa0L)});
            return;
        }

        SampleIterator iter = vault.newSampleIterator(new Object[]{Long.valueOf(iteratorKey), decryptString(15833, key ^ 0xe2244d6351b29cbL)});
        processEntries(new Object[]{iter, catalog, label, notification, Long.valueOf(processKey)});

        int result;
        // With a negative key the result is just the pending flag, 1 or 0, and it goes straight to
        // setMode.
        if (key < 0L) {
            result = DecodeException.isPending() ? 1 : 0;
        } else {
            int size = catalog.size(new Object[0]);
            // Reached only for key 0, where result is the catalog size; for example a size of 3
            // then makes run return without setting the mode.
            if (key <= 0L) {
                result = size;
            } else {
                // A non-empty catalog gets a second pass over another sample set
                if (size > 0) {
                    iter = vault.newSampleIterator(new Object[]{Long.valueOf(iteratorKey), decryptString(21735, key ^ 0x3569f6d94ea5c0f2L)});
                    processEntries(new Object[]{iter, catalog, label, notification, Long.valueOf(processKey)});
                }
                result = DecodeException.isPending() ? 1 : 0;
            }
        }

        // Stage is 0 here because a nonzero stage returned earlier, so a zero result stores mode 1
        // and a nonzero result leaves the mode as it was.
        if (key >= 0L) {
            if (result != 0) {
                return;
            }
            stage++;
            result = stage;
        }
        ServiceLocator.setMode(result);
    }

    /**
     * Expected layout: [0] iterator, [1] catalog, [2] label, [3] notification, [4] Long caller
     * key.
     */
    private void processEntries(Object[] args) {
        SampleIterator iter = (SampleIterator) args[0];
        Catalog catalog = (Catalog) args[1];
        Label label = (Label) args[2];
        Notification notification = (Notification) args[3];
        long callerKey = ((Long) args[4]).longValue();
        long key = callerKey ^ seed;
        // The top 16 bits and the low 48 bits of key^0x3c734186e01d are passed to describe
        // separately; describe ORs them back into that same value before XORing with seed.
        int shift = (int) ((key ^ 0x3c734186e01dL) >>> 48);
        long mask16 = ((key ^ 0x3c734186e01dL) << 16) >>> 16;
        long selectKey = key ^ 0xa076a8a57d5L;
        long acquireKey = key ^ 0x5e81e6e4a461L;
        long nextKey = key ^ 0x5b26c614a5b9L;
        long sendKey = key ^ 0xa6ef08bf17aL;
        long logKey = key ^ 0x6e06ea972376L;
        long containsKey = key ^ 0x29d6426e9145L;
        long attachKey = key ^ 0x63bd521db3d4L;
        long publishKey = key ^ 0x3e9c90985b7L;

        // Read once; every stop decision compares against this value, so a mode change during the
        // loop is not seen.
        int stage = ServiceLocator.modeCode();
        boolean stop = false;
        // For a negative key the condition holds whatever stop and hasNext say, and the method
        // leaves through the return after one item's events.
        while ((!stop && iter.hasNext()) || key < 0L) {
            Item item = iter.next(new Object[]{Long.valueOf(nextKey)});
            try {
                // A CacheException from select or its iterator skips to the outer catch, which
                // reports the whole item rather than one event.
                Iterator it = catalog.select(new Object[]{Long.valueOf(selectKey), item, label}).iterator();
                boolean more = it.hasNext();
                while (more) {
                    Event event = (Event) it.next();
                    boolean stopEvents;
                    try {
                        // A CacheException from attach or publish ends only this event's handling
                        // and is reported with the event's description.
                        catalog.attach(new Object[]{event, Long.valueOf(attachKey), label});
                        notification.publish(new Object[]{Long.valueOf(publishKey), event});
                        // With a nonzero stage every event is logged. With stage 0, logger.acquire
                        // decides both whether to log and whether the event loop goes on.
                        boolean accepted = stage != 0;
                        if (!accepted) {
                            more = logger.acquire(new Object[]{Long.valueOf(acquireKey)});
                            if (key < 0L) {
                                // This skips the hasNext call below, so the acquire result alone
                                // decides whether another event is taken.
                                continue;
                            }
                            accepted = more;
                        }
                        if (accepted) {
                            logger.send(new Object[]{Long.valueOf(sendKey), new StringBuilder().append(decryptString(23687, key ^ 0x72e5c2b17cc5bbc2L)).append(describe(new Object[]{event, Integer.valueOf((int) (short) shift), Long.valueOf(mask16)})).append("]").toString()});
                        }
                        // Stage 0 keeps going through the events; a nonzero stage breaks after the
                        // first one.
                        stopEvents = stage != 0;
                    } catch (CacheException e) {
                        // logger.contains is called only when stage is 0, because the ||
                        // short-circuits.
                        boolean already = stage != 0 || logger.contains(new Object[]{Long.valueOf(containsKey)});
                        // Stage 0 with a negative key ends the events silently when contains
                        // reports true; every other case logs only when already is true.
                        if (stage == 0 && key < 0L) {
                            stopEvents = already;
                        } else {
                            if (already) {
                                logger.log(new Object[]{new StringBuilder().append(decryptString(25630, key ^ 0x379d6cc0cb15035aL)).append(describe(new Object[]{event, Integer.valueOf((int) (short) shift), Long.valueOf(mask16)})).append(decryptString(14326, key ^ 0x3d8a9f14a9ffd0b1L)).append(e.getMessage()).toString(), logKey});
                            }
                            stopEvents = stage != 0;
                        }
                    }
                    if (stopEvents) {
                        break;
                    }
                    more = it.hasNext();
                }
                if (key < 0L) {
                    return;
                }
                // A nonzero stage stops the outer loop after its first item.
                stop = stage != 0;
            } catch (CacheException e) {
                boolean already = stage != 0 || logger.contains(new Object[]{Long.valueOf(containsKey)});
                // Unlike the inner catch, this silent branch also takes key 0.
                if (stage == 0 && key <= 0L) {
                    stop = already;
                } else {
                    if (already) {
                        logger.log(new Object[]{new StringBuilder().append(decryptString(24468, key ^ 0xfd6f15dc46938d4L)).append(item).append(decryptString(25415, key ^ 0x353031ba2675040cL)).append(e.getMessage()).toString(), logKey});
                    }
                    stop = stage != 0;
                }
            }
        }
    }

    private static String describe(Object[] args) {
        Event event = (Event) args[0];
        // Rebuilds the value split by processEntries: (high16 << 48) | low 48 bits; the int
        // arrives sign-extended, but the shift drops the extra bits.
        long key = seed ^ (((long) ((Integer) args[1]).intValue() << 48) | (((Long) args[2]).longValue() << 16) >>> 16);
        StringBuilder sb = new StringBuilder();
        int stage = ServiceLocator.getMode();
        sb.append(event.getName(new Object[0]));
        sb.append(decryptString(20755, key ^ 0x7cf116b5be063807L));
        String text = event.getText(new Object[0]);
        // Mode 0 returns the event text alone, null included; the name appended above is not used
        // on this path.
        if (stage == 0) {
            return text;
        }
        if (text != null) {
            // Long texts are cut to 100 characters
            if (text.length() > 100) {
                text = text.substring(0, 100) + decryptString(26316, key ^ 0x19bce81474a98fc2L);
            }
            // A null text appends nothing, but the closing quote is still written.
            sb.append(text);
        }
        sb.append("\"");
        sb.append(decryptString(16677, key ^ 0x5082ea02201a839L));
        // Length, offset, source and code are each preceded by their own decrypted separator.
        sb.append(Integer.toString(event.getLength(new Object[0])));
        sb.append(decryptString(6071, key ^ 0x63460dc67e787ea8L));
        sb.append(event.getOffset(new Object[0]));
        sb.append(decryptString(10516, key ^ 0xc98609ca042c004L));
        sb.append(event.getSource(new Object[0]));
        sb.append(decryptString(32743, key ^ 0x172609de79ab16f4L));
        sb.append(event.getCode(new Object[0]));
        return sb.toString();
    }

    // Decrypts the packed string table with a DES key derived from the seed
    static {
        try {
            long key = seed ^ 0xe58c909d4aL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Big-endian: byte i takes bits 63-8i down to 56-8i, so 0x0102030405060708 yields
            // bytes 01 through 08.
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) ((key << (i * 8)) >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[18];
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            // The first chunk is 24 chars long; after each chunk, the char that follows it gives
            // the next chunk's length, and position then steps past that char.
            char chunkLength = '\u0018';
            int position = -1;
            boolean secondPart = false;
            while (true) {
                position++;
                String chunk = packed.substring(position, position + chunkLength);
                decoded[count++] = decodeBytes(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                if ((position += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(position);
                    continue;
                }
                // After the first table is used up, the loop restarts on a second one whose first
                // chunk is 80 chars, and breaks once that one ends.
                if (secondPart) {
                    break;
                }
                packed = "";
                packedLength = packed.length();
                chunkLength = 'P';
                position = -1;
                secondPart = true;
            }
            strings = decoded;
            cache = new String[18];
        } catch (Throwable t) {
            // Any failure propagates unchecked, so class initialization fails and no method of
            // this class can be used.
            throw rethrow(t);
        }
    }

    private static Exception wrap(Exception cause) {
        return cause;
    }

    /**
     * Decodes UTF-8-style bytes: values below 192 map straight to a char, 110xxxxx takes one more
     * byte and 1110xxxx two more; for example C3 A9 gives (3 << 6) | 0x29 = 0xE9.
     */
    private static String decodeBytes(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int index = 0;
        int count = 0;
        while (index < bytes.length) {
            int value = bytes[index] & 255;
            if (value < 192) {
                chars[count] = (char) value;
                count++;
            } else if (value < 224) {
                chars[count] = (char) (((value & 31) << 6) | (bytes[index + 1] & 63));
                count++;
                index++;
            } else if (index < bytes.length - 2) {
                chars[count] = (char) (((value & 15) << 12) | ((bytes[index + 1] & 63) << 6) | (bytes[index + 2] & 63));
                count++;
                index += 2;
            }
            index++;
        }
        return new String(chars, 0, count);
    }

    private static String decryptString(int id, long key) {
        try {
            // The slot comes from the key's low 15 bits XOR id XOR 0x3179; an index outside the
            // table throws, and the exception leaves through rethrow.
            int index = ((int) (key & 32767)) ^ id ^ 0x3179;
            if (cache[index] == null) {
                Object[] cipherSet;
                try {
                    // Created once per thread on its first cache miss, then reused and
                    // re-initialized with each call's key.
                    Long threadId = Long.valueOf(Thread.currentThread().getId());
                    cipherSet = (Object[]) threadArgs.get(threadId);
                    if (cipherSet == null) {
                        cipherSet = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        threadArgs.put(threadId, cipherSet);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/bq", e);
                }
                // Same big-endian key layout as the static initializer.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) ((int) (key >>> 56));
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((int) ((key << (i * 8)) >>> 56));
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherSet[1]).generateSecret(keySpec);
                ((Cipher) cipherSet[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherSet[2]);
                // Once filled, the slot is returned on later calls without decrypting, whatever
                // key those calls pass.
                cache[index] = decodeBytes(((Cipher) cipherSet[0]).doFinal(strings[index].getBytes("ISO-8859-1")));
            }
            return cache[index];
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked exception passes through callers
        // that do not declare it; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
