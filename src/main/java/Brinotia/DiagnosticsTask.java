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
    private static final long seed = KeyDerivation.combine(601114178211785396L, -2611933273131477408L, null).step(173221610655504L);
    private static final String[] strings;
    private static final String[] cache;
    private static final Map threadArgs = new HashMap(13);

    public DiagnosticsTask(long flowToken) {
        long t0 = seed ^ flowToken ^ 0x6401bb4c1840L;
        this.logger = ContextFactory.create(new Object[]{this.getClass(), t0});
    }

    @Override
    public void run(Object[] args) throws DecodeException, IOException {
        Context2 vault = (Context2) args[0];
        Context reg = (Context) args[1];
        long baseA = ((Long) args[2]).longValue();
        long t1 = baseA ^ 0x598c8c6c4f21L;
        long t2 = baseA ^ 0x2914b796a96dL;
        long t3 = baseA ^ 0x2de7d5aa3c05L;
        long t4 = baseA ^ 0x5fddd46f0400L;
        long t5 = baseA ^ 0x1b4f0f818220L;
        long t6 = baseA ^ 0xdfca3fe07aL;
        long t7 = baseA ^ 0x131c0a3d1d19L;
        long t8 = baseA ^ 0x7ce7a28a68c0L;

        EncryptedStrings.requireNonNull(new Object[]{Long.valueOf(t1), vault, decryptString(25971, baseA ^ 0x4a1131586112f165L)});

        int stage = ServiceLocator.modeCode();

        EncryptedStrings.requireNonNull(new Object[]{Long.valueOf(t1), reg, decryptString(6736, baseA ^ 0x29d06db0337f0e43L)});

        ServiceLocator loc = ServiceLocator.fromContext(new Object[]{reg, Long.valueOf(t3)});
        Catalog catalog = loc.resolveCatalog(new Object[]{Long.valueOf(t2)});

        if (stage != 0) {
            return;
        }
        if (catalog == null) {
            logger.send(new Object[]{Long.valueOf(t5), decryptString(17740, baseA ^ 0x1335931ffc0ad150L)});
            return;
        }
        Notification notification = loc.resolveSample(new Object[]{Long.valueOf(t8)});
        if (notification == null) {
            logger.send(new Object[]{Long.valueOf(t5), decryptString(3310, baseA ^ 0x138599fbc2bb98f7L)});
            return;
        }
        Label label = loc.resolveLabel(new Object[]{Long.valueOf(t4)});
        if (label == null) {
            logger.send(new Object[]{Long.valueOf(t5), decryptString(27563, baseA ^ 0x55d1897216a1ffa0L)});
            return;
        }

        SampleIterator iter = vault.newSampleIterator(new Object[]{Long.valueOf(t6), decryptString(15833, baseA ^ 0xe2244d6351b29cbL)});
        processEntries(new Object[]{iter, catalog, label, notification, Long.valueOf(t7)});

        int result;
        if (baseA < 0L) {
            result = DecodeException.isPending() ? 1 : 0;
        } else {
            int size = catalog.size(new Object[0]);
            if (baseA <= 0L) {
                result = size;
            } else {
                // A non-empty catalog gets a second pass over another sample set
                if (size > 0) {
                    iter = vault.newSampleIterator(new Object[]{Long.valueOf(t6), decryptString(21735, baseA ^ 0x3569f6d94ea5c0f2L)});
                    processEntries(new Object[]{iter, catalog, label, notification, Long.valueOf(t7)});
                }
                result = DecodeException.isPending() ? 1 : 0;
            }
        }

        if (baseA >= 0L) {
            if (result != 0) {
                return;
            }
            stage++;
            result = stage;
        }
        ServiceLocator.setMode(result);
    }

    private void processEntries(Object[] args) {
        SampleIterator iter = (SampleIterator) args[0];
        Catalog catalog = (Catalog) args[1];
        Label label = (Label) args[2];
        Notification notification = (Notification) args[3];
        long baseB = ((Long) args[4]).longValue();
        long t1 = baseB ^ seed;
        int shift = (int) ((t1 ^ 0x3c734186e01dL) >>> 48);
        long mask16 = ((t1 ^ 0x3c734186e01dL) << 16) >>> 16;
        long t2 = t1 ^ 0xa076a8a57d5L;
        long t3 = t1 ^ 0x5e81e6e4a461L;
        long t4 = t1 ^ 0x5b26c614a5b9L;
        long t5 = t1 ^ 0xa6ef08bf17aL;
        long t6 = t1 ^ 0x6e06ea972376L;
        long t7 = t1 ^ 0x29d6426e9145L;
        long t8 = t1 ^ 0x63bd521db3d4L;
        long t9 = t1 ^ 0x3e9c90985b7L;

        int stage = ServiceLocator.modeCode();
        boolean stop = false;
        while ((!stop && iter.hasNext()) || t1 < 0L) {
            Item item = iter.next(new Object[]{Long.valueOf(t4)});
            try {
                Iterator it = catalog.select(new Object[]{Long.valueOf(t2), item, label}).iterator();
                boolean more = it.hasNext();
                while (more) {
                    Event event = (Event) it.next();
                    boolean stopEvents;
                    try {
                        catalog.attach(new Object[]{event, Long.valueOf(t8), label});
                        notification.publish(new Object[]{Long.valueOf(t9), event});
                        boolean accepted = stage != 0;
                        if (!accepted) {
                            more = logger.acquire(new Object[]{Long.valueOf(t3)});
                            if (t1 < 0L) {
                                continue;
                            }
                            accepted = more;
                        }
                        if (accepted) {
                            logger.send(new Object[]{Long.valueOf(t5), new StringBuilder().append(decryptString(23687, t1 ^ 0x72e5c2b17cc5bbc2L)).append(describe(new Object[]{event, Integer.valueOf((int) (short) shift), Long.valueOf(mask16)})).append("]").toString()});
                        }
                        stopEvents = stage != 0;
                    } catch (CacheException e) {
                        boolean already = stage != 0 || logger.contains(new Object[]{Long.valueOf(t7)});
                        if (stage == 0 && t1 < 0L) {
                            stopEvents = already;
                        } else {
                            if (already) {
                                logger.log(new Object[]{new StringBuilder().append(decryptString(25630, t1 ^ 0x379d6cc0cb15035aL)).append(describe(new Object[]{event, Integer.valueOf((int) (short) shift), Long.valueOf(mask16)})).append(decryptString(14326, t1 ^ 0x3d8a9f14a9ffd0b1L)).append(e.getMessage()).toString(), t6});
                            }
                            stopEvents = stage != 0;
                        }
                    }
                    if (stopEvents) {
                        break;
                    }
                    more = it.hasNext();
                }
                if (t1 < 0L) {
                    return;
                }
                stop = stage != 0;
            } catch (CacheException e) {
                boolean already = stage != 0 || logger.contains(new Object[]{Long.valueOf(t7)});
                if (stage == 0 && t1 <= 0L) {
                    stop = already;
                } else {
                    if (already) {
                        logger.log(new Object[]{new StringBuilder().append(decryptString(24468, t1 ^ 0xfd6f15dc46938d4L)).append(item).append(decryptString(25415, t1 ^ 0x353031ba2675040cL)).append(e.getMessage()).toString(), t6});
                    }
                    stop = stage != 0;
                }
            }
        }
    }

    private static String describe(Object[] args) {
        Event event = (Event) args[0];
        long baseB = seed ^ (((long) ((Integer) args[1]).intValue() << 48) | (((Long) args[2]).longValue() << 16) >>> 16);
        StringBuilder sb = new StringBuilder();
        int stage = ServiceLocator.getMode();
        sb.append(event.getName(new Object[0]));
        sb.append(decryptString(20755, baseB ^ 0x7cf116b5be063807L));
        String text = event.getText(new Object[0]);
        if (stage == 0) {
            return text;
        }
        if (text != null) {
            // Long texts are cut to 100 characters
            if (text.length() > 100) {
                text = text.substring(0, 100) + decryptString(26316, baseB ^ 0x19bce81474a98fc2L);
            }
            sb.append(text);
        }
        sb.append("\"");
        sb.append(decryptString(16677, baseB ^ 0x5082ea02201a839L));
        sb.append(Integer.toString(event.getLength(new Object[0])));
        sb.append(decryptString(6071, baseB ^ 0x63460dc67e787ea8L));
        sb.append(event.getOffset(new Object[0]));
        sb.append(decryptString(10516, baseB ^ 0xc98609ca042c004L));
        sb.append(event.getSource(new Object[0]));
        sb.append(decryptString(32743, baseB ^ 0x172609de79ab16f4L));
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
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) ((key << (i * 8)) >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[18];
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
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
            throw rethrow(t);
        }
    }

    private static Exception wrap(Exception cause) {
        return cause;
    }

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
            int index = ((int) (key & 32767)) ^ id ^ 0x3179;
            if (cache[index] == null) {
                Object[] cipherSet;
                try {
                    Long threadId = Long.valueOf(Thread.currentThread().getId());
                    cipherSet = (Object[]) threadArgs.get(threadId);
                    if (cipherSet == null) {
                        cipherSet = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        threadArgs.put(threadId, cipherSet);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/bq", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) ((int) (key >>> 56));
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((int) ((key << (i * 8)) >>> 56));
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherSet[1]).generateSecret(keySpec);
                ((Cipher) cipherSet[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherSet[2]);
                cache[index] = decodeBytes(((Cipher) cipherSet[0]).doFinal(strings[index].getBytes("ISO-8859-1")));
            }
            return cache[index];
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
