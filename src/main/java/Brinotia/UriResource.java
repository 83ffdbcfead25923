package Brinotia;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class UriResource extends AbstractEndpoint implements UriProvider {
    private final Connection owner;
    private final Config2 settings;
    private final String name;
    private Cursor2 pnc;
    private Version opts;
    private URI uri;

    UriResource(Connection connection, char hex, Config2 settings, int incrementor, short header, Sentinel sentinel) {
        this(connection, (((long) hex << 48) | ((long) incrementor << 32 >>> 16) | ((long) header << 48 >>> 48)) ^ seed ^ 0x6ce64e65212aL, settings);
    }

    private UriResource(Connection connection, long seedValue, Config2 settings) {
        seedValue ^= seed;
        long seedValue2 = seedValue ^ 0x6a463f2cee2L;
        long seedValue3 = seedValue ^ 0x186a5f08c209L;
        long seedValue4 = seedValue ^ 0x750b4da71e08L;
        int[] flags = FlowFlags.current();

        this.owner = (Connection) Checks.requireNonNull(new Object[]{seedValue2, connection, decryptString(19196, 0x14f5825541fa55bL ^ seedValue)});
        this.settings = settings;
        this.opts = this.owner.getPath(new Object[]{seedValue3}).getHeaders(new Object[0]);
        this.name = flags == null ? this.owner.getPath(new Object[]{seedValue3}).getName(new Object[0]) : null;

        if (flags != null || !(connection instanceof UriProvider)) {
            this.uri = null;
        } else {
            this.uri = ((UriProvider) connection).getUri(new Object[0]);

            if (seedValue <= 0) return;
        }

        Item[] items = connection.getItems(new Object[0]);
        setSeedDerived(new Object[]{seedValue4, items});
    }

    @Override
    public Version getHeaders(Object[] args) {
        long seedValue4 = (Long) args[0] ^ 0L;
        int[] flags = FlowFlags.current();
        Connection connection = this;
        if (flags == null && this.opts != null) return this.opts;
        if (flags == null) connection = this.owner;

        return connection.getHeaders(new Object[]{seedValue4});
    }

    public void setHeaders(Object[] args) {
        this.opts = (Version) args[0];
        this.pnc = null;
    }

    @Override
    public URI getUri(Object[] args) {
        return this.uri;
    }

    public void setUri(Object[] args) {
        this.uri = (URI) args[0];
        this.pnc = null;
    }

    @Override
    public String getName(Object[] args) {
        ((Long) args[0]).longValue();
        return this.name;
    }

    @Override
    public void rejectWrite(Object[] args) throws UnsupportedOperationException {
        ((Long) args[0]).longValue();
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDirectory(Object[] args) {
        return false;
    }

    @Override
    public Cursor2 getPath(Object[] args) {
        long time = (Long) args[0];
        long seedValue = time ^ 0L;
        long seedValue2 = time ^ 0x6c6ba7585adeL;
        long seedValue3 = time ^ 0x6fd996c4cf2bL;
        int[] flags = FlowFlags.current();

        Cursor2 fnc = pnc;
        if (flags != null) return fnc;

        if (fnc == null) {
            String uri;
            if (time <= 0) {
                uri = getPath((Object[]) null).getPath(new Object[0]);
            } else if (this.uri != null) {
                uri = this.uri.toASCIIString();
            } else {
                uri = this.owner.getPath(new Object[]{seedValue}).getPath(new Object[0]);
            }

            if (uri == null || uri.isEmpty())
                uri = "/";

            this.pnc = new ImmutableTriple(this.name, uri, seedValue2, getHeaders(new Object[]{seedValue3}));
        }

        fnc = this.pnc;

        return fnc;
    }

    public Connection getOwner(Object[] args) {
        return this.owner;
    }

    public Config2 getSettings(Object[] args) {
        return this.settings;
    }

    @Override
    public String toString() {
        long seedValue = seed ^ 0x2648d161fe9aL;
        seedValue = seedValue ^ 0x18c7eed31fdL;
        return getPath(new Object[]{Long.valueOf(seedValue)}) + " " + description;
    }

    public static UriResource of(Object[] args) {
        Connection connection = (Connection) args[0];
        long seedValue = (Long) args[1];
        seedValue ^= seed;
        long seedValue2 = seedValue ^ 0x16d3d7c78b6L;

        return newInstance(new Object[]{connection, seedValue2, null});
    }

    public static UriResource newInstance(Object[] args) {
        Connection connection = (Connection) args[0];
        long seedValue = (Long) args[1];
        Config2 settings = (Config2) args[2];
        seedValue ^= seed;
        long seedValue2 = seedValue ^ 0x794728c9ef71L;
        long seedValue3 = seedValue ^ 0x54230874085cL;
        long seedValue4 = seedValue ^ 0x1674319cf003L;

        int hex = (int) (seedValue4 >>> 32);
        int incrementor = (int) (seedValue4 << 32 >>> 48);
        int header = (int) (seedValue4 << 48 >>> 48);

        Checks.requireNonNull(new Object[]{seedValue2, connection, decryptString(25986, 0x6c15623f31ff2bb7L ^ seedValue)});

        if (connection instanceof Archive) {
            return new CachedEntry((Archive) connection, hex, incrementor, settings, (char) header);
        } else {
            return new UriResource(connection, seedValue3, settings);
        }
    }

    @Deprecated
    @Override
    public Channel2 getDescriptor(Object[] args) {
        long time = (Long) args[0];
        long seedValue = time ^ 0L;
        long seedValue2 = time ^ 0x7a318bf512b0L;
        int[] flags = FlowFlags.current();

        if (flags == null && descriptor != null) return descriptor;
        if (flags == null) {
            descriptor = this.owner.getDescriptor(new Object[]{seedValue}).resolve(new Object[]{seedValue2});
        }

        return descriptor;
    }

    private static final long seed = BitShuffleKey.combine(-3814375083620174242L, -302115287312600399L, null).step(159225424258501L);
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    private static final Map threadCipherCache = new HashMap(13);

    // Builds the first-stage string table from the packed, length-prefixed chunks.
    static {
        long seedValue = seed ^ 0x6fa466983d0aL;
        try {
            Cipher decrypt = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seedValue >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (seedValue << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            decrypt.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            String strings = "";
            String[] decoded = new String[2];
            int j = 0;
            int defaultTransactionLength = "".length();
            int chunkSize = 32;
            int startIndex = -1;
            while (true) {
                startIndex++;
                int ufEnd = startIndex + chunkSize;
                decoded[j++] = decodeUtf8(decrypt.doFinal(strings.substring(startIndex, ufEnd).getBytes("ISO-8859-1"))).intern();
                if ((startIndex += chunkSize) >= defaultTransactionLength) {
                    break;
                }
                chunkSize = strings.charAt(startIndex);
            }
            encryptedStrings = decoded;
            decryptedStrings = new String[2];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static String decodeUtf8(byte[] bytes) {
        int j = 0;
        int len = bytes.length;
        char[] trunc = new char[len];
        for (int i = 0; i < len; i++) {
            int value = bytes[i] & 0xFF;
            if (value < 0xC0) {
                trunc[j++] = (char) value;
            } else if (value < 0xE0) {
                trunc[j++] = (char) (((value & 0x1F) << 6) | (bytes[++i] & 0x3F));
            } else if (i < len - 2) {
                trunc[j++] = (char) (((value & 0xF) << 12) | ((bytes[++i] & 0x3F) << 6) | (bytes[++i] & 0x3F));
            }
        }
        return new String(trunc, 0, j);
    }

    private static String decryptString(int key, long time) {
        try {
            if (decryptedStrings[(key = key ^ ((int) (time & 0x7fff)) ^ 0x4b06)] == null) {
                byte[] keyBytes;
                Object[] reflectParams;
                try {
                    Long threadId = Thread.currentThread().getId();
                    reflectParams = (Object[]) threadCipherCache.get(threadId);
                    if (reflectParams == null) {
                        reflectParams = new Object[3];
                        reflectParams[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        reflectParams[1] = SecretKeyFactory.getInstance("DES");
                        reflectParams[2] = new IvParameterSpec(new byte[8]);
                        threadCipherCache.put(threadId, reflectParams);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Brinotia/cY", e);
                }
                keyBytes = new byte[8];
                keyBytes[0] = (byte)(time >>> 56);
                for (int i = 1; i < keyBytes.length; i++) {
                    keyBytes[i] = (byte)(time << (i * 8) >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) reflectParams[1]).generateSecret(keySpec);
                ((Cipher) reflectParams[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) reflectParams[2]);
                byte[] bytes = encryptedStrings[key].getBytes("ISO-8859-1");
                decryptedStrings[key] = decodeUtf8(((Cipher) reflectParams[0]).doFinal(bytes));
            }
            return decryptedStrings[key];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static UnsupportedOperationException unwrap(UnsupportedOperationException e) {
        return e;
    }
}
