/*
 * Builds a Condition2 request configuration by copying a base Condition2 into a RequestBuilder and
 * overriding each setting with the value a Context2 holds under a named parameter. Parameter names
 * are kept as DES ciphertext in ENCRYPTED and are recovered by decrypt, which derives the key from
 * the caller's long key and caches each plain name in DECRYPTED. The static initializer fills
 * ENCRYPTED and sets flags before connect or connectInternal can run. connect derives an inner key
 * and delegates to connectInternal, which splits that key into the per-type keys handed to every
 * Context2 lookup. Whether flags is null decides whether the proxy, local-address and auth-scheme
 * settings are read and applied.
 */
package Brinotia;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Reads connection settings from a {@link Context2} into a {@link Condition2}.
 */
@Deprecated
public final class ConnectionHelper {

    /**
     * The static initializer sets this to a one-element array. connectInternal only tests it
     * against null to choose between its two paths.
     */
    private static String[] flags;
    /**
     * Computed once. Every other key in the class is XORed from it, so changing it changes the key
     * for every encrypted name.
     */
    private static final long KEY = BitShuffleKey.create(-8587220944903311730L, -9027248353413518007L, null).derive(255688791804387L);
    /**
     * Holds ciphertext strings whose chars are raw bytes, read back through ISO-8859-1. It is
     * filled once by the static initializer.
     */
    private static final String[] ENCRYPTED;
    /**
     * A lazy cache of plain names, index-aligned with ENCRYPTED and sized to match it at 15 slots.
     */
    private static final String[] DECRYPTED;
    /**
     * Maps a thread id to that thread's {Cipher, SecretKeyFactory, IV} triple. A Cipher keeps init
     * state, so each thread reuses its own instance instead of sharing one.
     */
    private static final Map CIPHERS;

    static {
        try {
            String[] initialFlags = new String[1];
            CIPHERS = new HashMap<>(13);
            long keyMaterial = KEY ^ 0x28c006f9d34eL;
            setFlags(initialFlags);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Spreads the long into 8 big-endian key bytes. For example, 0x0102030405060708
            // becomes bytes 01 through 08, because each loop step shifts the wanted byte to the
            // top and then takes the top 8 bits.
            keyBytes[0] = (byte) (keyMaterial >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyMaterial << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[15];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            // chunkLength is a char that is used as an int length. Each later chunk's length is
            // the code of the character just before it in data.
            char chunkLength = '8';
            int position = -1;
            // the data holds two segments of length-prefixed encrypted chunks
            outer:
            while (true) {
                position++;
                String chunk = data.substring(position, position + chunkLength);
                int segment = -1;
                while (true) {
                    String decoded = decode(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // Segment -1 reads the first run of chunks, and each chunk restarts the outer
                    // loop. Once that run ends, data is reset, and segment 0 reads the second run
                    // inside this loop. When the second run ends, the arrays are published.
                    switch (segment) {
                        case 0:
                            strings[count++] = decoded;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                break;
                            }
                            ENCRYPTED = strings;
                            DECRYPTED = new String[15];
                            break outer;
                        default:
                            strings[count++] = decoded;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                continue outer;
                            }
                            data = "";
                            dataLength = "".length();
                            chunkLength = '8';
                            position = -1;
                            break;
                    }
                    position++;
                    chunk = data.substring(position, position + chunkLength);
                    segment = 0;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static String decrypt(int index, long key) {
        // The caller's index is not the array slot itself. It is XORed with the low 15 bits of the
        // key and a constant, so a call site must pass the matching index and key pair.
        index ^= (int) (key & 32767L) ^ 17855;

        try {
            // A slot is decrypted only while it is still null. Later calls return the cached
            // string without touching the cipher.
            if (DECRYPTED[index] == null) {
                Object[] cipherParts;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[]) CIPHERS.get(threadId);
                    if (cipherParts == null) {
                        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
                        cipherParts = new Object[]{cipher, keyFactory, iv};
                        CIPHERS.put(threadId, cipherParts);
                    }
                } catch (Exception exception) {
                    // Failure to obtain the DES cipher or key factory is rethrown as an unchecked
                    // exception.
                    RuntimeException wrapped = new RuntimeException("Brinotia/mH", exception);
                    throw wrapped;
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);

                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
                ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
                byte[] encrypted = ENCRYPTED[index].getBytes("ISO-8859-1");
                byte[] plain = ((Cipher) cipherParts[0]).doFinal(encrypted);
                DECRYPTED[index] = decode(plain);
            }

            return DECRYPTED[index];
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Decodes 1-, 2- and 3-byte UTF-8-style sequences into chars. For example, bytes C3 A9 give
     * (3<<6)|0x29 = 0xE9. A 3-byte lead without two following bytes is dropped, and bytes 128 to
     * 191 pass through unchanged.
     */
    private static String decode(byte[] bytes) {
        // Sized to the byte count, which is an upper bound on the number of chars. Only the first
        // count chars are used.
        char[] chars = new char[bytes.length];
        int count = 0;

        for (int index = 0; index < bytes.length; ++index) {
            int lead = bytes[index] & 255;
            char high;
            if (lead < 192) {
                high = (char) lead;
                chars[count++] = high;
            } else if (lead < 224) {
                high = (char) (lead & 31);
                char low = (char) (bytes[++index] & 63);
                int shifted = high << 6;
                char combined = (char) (shifted | low);
                chars[count++] = combined;
            } else if (index < bytes.length - 2) {
                high = (char) (lead & 15);
                char middle = (char) (bytes[++index] & 63);
                char low = (char) (bytes[++index] & 63);
                int combined = high << 12;
                combined |= middle << 6;
                combined = (char) (combined | low);
                chars[count++] = (char) combined;
            }
        }

        return new String(chars, 0, count);
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private ConnectionHelper() {
    }

    /**
     * Expects args[0] to be a Context2 and args[1] to be a Long. Other types fail with
     * ClassCastException. The call always starts from Condition2.DEFAULT.
     */
    public static Condition2 connect(Object[] args) {
        final Context2 context = (Context2) args[0];
        long key = (Long) args[1];
        long innerKey = KEY ^ key ^ 0x203eda440201L;
        Condition2 defaults = Condition2.DEFAULT;
        return connectInternal(new Object[]{context, defaults, innerKey});
    }

    public static Condition2 connectInternal(Object[] args) {
        final Context2 context = (Context2) args[0];
        final Condition2 builder = (Condition2) args[1];
        long key = (Long) args[2];
        // seed feeds every decrypt key below, and each XOR constant gives one lookup kind its own
        // key.
        long seed = KEY ^ key;
        long booleanKey = seed ^ 0x7f079eff1fb6L;
        long intKey = seed ^ 0x2af245efb5c1L;
        long objectKey = seed ^ 0x330850d9dba2L;
        long builderKey = seed ^ 0x61a6d495459dL;
        long longKey = seed ^ 0x6b29ac4b3decL;
        // non-null once the class has been initialized
        String[] currentFlags = getFlags();

        // Works on a builder copy of the base configuration, so builder itself is only read, as
        // the source of fallback values.
        RequestBuilder copy = Condition2.toBuilder(new Object[]{builder, builderKey});
        // Each setting follows the same pattern. A decrypted parameter name is looked up in the
        // context, with the base configuration's current value as the default, and the result goes
        // to the matching setter.
        String name = decrypt(5427, 0x7990ab5b64315639L ^ seed);
        RequestBuilder requestBuilder = copy.setSocketTimeout(new Object[]{
                context.getIntParameter(new Object[]{name, intKey, builder.getSocketTimeout(new Object[0])})});
        name = decrypt(26775, 0x2270e4b685ceab90L ^ seed);
        requestBuilder = requestBuilder.setStaleConnectionCheckEnabled(new Object[]{
                context.getBooleanParameter(new Object[]{booleanKey, name, builder.isStaleConnectionCheckEnabled(new Object[0])})});
        name = decrypt(15984, 0x16c5dd3be2b5fd71L ^ seed);
        requestBuilder = requestBuilder.setConnectTimeout(new Object[]{
                context.getIntParameter(new Object[]{name, intKey, builder.getConnectTimeout(new Object[0])})});
        name = decrypt(3126, 0x86d5fab6e394f34L ^ seed);
        requestBuilder = requestBuilder.setExpectContinueEnabled(new Object[]{
                context.getBooleanParameter(new Object[]{booleanKey, name, builder.isExpectContinueEnabled(new Object[0])})});
        name = decrypt(19784, 0x364a50dac6088e40L ^ seed);
        requestBuilder = requestBuilder.setAuthenticationEnabled(new Object[]{
                context.getBooleanParameter(new Object[]{booleanKey, name, builder.isAuthenticationEnabled(new Object[0])})});
        name = decrypt(924, 0x1b1802ce2414c095L ^ seed);
        requestBuilder = requestBuilder.setCircularRedirectsAllowed(new Object[]{
                context.getBooleanParameter(new Object[]{booleanKey, name, builder.isCircularRedirectsAllowed(new Object[0])})});
        name = decrypt(11570, 0x47f44163817dee3eL ^ seed);
        // The long parameter is narrowed to int, so values outside the int range wrap.
        requestBuilder = requestBuilder.setConnectionRequestTimeout(new Object[]{
                (int) context.getLongParameter(new Object[]{name, builder.getConnectionRequestTimeout(new Object[0]), longKey})});
        name = decrypt(24441, 0x3a560047e7ba1c72L ^ seed);
        requestBuilder = requestBuilder.setMaxRedirects(new Object[]{
                context.getIntParameter(new Object[]{name, intKey, builder.getMaxRedirects(new Object[0])})});
        name = decrypt(32517, 0x16e70d09dd0fbc0aL ^ seed);
        requestBuilder = requestBuilder.setRedirectsEnabled(new Object[]{
                context.getBooleanParameter(new Object[]{booleanKey, name, builder.isRedirectsEnabled(new Object[0])})});
        name = decrypt(4967, 0x100fe3fff2d55069L ^ seed);
        boolean relativeDefault = builder.isRelativeRedirectsAllowed(new Object[0]);
        // When flags is set, the default is negated before the lookup and the result is negated
        // after it. A missing parameter therefore still yields the base value.
        if (currentFlags != null) {
            relativeDefault = !relativeDefault;
        }
        boolean relativeValue = context.getBooleanParameter(new Object[]{booleanKey, name, relativeDefault});
        if (currentFlags != null) {
            relativeValue = !relativeValue;
        }
        requestBuilder = requestBuilder.setRelativeRedirectsAllowed(new Object[]{relativeValue});

        name = decrypt(12754, 0xa9b2613a9bb72dfL ^ seed);
        // When flags is null, the proxy, local address and scheme lookups are skipped. The first
        // lookup's result is simply carried through value.
        Endpoint proxy = (Endpoint) context.getParameter(new Object[]{objectKey, name});
        Object value;
        if (currentFlags == null) {
            value = proxy;
        } else {
            if (proxy != null) {
                // Each object-valued setting is applied only when the context returned non-null.
                // Otherwise the value copied from builder stays.
                requestBuilder.setProxy(new Object[]{proxy});
            }
            name = decrypt(27678, 0x7cbf748a06092f1dL ^ seed);
            value = context.getParameter(new Object[]{objectKey, name});
        }
        InetAddress localAddress = (InetAddress) value;
        if (currentFlags == null) {
            value = localAddress;
        } else {
            if (localAddress != null) {
                requestBuilder.setLocalAddress(new Object[]{localAddress});
            }
            name = decrypt(10610, 0x37b73ad622d0ea72L ^ seed);
            value = context.getParameter(new Object[]{objectKey, name});
        }
        Collection targetSchemes = (Collection) value;
        Collection proxySchemes;
        if (currentFlags == null) {
            proxySchemes = targetSchemes;
        } else {
            if (targetSchemes != null) {
                requestBuilder.setTargetPreferredAuthSchemes(new Object[]{targetSchemes});
            }
            name = decrypt(12161, 0x7b3e2f5d073dec87L ^ seed);
            proxySchemes = (Collection) context.getParameter(new Object[]{objectKey, name});
        }
        if (currentFlags == null) {
            value = proxySchemes;
        } else {
            if (proxySchemes != null) {
                requestBuilder.setProxyPreferredAuthSchemes(new Object[]{proxySchemes});
            }
            name = decrypt(7002, 0x4a2b21b85882585fL ^ seed);
            value = context.getParameter(new Object[]{objectKey, name});
        }
        String cookieSpec = (String) value;
        // The cookie spec is set only when seed is positive and the value is non-null.
        if (seed > 0L && cookieSpec != null) {
            requestBuilder.setCookieSpec(new Object[]{cookieSpec});
        }

        Condition2 result = requestBuilder.build(new Object[0]);
        if (currentFlags != null) {
            // When flags is set, the result returns directly. Otherwise RuntimeFlag is read and
            // written back with the same value first.
            return result;
        }
        boolean state = RuntimeFlag.get();
        RuntimeFlag.set(state);
        return result;
    }

    public static void setFlags(String[] flags) {
        ConnectionHelper.flags = flags;
    }

    public static String[] getFlags() {
        return flags;
    }

    /**
     * The unchecked cast to T lets a checked Throwable be rethrown without a throws clause. The
     * RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
