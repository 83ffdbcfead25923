/*
 * A RouteResolver that returns one Config2, fixed when it is built, from every selectEndpoint
 * call. The constructor checks the endpoint through Checks.requireNonNull, with a message
 * decrypted once in the static initializer. Constructor keys are XORed with keySeed and constants
 * before going to the superclass and to the check. apply records a volatile flag.
 */
package Brinotia;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Immutable(value = Mutability.IMMUTABLE_CONDITIONAL)
public class SessionHandler extends RouteResolver {

    /**
     * Set once after the non-null check and returned by every selectEndpoint call.
     */
    private final Config2 handler;

    private static final long keySeed = KeyDerivation
            .combine(2053661881647453846L, -6400493337755542682L, null)
            .step(115480772592836L);

    /**
     * Decrypted and interned once in the static initializer, then used as the message for the null
     * check on the endpoint.
     */
    private static final String emptyKeyHash;

    static {
        try {
            long seed = keySeed ^ 0x1f511fd75df9L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // the DES key is the big-endian byte form of the seed
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            emptyKeyHash = decodeUtf8(cipher.doFinal("".getBytes("ISO-8859-1")))
                    .intern();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public SessionHandler(Config2 endpoint, Locator locator, long key) {
        // The superclass receives keySeed ^ key ^ constant together with the locator.
        super(
                keySeed ^ key ^ 0x17f430b9e069L,
                locator);
        long checkKey = keySeed ^ key ^ 0x5153607e170aL;
        String message = emptyKeyHash;
        // requireNonNull reads its arguments as key, endpoint and message at indices 0, 1 and 2.
        Object[] checkArgs = new Object[3];
        checkArgs[2] = message;
        checkArgs[1] = endpoint;
        checkArgs[0] = checkKey;
        handler = (Config2) Checks.requireNonNull(checkArgs);
    }

    /**
     * Returns the configured handler.
     */
    @Override
    protected Config2 selectEndpoint(Object[] args)
            throws DecodeException {
        Config2 endpoint = (Config2) args[0];
        Connection connection = (Connection) args[1];
        long context = (long) args[2];
        Context retry = (Context) args[3];
        // Returns the same handler whatever the arguments hold.
        return handler;
    }

    /**
     * volatile, so a value written by apply is seen by other threads that read it later.
     */
    private volatile boolean applied;

    /** Arguments: whether a handler has finished its work on this session. */
    public void apply(Object[] args) {
        // args[0] must be a Boolean; a null would throw NullPointerException on unboxing.
        applied = (Boolean) args[0];
    }

    public SessionHandler(char keyHigh, int keyMiddle, char keyLow, Config2 endpoint) {
        this(
                endpoint,
                null,
                ((long) keyHigh << 48 | (long) keyMiddle << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^
                        keySeed ^ 0x4a0e53644c80L);
    }

    /**
     * Decodes modified UTF-8 bytes; an incomplete trailing three-byte sequence is skipped.
     */
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int value;
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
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
     * Lets the static initializer rethrow checked exceptions without declaring them.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
