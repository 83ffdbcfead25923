/*
 * Opens sockets for a bound connection and layers new sockets over existing ones, picking a socket
 * creator by the endpoint's scheme. Both paths look up the creator registry through lookupFactory,
 * where a registry stored in the context overrides the one given to the constructor, and take the
 * port from retryPolicy. connect tries the endpoint's own address, or else the resolved addresses
 * in order: for each it creates a socket, applies the settings, binds it, connects it and binds
 * the result. openSocket wraps the connection's current socket with a LayeredSocketCreator. Every
 * call carries a long key that is XORed with constants to derive per-step keys and to decrypt
 * messages from a static string table.
 */
package Brinotia;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@ThreadSafety(value = Mutability.IMMUTABLE_CONDITIONAL)
public class SocketConnector implements SocketOperator {
    /**
     * Maps scheme names to socket creators. It is used only when the context holds no registry of
     * its own.
     */
    private final Registry<SocketCreator> socketFactories;
    /**
     * Supplies the port for both connect and openSocket through resolvePort.
     */
    private final Locator retryPolicy;
    /**
     * Resolves the host name to addresses when the endpoint carries no address of its own.
     */
    private final AddressResolver options;

    public SocketConnector(Registry socketFactories, Locator retryPolicy, int keyHigh, AddressResolver options,
            short keyMiddle, int keyLow) {
        // The three parts are packed into one long before the XOR with seed: keyHigh fills bits
        // 32-63, the 16 bits of keyMiddle fill bits 16-31 and the low 16 bits of keyLow fill bits
        // 0-15. For example, keyHigh 1, keyMiddle 2 and keyLow 3 give 0x0000000100020003.
        long key = ((long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ seed;
        long checkKey = key ^ 0x4fe94735e3b9L;
        long loggerKey = key ^ 0x14d676aa4499L;
        // logger is a final instance field, so it must be assigned here, before any method can
        // log.
        this.logger = ContextFactory.forClass(new Object[]{this.getClass(), loggerKey});
        // when the flag is set, no defaults are filled in
        int flag = FlowFlag.get();
        // Passes the registry to Checks.notNull along with a message taken from the string table.
        Checks.notNull(new Object[]{checkKey, socketFactories, decryptString(11745, 0x78021f7180d3658dL ^ key)});
        this.socketFactories = socketFactories;
        // When FlowFlag is zero, a null argument falls back to the shared default instance.
        // Otherwise the argument is stored as given, even if it is null.
        this.retryPolicy = flag != 0 || retryPolicy != null ? retryPolicy : DefaultLocator.INSTANCE;
        this.options = flag != 0 || options != null ? options : DefaultAddressResolver.INSTANCE;
    }

    /**
     * args[0] is a key, which is XORed with seed again here, and args[1] is the context whose
     * attribute is read.
     */
    private Registry<SocketCreator> lookupFactory(Object[] args) {
        long key = (Long) args[0];
        Context context = (Context) args[1];
        long derivedKey = seed ^ key;
        long attributeKey = derivedKey ^ 0x7330a337e9b7L;
        int flag = FlowFlag.get();
        String attributeName = decryptString(15837, 0x1bac08cff7adb1c5L ^ derivedKey);
        Registry<SocketCreator> socketFactory = (Registry<SocketCreator>) context.getAttribute(
                new Object[]{attributeName, attributeKey});
        // Returns the registry stored in the context, or the constructor's registry if none is
        // stored. When FlowFlag is nonzero, the context value is returned even if it is null.
        return flag != 0 || socketFactory != null ? socketFactory : socketFactories;
    }

    @Override
    public void openSocket(Object[] args) throws IOException {
        BoundConnection connection = (BoundConnection) args[0];
        Config2 originalEndpoint = (Config2) args[1];
        Context context = (Context) args[2];
        long key = (Long) args[3];
        long contextKey = key ^ 0x6d272b2cdc48L;
        long lookupKey = key ^ 0xf3360969e9fL;
        long upgradeKey = key ^ 0x7657db9a7379L;
        long socketKey = key ^ 0x5e89340acae0L;
        long schemeKey = key ^ 0x75a5149e197aL;
        long bindKey = key ^ 0x22ea784825abL;
        long portKey = key ^ 0x6dda41877305L;
        int flag = FlowFlag.get();
        // The service locator made from the context is what lookupFactory casts to Context and
        // reads the attribute from.
        ServiceLocator serviceLocator = ServiceLocator.fromContext(new Object[]{context, contextKey});
        Registry<SocketCreator> factoryRegistry = lookupFactory(new Object[]{lookupKey, serviceLocator});
        String scheme = originalEndpoint.getScheme(new Object[0]);
        SocketCreator socketFactory = (SocketCreator) factoryRegistry.lookup(new Object[]{schemeKey, scheme});
        // when the flag is set, the factory is not checked
        if (flag == 0) {
            // A missing creator and a creator that cannot layer are reported separately. Each
            // message is the scheme followed by a table string.
            if (socketFactory == null) {
                throw new CheckedFailure(originalEndpoint.getScheme(new Object[0])
                        + decryptString(8519, 0x2ba0937e50c1a5f7L ^ key));
            }
            if (!(socketFactory instanceof LayeredSocketCreator)) {
                throw new CheckedFailure(originalEndpoint.getScheme(new Object[0])
                        + decryptString(14234, 0x781b0263d7653321L ^ key));
            }
        }

        // The cast relies on the instanceof check above.
        LayeredSocketCreator layeredFactory = (LayeredSocketCreator) socketFactory;
        // The connection's existing socket is the one that gets wrapped. The host name and port
        // are passed so the layer can use them.
        Socket nestedSocket = connection.getSocket(new Object[]{socketKey});
        int usedPort = retryPolicy.resolvePort(new Object[]{portKey, originalEndpoint});
        String hostName = originalEndpoint.getHostName(new Object[0]);

        Socket upgradedSocket = layeredFactory.upgradeSocket(new Object[]{upgradeKey, nestedSocket, hostName, usedPort, context});
        // Binds the socket returned by upgradeSocket to the connection.
        connection.bind(new Object[]{bindKey, upgradedSocket});
    }

    @Override
    public void connect(Object[] args) throws IOException {
        BoundConnection connection = (BoundConnection) args[0];
        Config2 originalEndpoint = (Config2) args[1];
        InetSocketAddress originalSocket = (InetSocketAddress) args[2];
        int connectTimeout = (Integer) args[3];
        long key = (Long) args[4];
        SocketSettings socketOptions = (SocketSettings) args[5];
        Context context = (Context) args[6];
        long enabledKey = key ^ 0x1dde49e38100L;
        long logKey = key ^ 0x49315f8cd41bL;
        long lookupKey = key ^ 0x1d8dce1d28e9L;
        long failureKey = key ^ 0x3cecb4ad6abL;
        long schemeKey = key ^ 0x671bba15af0cL;
        long bindKey = key ^ 0x3054d6c393ddL;
        long resolveKey = key ^ 0x335640606199L;
        long portKey = key ^ 0x7f64ef0cc573L;
        long timeoutKey = key ^ 0x5a7bb5542172L;
        long connectKey = key ^ 0x4695312fd6d1L;
        // the flag and the sign of the key select which steps run below
        int flag = FlowFlag.get();
        Registry<SocketCreator> factoryRegistry = lookupFactory(new Object[]{lookupKey, context});
        String scheme = originalEndpoint.getScheme(new Object[0]);
        SocketCreator socketFactory = (SocketCreator) factoryRegistry.lookup(new Object[]{schemeKey, scheme});
        // Unlike openSocket, this check does not depend on FlowFlag, so a missing creator always
        // fails.
        if (socketFactory == null) {
            throw new CheckedFailure(originalEndpoint.getScheme(new Object[0])
                    + decryptString(4644, 0x6b3ccff310f120e1L ^ key));
        }

        InetAddress[] addresses;
        // A fixed address means only that one address is tried. If the resolver returns an empty
        // array, the loop never runs and the method returns without binding anything.
        if (originalEndpoint.getAddress(new Object[0]) != null) {
            addresses = new InetAddress[] { originalEndpoint.getAddress(new Object[0]) };
        } else {
            addresses = this.options.resolveAddresses(
                    new Object[]{resolveKey, originalEndpoint.getHostName(new Object[0])});
        }

        int port = retryPolicy.resolvePort(new Object[]{portKey, originalEndpoint});

        // i indexes the current address and cursor drives the loop test; on the positive-key path
        // both advance together at the end of each failed attempt.
        int i = 0;
        int cursor = i;
        while (cursor < addresses.length) {
            InetAddress address = addresses[i];

            // Last address? No more attempts
            boolean isLast = i == addresses.length - 1;

            // A fresh, unconnected socket is created for each address.
            Socket socket = socketFactory.createSocket(new Object[]{context});

            socket.setSoTimeout(socketOptions.getSoTimeout(new Object[0]));
            socket.setReuseAddress(socketOptions.isReuseAddress(new Object[0]));
            socket.setTcpNoDelay(socketOptions.isTcpNoDelay(new Object[0]));
            socket.setKeepAlive(socketOptions.isKeepAlive(new Object[0]));

            int bufferSize = socketOptions.getReceiveBufferSize(new Object[0]);
            // With a positive key and FlowFlag at zero, a buffer size of zero or less leaves the
            // socket default in place. bufferSize is then reused for the send size, so with
            // receive 0 and send 65536 only the send buffer is set.
            if (key >= 0L && flag == 0) {
                if (bufferSize > 0) {
                    socket.setReceiveBufferSize(socketOptions.getReceiveBufferSize(new Object[0]));
                }
                bufferSize = socketOptions.getSendBufferSize(new Object[0]);
            }

            if (flag == 0) {
                if (bufferSize > 0) {
                    socket.setSendBufferSize(socketOptions.getSendBufferSize(new Object[0]));
                }
                // bufferSize is reused again, this time to hold the linger value.
                bufferSize = socketOptions.getLinger(new Object[0]);
            }

            int lingerTimeout = bufferSize;
            if (key <= 0L || flag == 0) {
                // A negative linger such as -1 leaves SO_LINGER untouched, while 0 enables linger
                // with a zero timeout.
                if ((key > 0L ? lingerTimeout : flag) >= 0) {
                    socket.setSoLinger(true, lingerTimeout);
                }
                // The socket is bound before the connect is attempted, so the connection holds it
                // even if the attempt fails.
                connection.bind(new Object[]{bindKey, socket});
            }

            // Pairs the current address with the port resolved once before the loop.
            InetSocketAddress endpoint = new InetSocketAddress(address, port);

            // Only the three exception types caught below are retried. Any other IOException
            // leaves at once, whichever address is being tried.
            try {
                boolean enabled = logger.isEnabled(new Object[]{enabledKey});
                if (key >= 0L && flag == 0) {
                    if (enabled) {
                        logger.log(new Object[]{logKey, decryptString(8542, 0x133accdf05641392L ^ key) + endpoint});
                    }

                    // The creator receives the timeout, the unconnected socket, both endpoint
                    // forms and the context. The socket it returns is bound next, in place of the
                    // one passed in.
                    Socket connected = socketFactory.connectSocket(new Object[]{
                            connectTimeout,
                            socket,
                            originalEndpoint,
                            endpoint,
                            originalSocket,
                            context,
                            connectKey});

                    connection.bind(new Object[]{bindKey, connected});

                    enabled = logger.isEnabled(new Object[]{enabledKey});
                }
                if (enabled) {
                    logger.log(new Object[]{logKey, decryptString(15641, 0x13e663abcda28fd3L ^ key) + connection});
                }
                // The first success ends the method, and the remaining addresses are not tried.
                return;
            } catch (SocketTimeoutException e) {
                // On the last address, a timeout becomes a ConnectTimeoutFailure carrying every
                // address tried. Before that, control falls through to the next address.
                if (isLast) {
                    throw new ConnectTimeoutFailure(e, timeoutKey, originalEndpoint, addresses);
                }
            } catch (ConnectException e) {
                if (isLast) {
                    String message = e.getMessage();
                    // A refused connect whose message matches a table string is reported as a
                    // timeout. Any other message becomes a ConnectFailure.
                    if (decryptString(2153, 0x63a6f8aa39b73aa7L ^ key).equals(message)) {
                        throw new ConnectTimeoutFailure(e, timeoutKey, originalEndpoint, addresses);
                    }
                    throw new ConnectFailure(e, originalEndpoint, failureKey, addresses);
                }
            } catch (NoRouteToHostException e) {
                if (isLast) {
                    // On the last address, a missing route is rethrown unchanged rather than
                    // wrapped.
                    throw e;
                }
            }

            boolean enabled = logger.isEnabled(new Object[]{enabledKey});
            if (key <= 0L) {
                cursor = enabled ? 1 : 0;
                continue;
            }
            // Logs the failed endpoint with table messages before moving i on to the next address.
            if (enabled) {
                logger.log(new Object[]{logKey,
                        decryptString(7853, 0x101c57bf00382c69L ^ key)
                                + endpoint
                                + decryptString(14101, 0x5cd04c26ea8685deL ^ key)
                                + decryptString(10324, 0x45e8495f35f01a9dL ^ key)});
            }
            i++;
            cursor = i;
        }
    }

    /**
     * Every key in the class is XORed with this value, both in the constructor and in
     * lookupFactory.
     */
    private static final long seed = KeyDerivation.combine(6311987439766584315L, 4681114114054675524L,
            null).step(228715542139305L);
    /**
     * Keyed by thread id, so each thread reuses its own cipher, key factory and IV, since
     * cipher.init changes a cipher's state.
     */
    private static final Map cipherCache = new HashMap<>(13);
    /**
     * Holds the encrypted entries filled in by the static block. stringCache holds their decrypted
     * forms in the same slots, filled lazily by decryptString.
     */
    private static final String[] stringTable;
    private static final String[] stringCache;
    private final Session logger;
    /**
     * Decrypted last in the static block, after both tables are published.
     */
    static final String label;
    static {
        try {
            long key = seed ^ 0x4dd2b6fc0c48L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The key is split big-endian: byte n is bits (56-8n) to (63-8n), so
            // 0x0102030405060708 gives the bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);

            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }

            // Decrypts with DES in CBC mode using an eight-byte zero IV, the same scheme
            // decryptString uses.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] table = new String[12];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            char chunkLength = ' ';
            int offset = -1;

            // each entry is a length char followed by that many encrypted chars
            chunks: while (true) {
                ++offset;
                String chunk = data.substring(offset, offset + chunkLength);
                int state = -1;

                while (true) {
                    // Each chunk is turned into bytes with ISO-8859-1, one byte per char, then
                    // decrypted, decoded, interned and stored in the next table slot. state is -1
                    // for the first chunk of a data block and 0 after that.
                    String decoded = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        case 0:
                            table[count++] = decoded;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                break;
                            }

                            // Case 0 at the end of the data publishes both arrays and the label.
                            // The default case instead switches to a second data block and resets
                            // the offset and chunk length.
                            stringTable = table;
                            stringCache = new String[12];
                            label = decryptString(21863, 0x78098191be1d0e88L ^ key);
                            break chunks;
                        default:
                            table[count++] = decoded;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                continue chunks;
                            }

                            data = "";
                            length = ""
                                    .length();
                            chunkLength = '0';
                            offset = -1;
                            break;
                    }

                    ++offset;
                    chunk = data.substring(offset, offset + chunkLength);
                    state = 0;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable, which makes initialization of the class fail.
            throw sneakyThrow(thrown);
        }
    }

    // Decodes modified UTF-8 bytes into a string
    private static String decodeModifiedUtf8(byte[] bytes) {
        // count can only be less than or equal to the input length, because every branch consumes
        // at least one byte per char it emits.
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];

        for (int index = 0; index < length; ++index) {
            int value = 255 & bytes[index];
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) (((char) (value & 31)) << 6);
                ++index;
                char combined = (char) (high | ((char) (bytes[index] & 63)));
                chars[count++] = combined;
            } else if (index < length - 2) {
                char high = (char) (((char) (value & 15)) << 12);
                ++index;
                char combined = (char) (high | (((char) (bytes[index] & 63)) << 6));
                ++index;
                combined = (char) (combined | ((char) (bytes[index] & 63)));
                chars[count++] = combined;
            }
        }

        return new String(chars, 0, count);
    }

    /**
     * The slot must land in 0 to 11 to fit the arrays, so for slot 3 the index and the low 15 bits
     * of the key must XOR to 16790. The same key also serves as the DES key, split big-endian into
     * eight bytes. After the first decryption of a slot, later calls return the cached string
     * whatever key they pass.
     */
    private static String decryptString(int index, long key) {
        try {
            int slot = index ^ (int) (key & 32767L) ^ 16789;
            if (stringCache[slot] == null) {
                Object[] cipherParts;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[]) cipherCache.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        cipherCache.put(threadId, cipherParts);
                    }
                } catch (Exception e) {
                    // Failures while building the cipher parts are wrapped here, then rethrown
                    // unchanged by the outer catch.
                    throw new RuntimeException("Gleichgewichtsdichtegradientenzentrifugation/a1", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);

                for (int position = 1; position < 8; ++position) {
                    keyBytes[position] = (byte) (key << position * 8 >>> 56);
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
                ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
                byte[] data = stringTable[slot].getBytes("ISO-8859-1");
                stringCache[slot] = decodeModifiedUtf8(((Cipher) cipherParts[0]).doFinal(data));
            }

            return stringCache[slot];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so checked throwables pass without being declared. The
        // return type lets callers write throw sneakyThrow(...), although the method never
        // returns.
        throw (T) thrown;
    }
}
