/*
 * Keeps cached records only as byte arrays. put serializes a value with Java serialization and
 * stores the bytes under a key that keyFor normalizes, and get deserializes a new copy from those
 * bytes. Every public operation takes its arguments as an Object array plus a long, and XORs that
 * long with fixed constants to derive the keys it passes to the logger, weigher and string lookup.
 * Log and check messages are stored encrypted: the static initializer loads them into
 * encryptedStrings, and decrypt decodes each one the first time it is asked for and then caches
 * it.
 */
package Brinotia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import Brinotia.cache.Gradient;

/**
 * A cache which stores serialized objects. These serialized objects are deserialized when an object is retrieved and
 * serialized when an object is added. Consequently, the cache does not hold any references to the objects themselves.
 */
@ThreadSafety(level = Mutability.SAFE)
public class SerializedObjectCache implements Gradient {
    private final Session logger;
    /**
     * Concurrent map from normalized key to serialized bytes; because it holds no live objects,
     * callers never share an instance through the cache.
     */
    private final Map<Config2, byte[]> serializedEntries;
    /**
     * Fixed at construction. keyFor uses it only for keys whose own weight is not positive.
     */
    private final Locator weigher;

    /**
     * Shared base value that each method XORs with its own long argument and a constant to derive
     * keys; the initializer and the constructors use it too.
     */
    private static final long decryptionKey = DecodeManager
            .combine(-3006976279720361782L, 5681552226396509355L, null)
            .step(123018873241331L);

    private static final String[] encryptedStrings;
    /**
     * Same length as encryptedStrings, filled lazily by decrypt; a null slot means that entry has
     * not been decoded yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so decrypt can reuse
     * them on later calls from the same thread.
     */
    private static final Map cipherStates = new HashMap(13);

    static {
        try {
            // The DES key for this bootstrap decryption is packed from this long, most significant
            // byte first.
            long state = decryptionKey ^ 0x2f5469af8dbfL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory dkf = SecretKeyFactory.getInstance("DES");
            byte[] encodedKey = new byte[8];
            encodedKey[0] = (byte) (state >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then right by 56 isolates byte i from the top; for
                // 0x0102030405060708 the bytes come out as 01, 02 … 08.
                encodedKey[i] = (byte) (state << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, dkf.generateSecret(new DESKeySpec(encodedKey)),
                    new IvParameterSpec(new byte[8]));

            // The strings are stored as length-prefixed encrypted chunks.
            String[] strings = new String[7];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            // The first chunk length is given directly; each later length is read from the
            // character just after the previous chunk.
            char chunkLength = '(';
            int offset = -1;
            outer: while (true) {
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                int pass = -1;
                while (true) {
                    // Each chunk is taken back to bytes one char per byte through ISO-8859-1,
                    // decrypted, decoded as UTF-8, and interned.
                    String decoded = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // The default branch handles the first data string and then switches to the
                    // second one with pass 0; case 0 finishes the second string and publishes both
                    // arrays.
                    switch (pass) {
                        case 0:
                            strings[count++] = decoded;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                break;
                            }
                            encryptedStrings = strings;
                            decryptedStrings = new String[7];
                            break outer;
                        default:
                            strings[count++] = decoded;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                continue outer;
                            }
                            data = "";
                            length = ""
                                    .length();
                            chunkLength = '\u0018';
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    pass = 0;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Creates a SerializedObjectCache with a given weigher. The weigher defines the "weight" of a key. If no weigher
     * is given, {@link DefaultLocator#INSTANCE} is used.
     */
    public SerializedObjectCache(Locator weigher, long l) {
        try {
            // Derives the logger key, and the logger is created for this class with that key.
            long loggerKey = decryptionKey ^ l ^ 0x3f6a3864522dL;
            this.logger = ContextFactory.getLogger(new Object[]{ this.getClass(), Long.valueOf(loggerKey) });
            Marker[] markers = MarkerRegistry.active();
            this.serializedEntries = new ConcurrentHashMap<>();
            Locator chosen = weigher;
            // A null weigher is replaced by the default only when no markers are active; otherwise
            // the given value is kept, even if it is null.
            if (markers == null) {
                chosen = weigher != null ? weigher : DefaultLocator.INSTANCE;
            }
            this.weigher = chosen;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public SerializedObjectCache(long l) {
        // Passes a null weigher, so the default locator is chosen when no markers are active.
        this(null, decryptionKey ^ l ^ 0x40daba446032L);
    }

    /**
     * Returns the key itself if it already has a weight > 0. Else a copy of the key gets weighed, using the given
     * weigher; if weighing fails, the key itself is returned.
     */
    protected Config2 keyFor(Object[] args) {
        try {
            long l = decryptionKey ^ ((Long) args[0]).longValue();
            Config2 k = (Config2) args[1];
            long packed = l ^ 0x14018f077b63L;
            // The high 32 bits become the Config2 constructor key and the low 32 bits its salt;
            // for packed 0x0000000500000007 these are 5 and 7.
            long constructorKey = packed >>> 32;
            int constructorSalt = (int) (packed << 32 >>> 32);
            long weighKey = l ^ 0x712c9977c440L;
            Marker[] markers = MarkerRegistry.active();
            // Keys are returned unchanged whenever markers are active or the key already carries a
            // positive weight, so no copy is made in those cases.
            if (markers != null) {
                return k;
            }
            if (k.getWeight(new Object[0]) > 0) {
                return k;
            }
            int weight;
            try {
                weight = this.weigher.weigh(new Object[]{ Long.valueOf(weighKey), k });
            } catch (WeighingException e) {
                return k;
            }
            // The copy keeps the identifier and qualifier and replaces only the weight, so equal
            // inputs map to the same stored entry.
            return new Config2(constructorKey, k.getIdentifier(new Object[0]), weight, k.getQualifier(new Object[0]),
                    constructorSalt);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public void put(Object[] args) {
        try {
            Config2 k = (Config2) args[0];
            long l = ((Long) args[1]).longValue();
            Record v = (Record) args[2];
            long checkKey = l ^ 0x6085a44b5c24L;
            long warnCheckKey = l ^ 0x76a931c9c43eL;
            long warnKey = l ^ 0x224627a69125L;
            long lookupKey = l ^ 0x52466a21b18fL;
            long errorCheckKey = l ^ 0x1fe9543f11aL;
            long errorKey = l ^ 0x42be850effe1L;
            Marker[] markers = MarkerRegistry.active();
            // Checks the key for null before anything else, using a decrypted message.
            EncryptedStrings.requireNonNull(new Object[]{
                Long.valueOf(checkKey), k, decrypt(8908, 0x30c3ea53ca522d2aL ^ l) });
            // A null value is skipped only when no markers are active; otherwise it continues to
            // the checks below.
            if (markers == null && v == null) {
                return;
            }
            boolean serializable = v instanceof Serializable;
            boolean report;
            // Values are stored only when the long is positive, no markers are active and the
            // value is Serializable; any other combination ends in at most a warning.
            if (l > 0 && markers == null) {
                if (serializable) {
                    try {
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(bout);
                        oos.writeObject(v);
                        oos.close();
                        // The stored entry is keyed by keyFor's normalized key, the same key that
                        // get and remove look up.
                        this.serializedEntries.put(keyFor(new Object[]{
                            Long.valueOf(lookupKey), k }), bout.toByteArray());
                        return;
                    } catch (IOException e) {
                        if (this.logger.isErrorEnabled(new Object[]{ Long.valueOf(errorCheckKey) })) {
                            this.logger.error(new Object[]{
                                decrypt(24468, 0x15f22ff15758d076L ^ l),
                                e,
                                Long.valueOf(errorKey) });
                        }
                        // A value that fails to serialize is logged at most and never stored, so
                        // the map keeps any earlier entry for that key.
                        return;
                    }
                }
                report = this.logger.isWarnEnabled(new Object[]{ Long.valueOf(warnCheckKey) });
            } else {
                // When the long is not positive or markers are active, the warning is sent only
                // for Serializable values.
                report = serializable;
            }
            if (!report) {
                return;
            }
            this.logger.warn(new Object[]{
                Long.valueOf(warnKey),
                decrypt(21936, 0x3948d9338cea5a51L ^ l)
                    + v.getClass()
                    + decrypt(13260, 0x5c0b7151d00b3c2fL ^ l) });
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public Record get(Object[] args) {
        try {
            long l = ((Long) args[0]).longValue();
            Config2 k = (Config2) args[1];
            long checkKey = l ^ 0x23f7dd3784b1L;
            long lookupKey = l ^ 0x1134135d691aL;
            long errorCheckKey = l ^ 0x428cec3f298fL;
            long errorKey = l ^ 0x1ccfc722774L;
            Marker[] markers = MarkerRegistry.active();
            EncryptedStrings.requireNonNull(new Object[]{
                Long.valueOf(checkKey), k, decrypt(16843, 0x2dfdb71084696beL ^ l) });
            // A miss leaves bytes null and falls through to return null, the same result as a
            // value that could not be read back.
            byte[] bytes = this.serializedEntries.get(keyFor(new Object[] {
                    Long.valueOf(lookupKey), k }));
            if (bytes != null) {
                try {
                    ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
                    ObjectInputStream ois = new ObjectInputStream(bin);
                    // Each hit builds a new object graph from the bytes, so changes to the
                    // returned record never reach the cached copy.
                    Record r = (Record) ois.readObject();
                    ois.close();
                    return r;
                } catch (IOException e) {
                    // A non-positive long sends the markers array straight to the error log;
                    // otherwise a detailed message is logged when markers are active or error
                    // logging is enabled.
                    if (l <= 0) {
                        this.logger.error(markers);
                    } else if (markers != null || this.logger.isErrorEnabled(new Object[]{ Long.valueOf(errorCheckKey) })) {
                        this.logger.error(new Object[]{
                            decrypt(21370, 0x86c4ab148798408L ^ l),
                            e,
                            Long.valueOf(errorKey) });
                    }
                    // Stream errors are logged and reported as a miss; the broken entry stays in
                    // the map.
                    return null;
                } catch (ClassNotFoundException e) {
                    if (l <= 0) {
                        this.logger.error(markers);
                    } else if (markers != null || this.logger.isErrorEnabled(new Object[]{ Long.valueOf(errorCheckKey) })) {
                        this.logger.error(new Object[]{
                            decrypt(2982, 0x2a46234c42de5cd6L ^ l),
                            e,
                            Long.valueOf(errorKey) });
                    }
                    // A class that cannot be loaded is handled like a stream error and also
                    // returns null.
                    return null;
                }
            }
            return null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public void remove(Object[] args) {
        Config2 k = (Config2) args[0];
        long l = ((Long) args[1]).longValue();
        long checkKey = l ^ 0x62420218fdc5L;
        long lookupKey = l ^ 0x5081cc72106eL;
        // Unlike the other operations, this method is not wrapped in the rethrow handler.
        EncryptedStrings.requireNonNull(new Object[]{
            Long.valueOf(checkKey), k, decrypt(16843, 0x2df9ac4d769efcaL ^ l) });
        this.serializedEntries.remove(keyFor(new Object[] {
                Long.valueOf(lookupKey), k }));
    }

    @Override
    public void clear(Object[] args) {
        // The argument array is ignored.
        this.serializedEntries.clear();
    }

    @Override
    public String toString() {
        // The values are byte arrays, so Map.toString prints their array identity strings rather
        // than their contents.
        return serializedEntries.toString();
    }

    /**
     * A minimal UTF-8 decoder handling one-, two- and three-byte sequences; for example bytes C3
     * A9 give (0x03 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int charsI = 0;

        for (int i = 0, length = bytes.length; i < length; i++) {
            int c0 = bytes[i] & 0xff;
            if (c0 < 0xC0) {
                chars[charsI++] = (char) c0;
            } else if (c0 < 0xE0) {
                chars[charsI++] = (char) (((char) (c0 & 0x1F)) << 6 | (char) (bytes[++i] & 0x3F));
            } else if (i < length - 2) {
                chars[charsI++] = (char) (((char) (c0 & 0x0F)) << 12
                        | ((char) (bytes[++i] & 0x3F)) << 6 | (char) (bytes[++i] & 0x3F));
            }
        }
        return new String(chars, 0, charsI);
    }

    private static String decrypt(int id, long key) {
        try {
            // The slot index combines the id, the low 15 bits of the key and a constant, so both
            // arguments must match to reach the intended entry.
            final int index = id ^ (int) (key & 0x7fffL) ^ 0x3984;
            if (SerializedObjectCache.decryptedStrings[index] == null) {
                Object[] cipherParts;

                try {// Fetch the thread bound crypto implementation
                    Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[]) cipherStates.get(threadId);
                    if (null == cipherParts) {
                        cipherParts = new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        };
                        cipherStates.put(threadId, cipherParts);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/jJ", e);
                }
                // The key bytes are packed most significant byte first, just as in the static
                // initializer.
                byte[] encodedKey = new byte[8];
                encodedKey[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; ++i) {
                    encodedKey[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec desKey = new DESKeySpec(encodedKey);
                SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(desKey);
                ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
                byte[] bytes = SerializedObjectCache.encryptedStrings[index].getBytes("ISO-8859-1");
                // The decoded text is cached in its slot, so the cipher work happens at most once
                // for each index unless two threads race on the same empty slot.
                SerializedObjectCache.decryptedStrings[index] = SerializedObjectCache.decodeUtf8(((Cipher) cipherParts[0]).doFinal(bytes));
            }
            return SerializedObjectCache.decryptedStrings[index];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without being declared; callers write
        // throw rethrow(t) because this method never returns normally.
        throw (T) thrown;
    }
}
