/*
 * Keeps hit and miss counters as AtomicLongs plus four InvocationStats instances, reachable
 * through package getters and public count methods. Each record method XORs its Long argument with
 * the static cipherSeed and a constant of its own, then passes the result to that stats object's
 * getAverage. The labels used by toString are stored as DES ciphertext. The static block decrypts
 * the stored blocks into encodedStrings, and decodeString later decrypts one entry on demand and
 * caches it in decodedStrings.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class StatsRecorder {
    /**
     * hits and misses are AtomicLongs, so updates from several threads need no lock; the getters
     * return these same objects, not snapshots.
     */
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();
    private final InvocationStats latency = new InvocationStats();
    private final InvocationStats sizes = new InvocationStats();
    private final InvocationStats errors = new InvocationStats();
    private final InvocationStats waits = new InvocationStats();

    StatsRecorder() {
    }

    // Getter para hits
    AtomicLong getHits(Object[] args) {
        return hits;
    }

    // Getter para misses
    AtomicLong getMisses(Object[] args) {
        return misses;
    }

    // Getter para latency
    InvocationStats getLatency(Object[] args) {
        return latency;
    }

    // Getter para sizes
    InvocationStats getSizes(Object[] args) {
        return sizes;
    }

    // Getter para errors
    InvocationStats getErrors(Object[] args) {
        return errors;
    }

    // Getter para waits
    InvocationStats getWaits(Object[] args) {
        return waits;
    }

    // Obtiene cantidad de hits
    public long getHitCount(Object[] args) {
        return hits.get();
    }

    // Obtiene cantidad de misses
    public long getMissCount(Object[] args) {
        return misses.get();
    }

    // Obtiene total de latency
    public long getLatencyTotal(Object[] args) {
        // Delegates to the latency stats' getCount with an empty argument array; the other total
        // methods follow this pattern for their own stats object.
        return latency.getCount(new Object[0]);
    }

    // Registra una latency; el argumento llega cifrado con la clave de la clase
    public long recordLatency(Object[] args) {
        long value = (Long) args[0];
        long key = cipherSeed ^ value ^ 0x74c9f269bde5L;
        // The value from getAverage is returned as is; recordSize, recordError and recordWait
        // repeat this XOR-then-delegate shape with different constants.
        return latency.getAverage(new Object[]{key});
    }

    // Obtiene total de size
    public long getSizeTotal(Object[] args) {
        return sizes.getCount(new Object[0]);
    }

    // Registra un size
    public long recordSize(Object[] args) {
        long value = (Long) args[0];
        long key = cipherSeed ^ value ^ 0x5cd10775f4bbL;
        return sizes.getAverage(new Object[]{key});
    }

    // Obtiene total de errors
    public long getErrorTotal(Object[] args) {
        return errors.getCount(new Object[0]);
    }

    // Registra un error
    public long recordError(Object[] args) {
        long value = (Long) args[0];
        long key = cipherSeed ^ value ^ 0x73b6531b623eL;
        return errors.getAverage(new Object[]{key});
    }

    // Obtiene total de waits
    public long getWaitTotal(Object[] args) {
        return waits.getCount(new Object[0]);
    }

    // Registra una wait
    public long recordWait(Object[] args) {
        long value = (Long) args[0];
        long key = cipherSeed ^ value ^ 0x28e7a7e4f67L;
        return waits.getAverage(new Object[]{key});
    }

    @Override
    public String toString() {
        // Each label's key is this base XORed with a further constant, and decodeString uses that
        // key both to choose the array slot and as the DES key.
        long key = cipherSeed ^ 0x3125c5521b64L;
        StringBuilder builder = new StringBuilder();
        builder.append(decodeString(14344, key ^ 0xf0b85ffe9f71d30L)).append(hits).append(decodeString(7607, key ^ 0x53d8a042ca38b88eL)).append(misses)
                .append(decodeString(5399, key ^ 0x133eda232c96302aL)).append(latency).append(decodeString(20186, key ^ 0x79024d3bfb1febe6L)).append(sizes)
                .append(decodeString(32453, key ^ 0x20ff0c3cdf425bfbL)).append(errors).append(decodeString(4955, key ^ 0x460019a193873664L)).append(waits)
                .append("]");
        return builder.toString();
    }



    /**
     * Static fields initialize in textual order, so cipherSeed is set before the static block
     * below and before any decodeString call.
     */
    private static final long cipherSeed = KeyDerivation.create(7146335738839056790L, 440429843050152977L, null).derive(16532991018342L);
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    private static String decodeString(int index, long key) {
        // The slot index mixes the caller's index, the low 15 bits of key and a fixed constant,
        // and it must land in 0..5 for the six-entry arrays.
        int seed = index ^ ((int) key & Short.MAX_VALUE) ^ 0x3d23;
        return decode(seed, key, encodedStrings, decodedStrings);
    }



    private static String decodeUtf8(byte[] b) {
        // Each input byte yields at most one char, so b.length is enough room and j marks the used
        // length.
        char[] out = new char[b.length];
        int j = 0;

        for (int i = 0; i < b.length; ++i) {
            int c = b[i] & 0xFF;
            // Bytes below 0xC0, meaning ASCII and stray continuation bytes, are copied through
            // unchanged.
            if (c < 0xC0) {
                out[j++] = (char) c;
            } else if (c < 0xE0) {
                // Two-byte form: for example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                out[j++] = (char) ((c & 0x1F) << 6 | (b[++i] & 0x3F));
            } else if (i < b.length - 2) {
                out[j++] = (char) ((c & 0xF) << 12 | (b[++i] & 0x3F) << 6 | (b[++i] & 0x3F));
            }
        }

        return new String(out, 0, j);
    }

    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and fixed IV, so each thread
     * keeps its own Cipher instance.
     */
    private static final Map threadCiphers = new HashMap(13);

    // Descifra la cadena indicada con un cifrador por hilo y la guarda en caché
    private static String decode(int offset, long seed, String[] encoded, String[] decoded) {
        try {
            // Once a slot is filled, later calls return the cached string without using the key.
            if (decoded[offset] == null) {
                Object[] crypto;
                try {
                    Long threadId = Thread.currentThread().getId();
                    crypto = (Object[]) threadCiphers.get(threadId);
                    if (crypto == null) {
                        crypto = new Object[3];
                        crypto[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        crypto[1] = SecretKeyFactory.getInstance("DES");
                        crypto[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, crypto);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/dj", e);
                }

                byte[] keyData = new byte[8];

                // The key bytes are the seed's eight bytes, most significant first; for example,
                // 0x0102030405060708 becomes 01 02 03 04 05 06 07 08.
                keyData[0] = (byte) (seed >>> 56);

                for (int i = 1; i < 8; ++i) {
                    keyData[i] = (byte) (seed << i * 8 >>> 56);
                }

                SecretKey key = ((SecretKeyFactory) crypto[1]).generateSecret(new DESKeySpec(keyData));
                ((Cipher) crypto[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) crypto[2]);

                // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, which turns the
                // String back into raw ciphertext.
                byte[] bytes = encoded[offset].getBytes("ISO-8859-1");
                decoded[offset] = decodeUtf8(((Cipher) crypto[0]).doFinal(bytes));
            }

            return decoded[offset];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows any Throwable, checked or not, without wrapping it, because the cast to T is
     * unchecked; the RuntimeException return type only lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Descifra los bloques de cadenas, cada uno precedido por su longitud
    static {
        try {
            long tableKey = cipherSeed ^ 0x6169d286a26eL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (tableKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (tableKey << i * 8 >>> 56);
            }
            SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyData));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            String[] result = new String[6];
            int index = 0;
            // Each storage string holds ciphertext chunks: the first is 40 chars long, since '('
            // is 40, and each later chunk is preceded by one char that gives its length.
            for (String storage : new String[]{"", ""}) {
                int length = storage.length();
                char size = '(';
                int j = -1;
                while (true) {
                    j++;
                    String chunk = storage.substring(j, j + size);
                    byte[] chunkBytes = chunk.getBytes("ISO-8859-1");
                    // Each decrypted chunk becomes the next result entry, which decode later
                    // treats as ciphertext and decrypts again.
                    result[index++] = decodeUtf8(cipher.doFinal(chunkBytes)).intern();
                    if ((j += size) >= length) {
                        break;
                    }
                    // Reads the length char; the j++ at the top of the loop then steps past it to
                    // the chunk.
                    size = storage.charAt(j);
                }
            }
            encodedStrings = result;
            // Starts with every slot empty; decode fills each slot on first use.
            decodedStrings = new String[6];
        } catch (Throwable e) {
            // Any failure here aborts class initialization, so the class cannot be used.
            throw sneakyThrow(e);
        }
    }
}
