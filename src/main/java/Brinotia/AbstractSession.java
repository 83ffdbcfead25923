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
    private static final String[] strings;
    private static final String[] stringCache;
    private static final Map threadCiphers;
    private final Channel logger;
    private static ArgBuffer[] handlers;
    private static final long key = KeyMaterial.of(8383752204849633512L, -3120875024086010553L, null).derive(141649179699862L);
    
    // Decrypts the encrypted string table with a DES key taken from the class key
    static {
        threadCiphers = new HashMap(13);
        try {
            final long i = AbstractSession.key ^ 0x6CA7AE93A390L;
            setHandlers(null);
            final Cipher instance;
            final Cipher instance2 = instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory instance3 = SecretKeyFactory.getInstance("DES");
            final byte[] array = new byte[8];
            array[0] = (byte)(i >>> 56);
            int j = 1;
            while (j < 8) {
                array[j] = (byte)(i << j * 8 >>> 56);
                ++j;
            }
            instance.init(Cipher.DECRYPT_MODE, instance3.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            final String[] array2 = new String[4];
            int n = 0;
            String s = "";
            int length = s.length();
            char char1 = '0';
            int k = -1;
        Label_0180_Outer:
            while (true) {
                ++k;
                String substring = s.substring(k, k + char1);
                int int1 = -1;
                while (true) {
                    final String intern = decodeUtf8(instance2.doFinal(substring.getBytes("ISO-8859-1"))).intern();
                    switch (int1) {
                        case 0: {
                            array2[n++] = intern;
                            k += char1;
                            if (k < length) {
                                char1 = s.charAt(k);
                                break;
                            }
                            break Label_0180_Outer;
                        }
                        default: {
                            array2[n++] = intern;
                            k += char1;
                            if (k < length) {
                                char1 = s.charAt(k);
                                continue Label_0180_Outer;
                            }
                            // second segment of the table
                            s = "";
                            length = "".length();
                            char1 = 'P';
                            k = -1;
                            break;
                        }
                    }
                    ++k;
                    substring = s.substring(k, k + char1);
                    int1 = 0;
                }
            }
            strings = array2;
            stringCache = new String[4];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    public AbstractSession(final char c, final int n, final int n2) {
        final long n3 = ((long)c << 48 | (long)n << 32 >>> 16 | (long)n2 << 48 >>> 48) ^ AbstractSession.key ^ 0x3E24A0855EB4L;
        this.logger = ContextFactory.create(new Object[] { this.getClass(), n3 });
    }
    
    protected abstract ManagedResource openChannel(final Object[] array) throws IOException, RequestException;
    
    public ManagedResource openStream(final Object[] array) throws IOException, RequestException {
        final Endpoint endpoint = (Endpoint)array[0];
        final Connection connection = (Connection)array[1];
        final Context context = (Context)array[2];
        final long longValue = (long)array[3];
        final long n = AbstractSession.key ^ longValue ^ 0x3F16C1BE14A0L;
        return this.openChannel(new Object[] { endpoint, (int)(n >>> 32), n << 32 >>> 32, connection, context });
    }
    
    public ManagedResource openUri(final Object[] array) throws IOException, RequestException {
        final long longValue = (long)array[0];
        final Dispatcher dispatcher = (Dispatcher)array[1];
        final Context context = (Context)array[2];
        final long n = longValue ^ AbstractSession.key;
        final long n2 = n ^ 0x5152F20AD50DL;
        final long n3 = n ^ 0x36B53212451AL;
        final long n4 = n ^ 0x385A80C9692CL;
        EncryptedStrings.requireNonNull(new Object[] { n2, dispatcher, decryptString(19591, 0x8F2EAD195864ABAL ^ n) });
        final Endpoint endpoint = resolveEndpoint(new Object[] { dispatcher, n3 });
        final long n5 = n4 >>> 32;
        return this.openChannel(new Object[] { endpoint, (int)n5, n4 << 32 >>> 32, dispatcher, context });
    }
    
    // Determines the target endpoint from the request URI; a relative URI yields null
    private static Endpoint resolveEndpoint(final Object[] array) throws RequestException {
        final Dispatcher dispatcher = (Dispatcher)array[0];
        final long longValue = (long)array[1];
        final long n = AbstractSession.key ^ longValue;
        final long n2 = n ^ 0x697E50585D60L;
        final ArgBuffer[] handlerState = getHandlers();
        Endpoint endpoint = null;
        final URI uri = dispatcher.getUri(new Object[0]);
        if (handlerState == null && !uri.isAbsolute()) {
            return endpoint;
        }
        endpoint = UriHelper.extractEndpoint(new Object[] { uri, n2 });
        if (handlerState == null && endpoint == null) {
            throw passThrough(new RequestException(decryptString(23906, 0x29203E10BBF34253L ^ n) + uri));
        }
        return endpoint;
    }
    
    public ManagedResource openUriDefault(final Object[] array) throws IOException, RequestException {
        final Dispatcher dispatcher = (Dispatcher)array[0];
        final long n = AbstractSession.key ^ (long)array[1] ^ 0x157951FC62C5L;
        return this.openUri(new Object[] { n, dispatcher, null });
    }
    
    public ManagedResource openTyped(final Object[] array) throws IOException, RequestException {
        final Endpoint endpoint = (Endpoint)array[0];
        final long longValue = (long)array[1];
        final Connection connection = (Connection)array[2];
        final long n = AbstractSession.key ^ longValue ^ 0x12F9942DBEB8L;
        return this.openChannel(new Object[] { endpoint, (int)(n >>> 32), n << 32 >>> 32, connection, null });
    }
    
    @Override
    public Object execute(final Object[] array) throws IOException, RequestException {
        return this.executeWithContext(new Object[] { (Dispatcher)array[0], (long)array[2] ^ 0x5AFE403E6337L, (ResultHandler)array[1], null });
    }
    
    @Override
    public Object executeWithContext(final Object[] array) throws IOException, RequestException {
        final Dispatcher dispatcher = (Dispatcher)array[0];
        final long longValue = (long)array[1];
        final ResultHandler handler = (ResultHandler)array[2];
        final Context context = (Context)array[3];
        final long n = longValue ^ 0x807128437FBL;
        final long n2 = longValue ^ 0x135857EF1C74L;
        final Endpoint endpoint = resolveEndpoint(new Object[] { dispatcher, n });
        return this.executeOnEndpoint(new Object[] { endpoint, dispatcher, n2, handler, context });
    }
    
    @Override
    public Object executeWithLog(final Object[] array) throws IOException, RequestException {
        final long longValue = (long)array[0];
        final Endpoint endpoint = (Endpoint)array[1];
        final Connection connection = (Connection)array[2];
        final ResultHandler handler = (ResultHandler)array[3];
        final long n = longValue ^ 0x25BEABB320A4L;
        return this.executeOnEndpoint(new Object[] { endpoint, connection, n, handler, null });
    }
    
    @Override
    public Object executeOnEndpoint(final Object[] array) throws IOException, RequestException {
        final Endpoint endpoint = (Endpoint)array[0];
        final Connection connection = (Connection)array[1];
        final long longValue = (long)array[2];
        final ResultHandler handler = (ResultHandler)array[3];
        final Context context = (Context)array[4];
        final long n = longValue ^ 0x7CB88573BB98L;
        final long n2 = longValue ^ 0x4DF8D3A65BCL;
        final long n3 = longValue ^ 0x5AABDD884F0EL;
        final long n4 = longValue ^ 0x5E83A436185DL;
        final long n5 = longValue ^ 0x7FFF26DBAD02L;
        EncryptedStrings.requireNonNull(new Object[] { n, handler, decryptString(17476, 0x3B08E70942E82CEFL ^ longValue) });
        final ManagedResource openStream = this.openStream(new Object[] { endpoint, connection, context, n3 });
        try {
            final Object result = handler.handle(new Object[] { openStream, n5 });
            StringDecoder.decode(new Object[] { openStream.getBuffer(new Object[0]), n2 });
            return result;
        }
        catch (RequestException failure) {
            final ContentBuffer buffer = openStream.getBuffer(new Object[0]);
            try {
                StringDecoder.decode(new Object[] { buffer, n2 });
            }
            catch (Exception ex) {
                this.logger.log(new Object[] { decryptString(19338, 0x756AE12DF3572320L ^ longValue), ex, n4 });
            }
            throw failure;
        }
        finally {
            openStream.close();
        }
    }
    
    @Override
    public Context2 openSession(final Object[] array) throws IOException, RequestException {
        final Endpoint endpoint = (Endpoint)array[0];
        final long longValue = (long)array[1];
        final Connection connection = (Connection)array[2];
        final Context context = (Context)array[3];
        return this.openStream(new Object[] { endpoint, connection, context, longValue ^ 0x2645BCCEFF00L });
    }
    
    @Override
    public Context2 openFromResource(final Object[] array) throws IOException, RequestException {
        final Endpoint endpoint = (Endpoint)array[0];
        final Connection connection = (Connection)array[1];
        final long longValue = (long)array[2];
        return this.openTyped(new Object[] { endpoint, longValue ^ 0x6FD97249B6DBL, connection });
    }
    
    @Override
    public Context2 openFromUri(final Object[] array) throws IOException, RequestException {
        final Dispatcher dispatcher = (Dispatcher)array[0];
        final Context context = (Context)array[1];
        final long longValue = (long)array[2];
        return this.openUri(new Object[] { longValue ^ 0x421F0C14DD87L, dispatcher, context });
    }
    
    @Override
    public Context2 openDefault(final Object[] array) throws IOException, RequestException {
        return this.openUriDefault(new Object[] { (Dispatcher)array[0], (long)array[1] ^ 0x314CB5400BEDL });
    }
    
    public static void setHandlers(final ArgBuffer[] handlers) {
        AbstractSession.handlers = handlers;
    }
    
    public static ArgBuffer[] getHandlers() {
        return AbstractSession.handlers;
    }
    
    private static RequestException passThrough(final RequestException r) {
        return r;
    }
    
    private static String decodeUtf8(final byte[] array) {
        final int n = 0;
        int n2 = 0;
        final char[] array2 = new char[array.length];
        for (int i = 0; i < array2.length; ++i) {
            final int n3 = 0xFF & array[i];
            if (n3 < 192) {
                array2[n2++] = (char)n3;
            }
            else if (n3 < 224) {
                array2[n2++] = (char)((char)((char)(n3 & 0x1F) << 6) | (char)(array[++i] & 0x3F));
            }
            else if (i < array2.length - 2) {
                array2[n2++] = (char)((char)((char)((char)(n3 & 0xF) << 12) | (char)(array[++i] & 0x3F) << 6) | (char)(array[++i] & 0x3F));
            }
        }
        return new String(array2, n, n2);
    }
    
    // Lazily decrypts one table entry, keeping a cipher set per thread
    private static String decryptString(final int n, final long n2) {
        try {
            final int n3 = n ^ ((int)n2 & 0x7FFF) ^ 0x3970;
            if (AbstractSession.stringCache[n3] == null) {
                Object[] array = null;
                try {
                    final Long n4 = Thread.currentThread().getId();
                    if ((array = (Object[])AbstractSession.threadCiphers.get(n4)) == null) {
                        array = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        AbstractSession.threadCiphers.put(n4, array);
                    }
                }
                catch (Exception ex) {
                    throw new RuntimeException("Brinotia/g_", ex);
                }
                final byte[] array2 = new byte[8];
                array2[0] = (byte)(n2 >>> 56);
                for (int i = 1; i < 8; ++i) {
                    array2[i] = (byte)(n2 << i * 8 >>> 56);
                }
                ((Cipher)array[0]).init(Cipher.DECRYPT_MODE, ((SecretKeyFactory)array[1]).generateSecret(new DESKeySpec(array2)), (IvParameterSpec)array[2]);
                AbstractSession.stringCache[n3] = decodeUtf8(((Cipher)array[0]).doFinal(AbstractSession.strings[n3].getBytes("ISO-8859-1")));
            }
            return AbstractSession.stringCache[n3];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
}
