/*
 * Builds an authentication message from a cursor's principal name and password. It joins them as
 * name, colon, password, turns that into bytes in a charset and encodes the bytes. It then writes
 * prefix strings and the encoded bytes into a ByteBlock, which it returns wrapped in a ResultItem.
 * Most methods take their arguments as an Object array and derive per-purpose keys by XORing one
 * long argument with constants. Literal strings come from a table that the static initializer
 * decrypts once and decryptString decrypts again lazily, per slot. The done flag is set by open
 * and read by isActive and toString.
 */
package Brinotia;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipherSession extends SessionBase
{
    private static final long serialVersionUID = -1931571557597830536L;
    /**
     * Filled once by the static initializer with 14 first-pass decrypted entries, which
     * decryptString decrypts a second time.
     */
    private static final String[] encodedStrings;
    /**
     * Same 14 slots as encodedStrings; a null slot means decryptString has not yet decrypted that
     * entry.
     */
    private static final String[] decodedStrings;
    // per thread: cipher, key factory and IV used to decode the string table
    private static final Map threadCipherCache = new HashMap<>(13);
    /**
     * Declared before the static block, so it is already set when the block derives its own key
     * from it, since static initializers run in textual order.
     */
    private static final long decodeKey = KeyChain.open(-6178351800003454969L, 3398882126963816372L, null).longKey(88434372547063L);
    private boolean done;
    
    public DesCipherSession(final long key, final Charset charset) {
        // Splits one derived long into three parts. For a derived value of 0x1122334455667788, the
        // int is 0x11223344 (the high 32 bits), the middle int is 0x556677 (bits 8 to 31), and the
        // byte is 0x88 (the low 8 bits).
        super((int)((DesCipherSession.decodeKey ^ key ^ 0x6975849FA266L) >>> 32), charset, (int)((DesCipherSession.decodeKey ^ key ^ 0x6975849FA266L) << 32 >>> 40), (byte)((DesCipherSession.decodeKey ^ key ^ 0x6975849FA266L) << 56 >>> 56));
        this.done = false;
    }
    
    @Deprecated
    public DesCipherSession(final ProxyType proxyType) {
        super(proxyType);
    }
    
    public DesCipherSession(final long key) {
        // Because the target constructor XORs decodeKey in again, decodeKey cancels out and the
        // derived value is key ^ 0x43323C7CD094 ^ 0x6975849FA266.
        this(DesCipherSession.decodeKey ^ key ^ 0x43323C7CD094L, Charsets.DEFAULT);
    }
    
    @Override
    public String getDescription(final Object[] array) {
        // array[0] must be a Long; a null element unboxes into a NullPointerException and any
        // other type causes a ClassCastException.
        final long longValue = Long.class.cast(array[0]);
        return decryptString(21640, 0x15B866623F042A1AL ^ longValue);
    }
    
    @Override
    public void open(final Object[] array) throws LookupException {
        final Item item = Item.class.cast(array[0]);
        final long key = Long.class.cast(array[1]);
        // done is set only after super.open returns, so an exception thrown there leaves the
        // session inactive.
        super.open(new Object[] { item, key });
        this.done = true;
    }
    
    @Override
    public boolean isActive(final Object[] array) {
        final long longValue = Long.class.cast(array[0]);
        // Returns only the flag set by open, though array[0] must still be a Long for the cast to
        // pass.
        return this.done;
    }
    
    @Override
    public boolean isReady(final Object[] array) {
        return false;
    }
    
    @Deprecated
    @Override
    public Item resolve(final Object[] array) throws ExecutionFault {
        final Cursor cursor = Cursor.class.cast(array[0]);
        final long longValue = Long.class.cast(array[1]);
        final Connection connection = Connection.class.cast(array[2]);
        // Re-keys the long argument and reorders the arguments into the cursor, connection,
        // context, key order that build expects, supplying a fresh DefaultContext.
        final long buildKey = longValue ^ 0x12F76119D563L;
        final Context context = new DefaultContext();
        return this.build(new Object[] { cursor, connection, context, buildKey });
    }
    
    @Override
    public Item build(final Object[] array) throws ExecutionFault {
        try {
            final Cursor cursor = Cursor.class.cast(array[0]);
            final Connection connection = Connection.class.cast(array[1]);
            final Context context = Context.class.cast(array[2]);
            final long longValue = Long.class.cast(array[3]);
            // Each purpose gets its own key by XORing the single long argument with a different
            // constant, so that one value controls every downstream call.
            final long id = longValue ^ 0x2CE21CEB9910L;
            final long bytesKey = longValue ^ 0x4843A89E618BL;
            final long appendBytesKey = longValue ^ 0x3C3D3C30C55EL;
            final long blockSeed = longValue ^ 0x60E4AF886C77L;
            // Splits the seed: the upper 56 bits become the block key and the low 8 bits become
            // the tag. A seed ending in 0xAB gives a tag of 171, which is stored as the byte -85.
            final long blockKey = blockSeed >>> 8;
            final int blockTag = (int)(blockSeed << 56 >>> 56);
            final long encoderKey = longValue ^ 0x1998FBE9BA67L;
            final long proxyKey = longValue ^ 0x39307E846504L;
            final long resultKey = longValue ^ 0x1D0F4CBBD8FFL;
            final long encodeKey = longValue ^ 0x224A81D34240L;
            final long appendKey = longValue ^ 0x66A0877FA999L;
            final long charsetKey = longValue ^ 0x39B0D09C6219L;
            final String state = ControlState.current();
            Checks.notNull(new Object[] { id, cursor, decryptString(9875, 0xACE27B12BFEB12CL ^ longValue) });
            Checks.notNull(new Object[] { id, connection, decryptString(2396, 0x5B7554749FF39EEEL ^ longValue) });
            final StringBuilder sb = new StringBuilder();
            sb.append(cursor.getPrincipal(new Object[0]).getName());
            sb.append(":");
            final String password;
            // The table fallback is used only when there is no control state and the cursor has no
            // password; in every other case the cursor's password is appended as returned.
            if (state == null && cursor.getPassword(new Object[0]) == null) {
                password = decryptString(882, 0x55191F2EC47414C7L ^ longValue);
            }
            else {
                password = cursor.getPassword(new Object[0]);
            }
            sb.append(password);
            final ByteEncoder encoder = new ByteEncoder(encoderKey, 0);
            final String credentials = sb.toString();
            final String charsetName = getCharsetName(new Object[] { charsetKey, connection });
            final byte[] raw = StringBytes.getBytes(new Object[] { credentials, charsetName, bytesKey });
            final byte[] encoded = encoder.encode(new Object[] { encodeKey, raw });
            final ByteBlock block = new ByteBlock(blockKey, (byte)blockTag, 32);
            // Prefix choice: with no state, a non-negative key and a proxy, the first string is
            // used. Otherwise, with any state or a non-negative key, the second string is used.
            // With no state and a negative key, neither is used. The third string and the encoded
            // bytes are always appended.
            if (state == null && longValue >= 0L && isProxy(new Object[] { proxyKey })) {
                block.append(new Object[] { appendKey, decryptString(23458, 0x7AC663171CD94C1CL ^ longValue) });
            }
            else if (state != null || longValue >= 0L) {
                block.append(new Object[] { appendKey, decryptString(5872, 0x179F054223D08144L ^ longValue) });
            }
            block.append(new Object[] { appendKey, decryptString(16227, 0x3A3A38985B3528D8L ^ longValue) });
            block.appendBytes(new Object[] { encoded, 0, appendBytesKey, encoded.length });
            return new ResultItem(block, resultKey);
        }
        catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, so callers see the real exception type
            // rather than a wrapper.
            throw sneakyThrow(thrown);
        }
    }
    
    @Deprecated
    public static Item createMessage(final Object[] array) {
        try {
            final Cursor cursor = Cursor.class.cast(array[0]);
            final String charsetName = String.class.cast(array[1]);
            final boolean proxy = Boolean.class.cast(array[2]);
            final long longValue = Long.class.cast(array[3]);
            // Works like build, but takes the charset name and the proxy flag directly and uses
            // the static encodeBytes. Here decodeKey is XORed into the long argument first.
            final long key = DesCipherSession.decodeKey ^ longValue;
            final long checkKey = key ^ 0x60870B62EA0L;
            final long bytesKey = key ^ 0x62A9C4C3D63BL;
            final long encodeKey = key ^ 0x65F1547D3216L;
            final long appendBytesKey = key ^ 0x16D7506D72EEL;
            final long blockSeed = key ^ 0x4A0EC3D5DBC7L;
            final long blockKey = blockSeed >>> 8;
            final int blockTag = (int)(blockSeed << 56 >>> 56);
            final long resultKey = key ^ 0x37E520E66F4FL;
            final long appendKey = key ^ 0x4C4AEB221E29L;
            Checks.notNull(new Object[] { checkKey, cursor, decryptString(16972, 0x3515CD311C91E244L ^ key) });
            final String state = ControlState.current();
            Checks.notNull(new Object[] { checkKey, charsetName, decryptString(23500, 0x57E18398B7AE7BC5L ^ key) });
            final StringBuilder sb = new StringBuilder();
            sb.append(cursor.getPrincipal(new Object[0]).getName());
            sb.append(":");
            final String password;
            if (state == null && cursor.getPassword(new Object[0]) == null) {
                password = decryptString(14966, 0x67C5F1687BCD9A75L ^ key);
            }
            else {
                password = cursor.getPassword(new Object[0]);
            }
            sb.append(password);
            final String credentials = sb.toString();
            final byte[] raw = StringBytes.getBytes(new Object[] { credentials, charsetName, bytesKey });
            final byte[] encoded = ByteEncoder.encodeBytes(new Object[] { encodeKey, raw, false });
            final ByteBlock block = new ByteBlock(blockKey, (byte)blockTag, 32);
            // Uses key > 0 rather than build's >= 0, so a key of zero takes neither of the first
            // two prefixes.
            if (state == null && key > 0L && proxy) {
                block.append(new Object[] { appendKey, decryptString(8154, 0x378B6186DEC03FDBL ^ key) });
            }
            else if (state != null || key > 0L) {
                block.append(new Object[] { appendKey, decryptString(2938, 0x448EB3C4A3DBAB7DL ^ key) });
            }
            block.append(new Object[] { appendKey, decryptString(29154, 0x16F75D407B7851E4L ^ key) });
            block.appendBytes(new Object[] { encoded, 0, appendBytesKey, encoded.length });
            return new ResultItem(block, resultKey);
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    @Override
    public String toString() {
        // decryptString XORs a second constant into this key, and together these produce the
        // per-call DES key and slot.
        final long key = DesCipherSession.decodeKey ^ 0x44353397D440L;
        final StringBuilder sb = new StringBuilder();
        sb.append(decryptString(1886, 0x374CBD9A12F65793L ^ key)).append(this.done).append("]");
        return sb.toString();
    }
    
    private static Exception passThrough(final Exception ex) {
        return ex;
    }
    
    /**
     * Bytes below 192, continuation bytes included, become chars as they are. Bytes 192 to 223
     * start a two-byte sequence: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. Bytes 224 and above
     * start a three-byte sequence, which is decoded only when two more bytes remain and is
     * otherwise dropped.
     */
    private static String decodeModifiedUtf8(final byte[] bytes) {
        int count = 0;
        final int length = bytes.length;
        final char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            final int value = 0xFF & bytes[i];
            if (value < 192) {
                chars[count++] = (char)value;
            }
            else if (value < 224) {
                chars[count++] = (char)((char)((char)(value & 0x1F) << 6) | (char)(bytes[++i] & 0x3F));
            }
            else if (i < length - 2) {
                final char high = (char)((char)(value & 0xF) << 12);
                final char middle = (char)(high | (char)(bytes[++i] & 0x3F) << 6);
                chars[count++] = (char)(middle | (char)(bytes[++i] & 0x3F));
            }
        }
        return new String(chars, 0, count);
    }
    
    private static String decryptString(final int index, final long key) {
        try {
            // The slot comes from the index XOR the low 15 bits of the key XOR 0x64E0, and it must
            // land in 0 to 13 or the array access throws.
            final int slot = index ^ (int)(key & 0x7FFFL) ^ 0x64E0;
            if (DesCipherSession.decodedStrings[slot] == null) {
                Object[] cipherParts;
                try {
                    // Cipher objects hold state after init, so each thread keeps its own cipher,
                    // key factory and zero IV under its thread id.
                    final Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[])DesCipherSession.threadCipherCache.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[3];
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        DesCipherSession.threadCipherCache.put(threadId, cipherParts);
                    }
                }
                catch (Exception ex) {
                    throw new RuntimeException("Brinotia/fK", ex);
                }
                final byte[] keyBytes = new byte[8];
                // Spreads the key big-endian over 8 bytes, with byte i taken from bits 56 - 8i, so
                // 0x0102030405060708 becomes the bytes 1 through 8.
                keyBytes[0] = (byte)(key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte)(key << i * 8 >>> 56);
                }
                final DESKeySpec spec = new DESKeySpec(keyBytes);
                final SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(spec);
                ((Cipher)cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherParts[2]);
                // ISO-8859-1 maps each char from 0 to 255 to one byte, which recovers the raw
                // ciphertext bytes stored in the string.
                final byte[] encoded = DesCipherSession.encodedStrings[slot].getBytes("ISO-8859-1");
                // The result is cached in its slot, so later calls with the same slot skip
                // decryption entirely.
                DesCipherSession.decodedStrings[slot] = decodeModifiedUtf8(((Cipher)cipherParts[0]).doFinal(encoded));
            }
            return DesCipherSession.decodedStrings[slot];
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * The cast to T is erased, so a checked exception passes undeclared; the method never returns
     * normally, and callers write throw only to end control flow.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    static {
        try {
            // Runs after decodeKey is set and uses a zero IV and the same big-endian byte layout
            // as decryptString.
            final long key = DesCipherSession.decodeKey ^ 0x5CE113484102L;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] encoded = new String[14];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            // Each chunk's length is read from the char just before it, with 16 as the length of
            // the first chunk of the first block.
            char chunkLength = '\u0010';
            int position = -1;
            // each chunk is prefixed by its length; a second data block follows the first
            outer:
            while (true) {
                position++;
                String chunk = data.substring(position, position + chunkLength);
                int pass = -1;
                while (true) {
                    // Each decrypted chunk is interned and stored in the next table position, in
                    // order.
                    final String decoded = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (pass) {
                        case 0:
                            encoded[count++] = decoded;
                            // In the second block, running out of data publishes both tables and
                            // ends the loop.
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                break;
                            }
                            // Both static finals are assigned only here, exactly once, after every
                            // chunk has been read.
                            encodedStrings = encoded;
                            decodedStrings = new String[14];
                            break outer;
                        default:
                            encoded[count++] = decoded;
                            // In the first block, reaching its end switches to the second block
                            // with a starting chunk length of 24 and pass 0.
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                continue outer;
                            }
                            data = "";
                            dataLength = "".length();
                            chunkLength = '\u0018';
                            position = -1;
                            break;
                    }
                    position++;
                    chunk = data.substring(position, position + chunkLength);
                    pass = 0;
                }
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
}
