package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EnvironmentFlags implements Container {
    private final Container delegate;

    private static boolean enabled;

    // Decrypts the string table entry selected by index and key once, then serves it from the cache.
    private static String decryptString(int index, long mask) {
        try {
            int i = (((int) (mask & 0x7fffL)) ^ index) ^ 0x1ea7;
            if (decryptedStrings[i] == null) {
                Object[] objs;
                try {
                    Long cid = Long.valueOf(Thread.currentThread().getId());
                    objs = (Object[]) cipherCache.get(cid);
                    if (null == objs) {
                        objs = new Object[3];
                        objs[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        objs[1] = SecretKeyFactory.getInstance("DES");
                        objs[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(cid, objs);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/hy", e);
                }

                byte[] keyRaw = new byte[8];
                keyRaw[0] = (byte) (mask >>> 56);
                for (int i2 = 1; i2 < 8; i2++) {
                    keyRaw[i2] = (byte) (mask << (i2 * 8) >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyRaw);
                SecretKey key = ((SecretKeyFactory) objs[1]).generateSecret(keySpec);
                ((Cipher) objs[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) objs[2]);
                byte[] pdata = encryptedStrings[i].getBytes("ISO-8859-1");
                byte[] plain = ((Cipher) objs[0]).doFinal(pdata);
                decryptedStrings[i] = decodeModifiedUtf8(plain);
            }
            return decryptedStrings[i];
        } catch (Throwable e) {
            throw unwrap(e);
        }
    }

    private static String decodeModifiedUtf8(byte[] buf) {
        int len = buf.length;
        char[] chs = new char[len];

        int i = 0;
        for (int j = 0; j < len;) {
            int k = buf[j] & 0xFF;
            if (k < 0xC0) {
                chs[i++] = (char) k;
                j++;
            } else if (k < 0xE0) {
                char c = (char) k;
                char b2 = (char) buf[++j];
                chs[i++] = (char) (((c & 0x1F) << 6) | (b2 & 0x3F));
                j++;
            } else if (j < len - 2) {
                char c = (char) k;
                char b2 = (char) buf[++j];
                char b3 = (char) buf[++j];
                chs[i++] = (char) (((c & 0x0F) << 12)
                            | ((b2 & 0x3F) << 6) | (b3 & 0x3F));
                j++;
            } else {
                j++;
            }
        }
        return new String(chs, 0, i);
    }

    private static final String[] encryptedStrings;

    private static final String[] decryptedStrings;

    private static final Map cipherCache = new HashMap(13);

    private static final long seed = KeyDerivation.combine(6668723999742684159L, 1427925320529815026L, null).step(24528230858708L);

    public static void setEnabled(boolean enabled) {
        EnvironmentFlags.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        return (!isEnabled());
    }

    public static EnvironmentFlags createDefault(Object[] args) {
    return new EnvironmentFlags();
}

public EnvironmentFlags() {
    delegate = new MapContainer();
}

static {
    try {
        setEnabled(true);
        long sv = seed ^ 0x7f83565d74a6L;
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

        byte[] encKeyRaw = new byte[8];
        encKeyRaw[0] = (byte) (sv >>> 56);
        for (int i = 1; i < 8; i++) {
            encKeyRaw[i] = (byte) (sv << (i * 8) >>> 56);
        }
        SecretKey encKey = skf.generateSecret(new DESKeySpec(encKeyRaw));
        cipher.init(Cipher.DECRYPT_MODE, encKey, new IvParameterSpec(new byte[8]));
        String[] strings = new String[14];

        // The encrypted table is stored as length-prefixed segments spread over two strings.
        int i = 0;
        String x = "";
        int xLen = x.length();
        int code = 24;
        int k = -1;
        outer:
        while (true) {
            k++;
            String y = x.substring(k, k + code);
            int pass = -1;
            while (true) {
                strings[i++] = decodeModifiedUtf8(cipher.doFinal(y.getBytes("ISO-8859-1"))).intern();
                k += code;
                if (pass == 0) {
                    if (k < xLen) {
                        code = x.charAt(k);
                    } else {
                        break outer;
                    }
                } else {
                    if (k < xLen) {
                        code = x.charAt(k);
                        continue outer;
                    }
                    x = "";
                    xLen = x.length();
                    code = '(';
                    k = -1;
                }
                k++;
                y = x.substring(k, k + code);
                pass = 0;
            }
        }

        encryptedStrings = strings;
        decryptedStrings = new String[14];
        textG = decryptString(3370, 0x60fe082f45d601ceL ^ sv);
        textB = decryptString(29035, 0xca454ce48e4fd87L ^ sv);
        textD = decryptString(8641, 0x6d3a9e6c80cad29L ^ sv);
        textE = decryptString(9585, 0x6025ca8de247a994L ^ sv);
        textC = decryptString(29484, 0x3304cfba5a1d7fcbL ^ sv);
    } catch (Throwable e) {
        throw unwrap(e);
    }
}

public EnvironmentFlags(Container delegate) {
    this.delegate = delegate;
}

@Override
public Object get(Object[] args) {
    String name = (String) args[0];
    long key = (long) args[1];
    {
        return delegate.get(new Object[] {name, key});
    }
}

@Override
public void put(Object[] args) {
    String name = (String) args[0];
    long key = (long) args[1];
    Object obj = args[2];
    {
        delegate.put(new Object[] {name, key, obj});
    }
}

@Override
public Object remove(Object[] args) {
    long key = (long) args[0];
    String name = (String) args[1];
    {
        return delegate.remove(new Object[] {key, name});
    }
}

public static EnvironmentFlags wrap(Object[] args) {
    Container container = (Container) args[0];
    long key = (long) args[1];
    key ^= seed;
    long checkKey = key ^ 0x7b0d3c888765L;
    boolean active = EnvironmentFlags.isEnabled();
    String where = decryptString(20945, 0x22537633f7472253L ^ key);
    Logger.requireNonNull(new Object[] {checkKey, container, where});
    if (!active) {
        return (EnvironmentFlags) container;
    }
    return (container instanceof EnvironmentFlags) ?
               ((EnvironmentFlags) container) :
               new EnvironmentFlags(container);
}

public Object getValue(Object[] args) {
    String name = (String) args[0];
    long key = (long) args[1];
    Class<?> type = (Class<?>) args[2];
    key ^= seed;
    long checkKey = key ^ 0x208f36e110c9L;
    long valueKey = (key ^ 0x2a8f0a5d5ebbL);
    boolean skip = EnvironmentFlags.isDisabled();
    String message = decryptString(2050, 0x21c41261ec7d6c2fL ^ key);
    Logger.requireNonNull(new Object[] {checkKey, type, message});
    Object value = get(new Object[] {name, valueKey});
    if(skip) {
        return value;
    }
    return value == null ? null : type.cast(value);
}

public MessageChannel getRecordOfClass(Object[] args) {
    Class<?> type = (Class<?>) args[0];
    long key = (long) args[1];
    key ^= seed;
    return (MessageChannel) getValue(new Object[] {decryptString(22305, 0x157e1f6f8818155fL ^ key), key ^ 0x2464f055c0bdL, type});
}

public MessageChannel getRecord(Object[] args) {
    long key = (long) args[0];
    key ^= seed;
    return (MessageChannel) getValue(new Object[] {decryptString(25244, 0x1d872f03dc76157L ^ key), key ^ 0x4e74d819010eL, MessageChannel.class});
}

public Context getHandle(Object[] args) {
    long key = (long) args[0];
    key ^= seed;
    return (Context) getValue(new Object[] {decryptString(29875, 0x481d4095ece2a66dL ^ key), key ^ 0x48b457b3d018L, Context.class});
}

public boolean getBoolean(Object[] args) {
    long key = (long) args[0];
    key ^= seed;
    boolean active = EnvironmentFlags.isEnabled();
    Boolean value = (Boolean) getValue(new Object[] {decryptString(22049, 0x2507ac43c4ae83eL ^ key), key ^ 0x27f36652bcd2L, Boolean.class});
    if (!active) {
        return value;
    }
    return value != null && value;
}

public Key getSession(Object[] args) {
    long key = (long) args[0];
    key ^= seed;
    return (Key) getValue(new Object[] {decryptString(20806, 0x5eeba9367e06d83fL ^ key), key ^ 0x12edfde08bbeL, Key.class});
}

public void setEvent(Object[] args) {
    long key = (long) args[0];
    Endpoint event = (Endpoint) args[1];
    key ^= seed;
    put(new Object[] {decryptString(23271, 0x7034f68e91aae9d4L ^ key), key ^ 0x6447ddd06836L, event});
}

public Endpoint getEvent(Object[] args) {
    long key = (long) args[0];
    key ^= seed;

    return (Endpoint) getValue(new Object[] {decryptString(9885, 0x10537234c53b2010L ^ key), key ^ 0x7b1cce6b8447L, Endpoint.class});
}

// Rethrows any throwable without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException unwrap(Throwable thrown) throws T {
    throw (T) thrown;
}

public final static String textC;
public final static String textG;
public final static String textD;
public final static String textB;
public final static String textE;
}
