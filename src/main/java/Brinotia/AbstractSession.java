/*
 * Provides request-execution and channel-opening entry points that all end in the abstract
 * openChannel hook a subclass implements. Each public method takes its arguments in an Object
 * array, mixes a caller seed by XOR with a per-method constant (and in several methods with the
 * class key), and forwards to another entry point. executeOnEndpoint opens a stream, runs a
 * ResultHandler on it, passes its buffer to StringDecoder after success or RequestException, and
 * closes it in every case. Message texts come from an encrypted table that is decrypted per index
 * into a static cache, and the static handler array changes how resolveEndpoint treats relative
 * URIs and missing endpoints.
 */
package Brinotia;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import Brinotia.client.RequestException;
import Brinotia.client.RequestExecutor;
import Brinotia.client.ResultHandler;

@ThreadSafety(value = Mutability.SAFE)
public abstract class AbstractSession implements RequestExecutor, Closeable {
    /**
     * Encrypted table entries filled by the static initializer; decryptString reads them by index.
     */
    private static final String[] strings;
    /**
     * Plaintext cache parallel to strings; a slot stays null until decryptString first decrypts
     * that index.
     */
    private static final String[] stringCache;
    /**
     * Maps a thread id to that thread's cipher, key factory and IV, so decryptString reuses them
     * per thread.
     */
    private static final Map threadCiphers;
    /**
     * Built per instance in the constructor and used only to log decoder failures in
     * executeOnEndpoint.
     */
    private final Channel logger;
    /**
     * Shared by every session; reset to null during class initialization and read by
     * resolveEndpoint.
     */
    private static ArgBuffer[] handlers;
    /**
     * Class-wide key XORed into the table key and into the seeds of openStream, openUri,
     * openUriDefault, openTyped and resolveEndpoint.
     */
    private static final long key = KeyMaterial.of(8383752204849633512L, -3120875024086010553L, null).derive(141649179699862L);
    
    // Decrypts the encrypted string table with a DES key taken from the class key
    static {
        threadCiphers = new HashMap(13);
        try {
            final long tableKey = AbstractSession.key ^ 0x6CA7AE93A390L;
            // The handler array is reset before any table entry is decrypted.
            setHandlers(null);
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            // Key bytes are laid out big-endian: shifting left by j*8 and then unsigned right by
            // 56 isolates byte j, counted from the most significant.
            keyBytes[0] = (byte)(tableKey >>> 56);
            int j = 1;
            while (j < 8) {
                keyBytes[j] = (byte)(tableKey << j * 8 >>> 56);
                ++j;
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] table = new String[4];
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            // Each chunk is preceded by one char whose numeric value is that chunk's length.
            char chunkLength = '0';
            int position = -1;
        chunks:
            while (true) {
                ++position;
                String chunk = packed.substring(position, position + chunkLength);
                int pass = -1;
                while (true) {
                    // ISO-8859-1 maps each char to exactly one byte, so the packed text
                    // round-trips into ciphertext bytes.
                    final String decrypted = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // pass is -1 while reading the first segment and 0 in the second; the default
                    // branch loads the second segment when the first runs out, and case 0 ends the
                    // whole loop.
                    switch (pass) {
                        case 0: {
                            table[count++] = decrypted;
                            position += chunkLength;
                            if (position < packedLength) {
                                chunkLength = packed.charAt(position);
                                break;
                            }
                            break chunks;
                        }
                        default: {
                            table[count++] = decrypted;
                            position += chunkLength;
                            if (position < packedLength) {
                                chunkLength = packed.charAt(position);
                                continue chunks;
                            }
                            // second segment of the table
                            packed = "";
                            packedLength = "".length();
                            chunkLength = 'P';
                            position = -1;
                            break;
                        }
                    }
                    ++position;
                    chunk = packed.substring(position, position + chunkLength);
                    pass = 0;
                }
            }
            strings = table;
            // The cache has the same four slots as the table, so every index decryptString
            // computes must fall in 0..3.
            stringCache = new String[4];
        }
        catch (Throwable t) {
            // rethrow lets a checked failure leave the static block undeclared; it then surfaces
            // as a class initialization error.
            throw rethrow(t);
        }
    }
    
    public AbstractSession(final char keyHigh, final int keyMid, final int keyLow) {
        // Packs keyHigh into bits 48..63, the low 32 bits of keyMid into bits 16..47 and the low
        // 16 bits of keyLow into bits 0..15; for example 0x0001, 0x00020003 and 0x0004 give
        // 0x0001000200030004 before the XORs.
        final long loggerKey = ((long)keyHigh << 48 | (long)keyMid << 32 >>> 16 | (long)keyLow << 48 >>> 48) ^ AbstractSession.key ^ 0x3E24A0855EB4L;
        this.logger = ContextFactory.create(new Object[] { this.getClass(), loggerKey });
    }
    
    /**
     * Receives, in order, the endpoint, the high half of a derived key as int, its low half as
     * long, a connection or dispatcher, and a context that may be null.
     */
    protected abstract ManagedResource openChannel(final Object[] args) throws IOException, RequestException;
    
    /**
     * Expects endpoint, connection, context and seed, in that order.
     */
    public ManagedResource openStream(final Object[] args) throws IOException, RequestException {
        final Endpoint endpoint = (Endpoint)args[0];
        final Connection connection = (Connection)args[1];
        final Context context = (Context)args[2];
        final long seed = (long)args[3];
        final long channelKey = AbstractSession.key ^ seed ^ 0x3F16C1BE14A0L;
        // Splits the key: for 0x0000000500000007, the int is 5 and the long is 7.
        return this.openChannel(new Object[] { endpoint, (int)(channelKey >>> 32), channelKey << 32 >>> 32, connection, context });
    }
    
    public ManagedResource openUri(final Object[] args) throws IOException, RequestException {
        final long seed = (long)args[0];
        final Dispatcher dispatcher = (Dispatcher)args[1];
        final Context context = (Context)args[2];
        final long mixed = seed ^ AbstractSession.key;
        // Three independent keys come from one mixed value, so each downstream call sees a
        // different key.
        final long checkKey = mixed ^ 0x5152F20AD50DL;
        final long endpointKey = mixed ^ 0x36B53212451AL;
        final long channelKey = mixed ^ 0x385A80C9692CL;
        // The dispatcher and a decrypted message pass through the null check before any endpoint
        // is resolved.
        EncryptedStrings.requireNonNull(new Object[] { checkKey, dispatcher, decryptString(19591, 0x8F2EAD195864ABAL ^ mixed) });
        final Endpoint endpoint = resolveEndpoint(new Object[] { dispatcher, endpointKey });
        return this.openChannel(new Object[] { endpoint, (int)(channelKey >>> 32), channelKey << 32 >>> 32, dispatcher, context });
    }
    
    // Determines the target endpoint from the request URI; a relative URI yields null
    private static Endpoint resolveEndpoint(final Object[] args) throws RequestException {
        final Dispatcher dispatcher = (Dispatcher)args[0];
        final long seed = (long)args[1];
        final long mixed = AbstractSession.key ^ seed;
        final long extractKey = mixed ^ 0x697E50585D60L;
        final ArgBuffer[] handlerState = getHandlers();
        Endpoint endpoint = null;
        final URI uri = dispatcher.getUri(new Object[0]);
        // With no handlers, a relative URI ends here and openChannel later receives a null
        // endpoint.
        if (handlerState == null && !uri.isAbsolute()) {
            return endpoint;
        }
        endpoint = UriHelper.extractEndpoint(new Object[] { uri, extractKey });
        if (handlerState == null && endpoint == null) {
            // The decrypted message gets the offending URI appended.
            throw passThrough(new RequestException(decryptString(23906, 0x29203E10BBF34253L ^ mixed) + uri));
        }
        return endpoint;
    }
    
    public ManagedResource openUriDefault(final Object[] args) throws IOException, RequestException {
        final Dispatcher dispatcher = (Dispatcher)args[0];
        final long uriKey = AbstractSession.key ^ (long)args[1] ^ 0x157951FC62C5L;
        // The default variant always passes a null context.
        return this.openUri(new Object[] { uriKey, dispatcher, null });
    }
    
    public ManagedResource openTyped(final Object[] args) throws IOException, RequestException {
        final Endpoint endpoint = (Endpoint)args[0];
        final long seed = (long)args[1];
        final Connection connection = (Connection)args[2];
        final long channelKey = AbstractSession.key ^ seed ^ 0x12F9942DBEB8L;
        // No context is carried on this path, so openChannel receives null.
        return this.openChannel(new Object[] { endpoint, (int)(channelKey >>> 32), channelKey << 32 >>> 32, connection, null });
    }
    
    @Override
    public Object execute(final Object[] args) throws IOException, RequestException {
        // Arguments arrive as dispatcher, handler, seed; they are reordered for executeWithContext
        // with a null context.
        return this.executeWithContext(new Object[] { (Dispatcher)args[0], (long)args[2] ^ 0x5AFE403E6337L, (ResultHandler)args[1], null });
    }
    
    @Override
    public Object executeWithContext(final Object[] args) throws IOException, RequestException {
        final Dispatcher dispatcher = (Dispatcher)args[0];
        final long seed = (long)args[1];
        final ResultHandler handler = (ResultHandler)args[2];
        final Context context = (Context)args[3];
        // Unlike the open methods, these keys come from the seed alone, without the class key.
        final long endpointKey = seed ^ 0x807128437FBL;
        final long executeKey = seed ^ 0x135857EF1C74L;
        final Endpoint endpoint = resolveEndpoint(new Object[] { dispatcher, endpointKey });
        return this.executeOnEndpoint(new Object[] { endpoint, dispatcher, executeKey, handler, context });
    }
    
    @Override
    public Object executeWithLog(final Object[] args) throws IOException, RequestException {
        final long seed = (long)args[0];
        final Endpoint endpoint = (Endpoint)args[1];
        final Connection connection = (Connection)args[2];
        final ResultHandler handler = (ResultHandler)args[3];
        final long executeKey = seed ^ 0x25BEABB320A4L;
        // The connection takes the dispatcher's slot and the context is null.
        return this.executeOnEndpoint(new Object[] { endpoint, connection, executeKey, handler, null });
    }
    
    @Override
    public Object executeOnEndpoint(final Object[] args) throws IOException, RequestException {
        final Endpoint endpoint = (Endpoint)args[0];
        final Connection connection = (Connection)args[1];
        final long seed = (long)args[2];
        final ResultHandler handler = (ResultHandler)args[3];
        final Context context = (Context)args[4];
        final long checkKey = seed ^ 0x7CB88573BB98L;
        final long decodeKey = seed ^ 0x4DF8D3A65BCL;
        final long streamKey = seed ^ 0x5AABDD884F0EL;
        final long logKey = seed ^ 0x5E83A436185DL;
        final long handleKey = seed ^ 0x7FFF26DBAD02L;
        // The handler is checked before the stream is opened, so a null handler never leaves an
        // open stream behind.
        EncryptedStrings.requireNonNull(new Object[] { checkKey, handler, decryptString(17476, 0x3B08E70942E82CEFL ^ seed) });
        final ManagedResource openStream = this.openStream(new Object[] { endpoint, connection, context, streamKey });
        try {
            final Object result = handler.handle(new Object[] { openStream, handleKey });
            StringDecoder.decode(new Object[] { openStream.getBuffer(new Object[0]), decodeKey });
            return result;
        }
        catch (RequestException failure) {
            // On a request failure the buffer is still decoded; a decoding error is only logged,
            // so the original failure is the one rethrown.
            final ContentBuffer buffer = openStream.getBuffer(new Object[0]);
            try {
                StringDecoder.decode(new Object[] { buffer, decodeKey });
            }
            catch (Exception ex) {
                this.logger.log(new Object[] { decryptString(19338, 0x756AE12DF3572320L ^ seed), ex, logKey });
            }
            throw failure;
        }
        finally {
            // Runs on success and on every failure path.
            openStream.close();
        }
    }
    
    @Override
    public Context2 openSession(final Object[] args) throws IOException, RequestException {
        final Endpoint endpoint = (Endpoint)args[0];
        final long seed = (long)args[1];
        final Connection connection = (Connection)args[2];
        final Context context = (Context)args[3];
        return this.openStream(new Object[] { endpoint, connection, context, seed ^ 0x2645BCCEFF00L });
    }
    
    @Override
    public Context2 openFromResource(final Object[] args) throws IOException, RequestException {
        final Endpoint endpoint = (Endpoint)args[0];
        final Connection connection = (Connection)args[1];
        final long seed = (long)args[2];
        return this.openTyped(new Object[] { endpoint, seed ^ 0x6FD97249B6DBL, connection });
    }
    
    @Override
    public Context2 openFromUri(final Object[] args) throws IOException, RequestException {
        final Dispatcher dispatcher = (Dispatcher)args[0];
        final Context context = (Context)args[1];
        final long seed = (long)args[2];
        return this.openUri(new Object[] { seed ^ 0x421F0C14DD87L, dispatcher, context });
    }
    
    @Override
    public Context2 openDefault(final Object[] args) throws IOException, RequestException {
        return this.openUriDefault(new Object[] { (Dispatcher)args[0], (long)args[1] ^ 0x314CB5400BEDL });
    }
    
    /**
     * Static, so the value affects every session instance at once.
     */
    public static void setHandlers(final ArgBuffer[] handlers) {
        AbstractSession.handlers = handlers;
    }
    
    public static ArgBuffer[] getHandlers() {
        return AbstractSession.handlers;
    }
    
    /**
     * Returns its argument unchanged so call sites can write throw.
     */
    private static RequestException passThrough(final RequestException exception) {
        return exception;
    }
    
    /**
     * Decodes one-, two- and three-byte UTF-8 forms; for example C3 A9 gives (0x03 << 6) | 0x29 =
     * 0xE9. A lead below 192 is copied as is, and a three-byte lead without two following bytes is
     * dropped.
     */
    private static String decodeUtf8(final byte[] bytes) {
        int count = 0;
        final char[] chars = new char[bytes.length];
        for (int i = 0; i < chars.length; ++i) {
            final int lead = 0xFF & bytes[i];
            if (lead < 192) {
                chars[count++] = (char)lead;
            }
            else if (lead < 224) {
                chars[count++] = (char)((char)((char)(lead & 0x1F) << 6) | (char)(bytes[++i] & 0x3F));
            }
            else if (i < chars.length - 2) {
                chars[count++] = (char)((char)((char)((char)(lead & 0xF) << 12) | (char)(bytes[++i] & 0x3F) << 6) | (char)(bytes[++i] & 0x3F));
            }
        }
        return new String(chars, 0, count);
    }
    
    // Lazily decrypts one table entry, keeping a cipher set per thread
    private static String decryptString(final int id, final long stringKey) {
        try {
            // The table index comes from the id XOR the low 15 bits of the key XOR a constant and
            // must land in 0..3.
            final int index = id ^ ((int)stringKey & 0x7FFF) ^ 0x3970;
            if (AbstractSession.stringCache[index] == null) {
                Object[] ciphers = null;
                try {
                    final Long threadId = Thread.currentThread().getId();
                    // The boxed thread id is the map key, so each thread creates its cipher set
                    // once.
                    if ((ciphers = (Object[])AbstractSession.threadCiphers.get(threadId)) == null) {
                        ciphers = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        AbstractSession.threadCiphers.put(threadId, ciphers);
                    }
                }
                catch (Exception ex) {
                    throw new RuntimeException("Brinotia/g_", ex);
                }
                final byte[] keyBytes = new byte[8];
                // Same big-endian byte layout as in the static initializer.
                keyBytes[0] = (byte)(stringKey >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)(stringKey << i * 8 >>> 56);
                }
                ((Cipher)ciphers[0]).init(Cipher.DECRYPT_MODE, ((SecretKeyFactory)ciphers[1]).generateSecret(new DESKeySpec(keyBytes)), (IvParameterSpec)ciphers[2]);
                // The decrypted text is stored so later calls for the same index skip decryption.
                AbstractSession.stringCache[index] = decodeUtf8(((Cipher)ciphers[0]).doFinal(AbstractSession.strings[index].getBytes("ISO-8859-1")));
            }
            return AbstractSession.stringCache[index];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * The unchecked cast to T is erased, so any Throwable is thrown without being declared; the
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
}
