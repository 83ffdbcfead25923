/*
 * Runs over the fractions of a session's current item. For each fraction whose lowercased name has
 * an entry in the lookup, it installs a HashedStreamTransform on the session and registers three
 * strings. Depending on mode and strict, a fraction with no entry is either skipped or rejected
 * with a DecodeException. All names and messages come from a DES/CBC string table that the static
 * initializer fills and decryptString decrypts lazily into decodedCache. Each constructor folds
 * its key arguments into one long XORed with keySeed, and execute derives a separate key for each
 * downstream call from its own key argument.
 */
package Brinotia;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Immutable(value = Mutability.IMMUTABLE_CONDITIONAL)
public class EntryProcessor implements Operation {

    /**
     * Assigned once at the end of the static initializer, after names and decodedCache exist,
     * because decryptString reads both.
     */
    public static final String label;
    /**
     * Holds the lookup passed in, or a default of three named entries built when mode is nonzero
     * and no lookup was given.
     */
    private final Lookup<Entry> entries;
    /**
     * A fraction with no entry is passed over without an exception only when this is true and mode
     * is nonzero.
     */
    private final boolean strict;

    /**
     * Computed once at class load; every constructor and the static initializer XOR it with a
     * constant before use.
     */
    private static final long keySeed = KeyDerivation
            .combine(-3527467811678024224L, 3270933847862045559L, null)
            .step(128704409745239L);
    // encrypted string table and its lazily decrypted counterpart
    private static final String[] names;
    /**
     * Same length as names; slot i holds the decrypted form of names[i] after decryptString first
     * asks for it.
     */
    private static final String[] decodedCache;
    // per-thread cipher, key factory and IV
    private static final Map cipherCache = new HashMap<>(13);

    static {
        try {
            long seed = keySeed ^ 0x796488719070L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The key is the seed in big-endian byte order, so a seed of 0x0102030405060708 gives
            // the bytes 01 to 08.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes, and the unsigned shift by 56 keeps
                // byte i; for i = 1 that is 0x02 in the example above.
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            String[] decoded = new String[9];
            int count = 0;
            // the table is stored in two parts, each a run of length-prefixed encrypted chunks
            String data = "";
            int dataLength = ""
                    .length();
            // A char used as a number: the length of the next chunk, which the data itself
            // supplies after the first chunk.
            char chunkLength = '0';
            int position = -1;
            boolean secondPart = false;
            while (true) {
                // Steps past the length char so the chunk starts just after it.
                position++;
                String chunk = data.substring(position, position + chunkLength);
                // Each chunk is decrypted, decoded and interned into the next free slot of the
                // table.
                decoded[count++] = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                // Moves past the chunk; if data remains, the char found there is the next chunk's
                // length.
                if ((position += chunkLength) < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                // Switches to the second part, whose first chunk has a fixed length of 16.
                data = "";
                dataLength = ""
                        .length();
                chunkLength = '\u0010';
                position = -1;
                secondPart = true;
            }
            names = decoded;
            decodedCache = new String[9];
            label = decryptString(26183, 0x7c1ce0487abab34aL ^ seed);
        } catch (Throwable thrown) {
            // Any failure escapes unchecked, so class initialization fails.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Creates instance.
     *
     * @param lookup map to lookup entries, built with defaults when null
     */
    public EntryProcessor(int keyHigh, Lookup lookup, int keyMiddle, boolean strict, short keyLow) {
        // keyHigh fills bits 63 to 32, the low 16 bits of keyMiddle fill bits 31 to 16, and keyLow
        // fills bits 15 to 0; for example 1, 2, 3 pack to 0x0000000100020003 before the XOR.
        long key = ((long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ keySeed;
        long providerKey = key ^ 0x44b51f6ee4L;
        int mode = ServiceLocator.getMode();
        Lookup result = lookup;
        // When mode is zero, or a lookup is given, the argument is kept as it is.
        if (mode != 0 && result == null) {
            Provider provider = Provider.start(new Object[0]);
            String firstName = decryptString(23835, 0x98127ba63a32ad0L ^ key);
            BasicEntry firstEntry = BasicEntry.create(new Object[0]);
            // Each map call adds one name, key and entry, and build at the end produces the
            // lookup.
            Provider withFirst = provider.map(new Object[]{firstName, providerKey, firstEntry});
            String secondName = decryptString(32491, 0x5b5a073e86a5092dL ^ key);
            BasicEntry secondEntry = BasicEntry.create(new Object[0]);
            Provider withSecond = withFirst.map(new Object[]{secondName, providerKey, secondEntry});
            String thirdName = decryptString(31978, 0x4923bd0f74118b2eL ^ key);
            DefaultEntry thirdEntry = DefaultEntry.defaults(new Object[0]);
            result = withSecond.map(new Object[]{thirdName, providerKey, thirdEntry}).build(new Object[0]);
        }
        entries = result;
        this.strict = strict;
    }

    public EntryProcessor(boolean strict, long key) {
        // Splits keySeed ^ key ^ constant into the three parts that the primary constructor packs
        // again, so keySeed cancels and that constructor works with key ^ constant.
        this((int) ((keySeed ^ key ^ 0x31525f639954L) >>> 32),
                null,
                (int) ((keySeed ^ key ^ 0x31525f639954L) << 32 >>> 48),
                strict,
                (short) ((keySeed ^ key ^ 0x31525f639954L) << 48 >>> 48));
    }

    public EntryProcessor(long key, Lookup lookup) {
        // Same split with another constant; strict is always true on this path.
        this((int) ((keySeed ^ key ^ 0x18fbfaa9d208L) >>> 32),
                lookup,
                (int) ((keySeed ^ key ^ 0x18fbfaa9d208L) << 32 >>> 48),
                true,
                (short) ((keySeed ^ key ^ 0x18fbfaa9d208L) << 48 >>> 48));
    }

    public EntryProcessor(int keyHigh, int keyMiddle, byte keyLow) {
        // Packs keyHigh into bits 63 to 32, the low 24 bits of keyMiddle into bits 31 to 8 and
        // keyLow into bits 7 to 0; the keySeed XOR here cancels the one in the next constructor.
        this(((long) keyHigh << 32 | (long) keyMiddle << 40 >>> 32 | (long) keyLow << 56 >>> 56) ^ keySeed ^ 0x5ad6260e28f2L, null);
    }

    /**
     * Installs a hashed stream transform for every fraction of the active item.
     *
     * @throws DecodeException if a fraction has no entry and unknown fractions are not accepted
     */
    @Override
    public void execute(Object[] args)
            throws DecodeException, IOException {
        try {
            // args holds the session, the context and a Long key, in that order.
            Context2 session = (Context2) args[0];
            Context context = (Context) args[1];
            long key = (Long) args[2];
            // Each downstream call gets its own key: the argument key XOR a fixed constant.
            long locatorKey = key ^ 0x2de7d5aa3c05L;
            long resolveKey = key ^ 0x253e12c14fd6L;
            int resolveKeyHigh = (int) (resolveKey >>> 32);
            long resolveKeyLow = resolveKey << 32 >>> 32;
            long transformKey = key ^ 0x48ffa750bb18L;
            long lookupKey = key ^ 0x3565ea18f937L;
            long readKey = key ^ 0x75c3f01c4d67L;
            long itemKey = key ^ 0x2e725eae1d5eL;
            long fractionsKey = key ^ 0x3f99625dbca0L;
            long registerKey = key ^ 0x6c2a6d14cde2L;
            int mode = ServiceLocator.getMode();
            ItemSource source = session.getSource(new Object[0]);
            ServiceLocator locator = ServiceLocator.fromContext(new Object[]{context, locatorKey});
            ActiveItems fraction = locator.resolveActiveItems(new Object[]{resolveKeyHigh, resolveKeyLow});
            // Nothing is done when the resolved active items are not active.
            if (!fraction.isActive(new Object[0])) {
                return;
            }
            // With mode nonzero, the method also returns early when there is no source, nothing is
            // read or there is no item; with mode zero these checks are skipped.
            if (key >= 0L && mode != 0 && source == null) {
                return;
            }
            if (mode != 0 && source.read(new Object[]{readKey}) == 0L) {
                return;
            }
            Item query = source.getItem(new Object[]{itemKey});
            if (mode != 0 && query == null) {
                return;
            }
            GenericTrace[] branches = query.getFractions(new Object[]{fractionsKey});
            int index = 0;
            boolean more;
            do {
                if (index >= branches.length) {
                    return;
                }
                GenericTrace branch = branches[index];
                // Locale.ROOT keeps the lookup key the same whatever the default locale is.
                String name = branch.getName(new Object[0]).toLowerCase(Locale.ROOT);
                Entry entry = (Entry) entries.get(new Object[]{lookupKey, name});
                if (key <= 0L) {
                    // the same fraction is retried without advancing
                    more = mode != 0;
                    continue;
                }
                // The transform wraps the session's current source together with the fraction's
                // entry and is installed before the three registrations.
                if (mode != 0 && entry != null) {
                    HashedStreamTransform hashing = new HashedStreamTransform(
                            session.getSource(new Object[0]),
                            entry,
                            transformKey);
                    session.install(new Object[]{hashing});
                    session.register(new Object[]{registerKey, decryptString(12569, 0x7723597c44116b70L ^ key)});
                    session.register(new Object[]{registerKey, decryptString(28537, 0xe1c0edf19553515L ^ key)});
                    session.register(new Object[]{registerKey, decryptString(5071, 0x44dd894564f3c9a2L ^ key)});
                } else if (!decryptString(21491, 0x2bdfcd435b63899dL ^ key).equals(name) && (mode == 0 || !strict)) {
                    throw new DecodeException(decryptString(25567, 0x5d9f8bb52626b9b0L ^ key)
                            + branch.getName(new Object[0]));
                }
                index++;
                // With mode zero the loop stops after the first fraction.
                more = mode != 0;
            } while (more);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decodes modified UTF-8 bytes; an incomplete trailing three-byte sequence is skipped.
     */
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        // Sized to the byte count, an upper bound because every char uses at least one byte.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int value;
            // Bytes below 0xC0 become one char each.
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                char combined = (char) (high | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                char combined = (char) (middle | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * Decrypts and caches an entry of the string table; the seed selects the entry and forms the DES key.
     */
    private static String decryptString(int id,
            long seed) {
        try {
            // The index is id XOR the low 15 bits of seed XOR 0x7f0d, and it must land from 0 to 8
            // within the table.
            int index = id ^ (int) (seed & 0x7fffL) ^ 0x7f0d;
            if (decodedCache[index] == null) {
                Object[] cipher;
                try {
                    // Cipher objects are reused per thread, keyed by the thread's id.
                    Long threadId = Thread.currentThread().getId();
                    cipher = (Object[]) cipherCache.get(threadId);
                    if (cipher == null) {
                        cipher = new Object[3];
                        cipher[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipher[1] = SecretKeyFactory.getInstance("DES");
                        cipher[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cipher);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("Brinotia/gu", ex);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (seed >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (seed << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey key = ((SecretKeyFactory) cipher[1]).generateSecret(keySpec);
                ((Cipher) cipher[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) cipher[2]);
                // ISO-8859-1 turns each char from 0 to 255 back into one byte, recovering the
                // encrypted bytes.
                byte[] enc = names[index].getBytes("ISO-8859-1");
                decodedCache[index] = decodeUtf8(((Cipher) cipher[0]).doFinal(enc));
            }
            return decodedCache[index];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without declaring it; the erased cast cannot
     * fail, and the return type lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
