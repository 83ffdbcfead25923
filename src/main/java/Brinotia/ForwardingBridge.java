/*
 * Wraps a Context2 delegate and forwards every data call to it, and closes a separate Resource on
 * close. Each forwarding method unpacks its positional Object[] arguments by cast, in some cases
 * narrows or masks a value, and passes a fresh array to the same-named delegate method. The
 * constructor stores both collaborators and registers them with InstanceTracker under a key
 * derived from the class key and a caller seed. At class load, the static key is computed first,
 * then the static block uses it to build a DES key and decrypt the text that toString uses as its
 * prefix.
 */
package Brinotia;

import java.io.IOException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ForwardingBridge implements ManagedResource {
    private final Context2 delegate;
    private final Resource resource;

    @Override
    public void close() throws IOException {
        // The flag is read on every close, so its current value decides whether a null resource is
        // tolerated.
        int mode = ControlFlags.value();
        Resource current = this.resource;
        // the null check only applies when the mode flag is set
        if (mode != 0 && current == null) {
            return;
        }
        current.close();
    }

    @Override public long getLong(Object[] args) { return this.delegate.getLong(args); }
    @Override public Context2 putLong(Object[] args) { return this.delegate.putLong(args); }
    @Override public int getInt(Object[] args) { return this.delegate.getInt(args); }
    @Override public Context2 putInt(Object[] args) { return this.delegate.putInt(args); }
    @Override public double getDouble(Object[] args) { return this.delegate.getDouble(args); }
    @Override public Context2 putDouble(Object[] args) { return this.delegate.putDouble(args); }
    @Override public boolean getBoolean(Object[] args) { return this.delegate.getBoolean(args); }
    @Override public Context2 putBoolean(Object[] args) { return this.delegate.putBoolean(args); }
    @Override public boolean getBooleanOrFalse(Object[] args) { return this.delegate.getBooleanOrFalse(args); }
    @Override public boolean getNegatedBoolean(Object[] args) { return this.delegate.getNegatedBoolean(args); }
    @Override public java.util.Set keys(Object[] args) { return this.delegate.keys(args); }

    /**
     * Argument order is kept, and the boxed values are unboxed and reboxed, so a wrong type fails
     * with ClassCastException and a null element fails with NullPointerException before the
     * delegate is reached; the same holds for the forwarding methods below.
     */
    @Override
    public void setValue(Object[] args) throws IllegalStateException {
        int p0 = ((Integer)args[0]).intValue();
        long p1 = ((Long)args[1]).longValue();
        this.delegate.setValue(new Object[]{p0, p1});
    }

    @Override
    public void setItems(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        Item[] p1 = (Item[])args[1];
        this.delegate.setItems(new Object[]{p0, p1});
    }

    @Override
    public void storeItem(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        Item p1 = (Item)args[1];
        this.delegate.storeItem(new Object[]{p0, p1});
    }

    @Override
    public boolean matches(Object[] args) {
        String p0 = (String)args[0];
        long p1 = ((Long)args[1]).longValue();
        int p2 = ((Integer)args[2]).intValue();
        // the top 8 bits of p1 are dropped and p2 is narrowed to a byte
        return this.delegate.matches(new Object[]{p0, (p1 << 8) >>> 8, (int)(byte)p2});
    }

    @Override
    public void setName(Object[] args) throws IllegalStateException {
        String p0 = (String)args[0];
        this.delegate.setName(new Object[]{p0});
    }

    @Override
    public void dropNamed(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        String p1 = (String)args[1];
        this.delegate.dropNamed(new Object[]{p0, p1});
    }

    @Override
    @Deprecated
    public void setChannel(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        Channel2 p1 = (Channel2)args[1];
        this.delegate.setChannel(new Object[]{p0, p1});
    }

    @Override
    @Deprecated
    public Channel2 getChannel(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        return this.delegate.getChannel(new Object[]{p0});
    }

    @Override
    public void registerVersion(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        Version p1 = (Version)args[1];
        int p2 = ((Integer)args[2]).intValue();
        String p3 = (String)args[3];
        this.delegate.registerVersion(new Object[]{p0, p1, p2, p3});
    }

    @Override
    public Version getVersion(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        return this.delegate.getVersion(new Object[]{p0});
    }

    /**
     * The caller's arguments are ignored, and the delegate always receives an empty array.
     */
    @Override
    public ByteSource getByteSource(Object[] args) {
        return this.delegate.getByteSource(new Object[0]);
    }

    @Override
    public Locale getLocale(Object[] args) {
        return this.delegate.getLocale(new Object[0]);
    }

    @Override
    public Fragment getFragment(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        return this.delegate.getFragment(new Object[]{p0});
    }

    @Override
    public void setLocale(Object[] args) {
        Locale p0 = (Locale)args[0];
        long p1 = ((Long)args[1]).longValue();
        this.delegate.setLocale(new Object[]{p0, p1});
    }

    @Override
    public void setByteSource(Object[] args) {
        ByteSource p0 = (ByteSource)args[0];
        this.delegate.setByteSource(new Object[]{p0});
    }

    @Override
    public void submitItem(Object[] args) {
        Item p0 = (Item)args[0];
        long p1 = ((Long)args[1]).longValue();
        this.delegate.submitItem(new Object[]{p0, p1});
    }

    @Override
    public void recordVersion(Object[] args) {
        int p0 = ((Integer)args[0]).intValue();
        int p1 = ((Integer)args[1]).intValue();
        Version p2 = (Version)args[2];
        int p3 = ((Integer)args[3]).intValue();
        int p4 = ((Integer)args[4]).intValue();
        // the first and last values are narrowed to shorts
        this.delegate.recordVersion(new Object[]{(int)(short)p0, p1, p2, p3, (int)(short)p4});
    }

    @Override
    public void mapNames(Object[] args) {
        String p0 = (String)args[0];
        String p1 = (String)args[1];
        long p2 = ((Long)args[2]).longValue();
        this.delegate.mapNames(new Object[]{p0, p1, p2});
    }

    @Override
    public void linkNames(Object[] args) {
        String p0 = (String)args[0];
        String p1 = (String)args[1];
        long p2 = ((Long)args[2]).longValue();
        this.delegate.linkNames(new Object[]{p0, p1, p2});
    }

    @Override
    public void dropItem(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        Item p1 = (Item)args[1];
        this.delegate.dropItem(new Object[]{p0, p1});
    }

    @Override
    public Item getItem(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        String p1 = (String)args[1];
        return this.delegate.getItem(new Object[]{p0, p1});
    }

    @Override
    public Item findItem(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        String p1 = (String)args[1];
        return this.delegate.findItem(new Object[]{p0, p1});
    }

    @Override
    public Iterator getIterator(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        return this.delegate.getIterator(new Object[]{p0});
    }

    @Override
    public Iterator getIteratorFor(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        String p1 = (String)args[1];
        return this.delegate.getIteratorFor(new Object[]{p0, p1});
    }

    @Override
    public Item[] findItems(Object[] args) {
        String p0 = (String)args[0];
        long p1 = ((Long)args[1]).longValue();
        return this.delegate.findItems(new Object[]{p0, p1});
    }

    /**
     * As in getByteSource and getLocale, any arguments given are dropped.
     */
    @Override
    public Item[] getItems(Object[] args) {
        return this.delegate.getItems(new Object[0]);
    }

    @Override
    public void putFragment(Object[] args) {
        long p0 = ((Long)args[0]).longValue();
        Fragment p1 = (Fragment)args[1];
        this.delegate.putFragment(new Object[]{p0, p1});
    }

    @Override
    public String toString() {
        // The result is the decrypted prefix, then the delegate's own string form, then a closing
        // brace.
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(this.delegate);
        sb.append('}');
        return sb.toString();
    }

    private static final String prefix;
    /**
     * Static fields initialize in textual order, so this key is set before the static block below
     * reads it to build the DES key.
     */
    private static final long key = KeyDerivation.combine(2217558434744711023L, -3240857744621742823L, null).step(52676769746579L);

    private static IOException unwrap(IOException exception) {
        return exception;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars, writing into an array sized to
     * the byte count, which is always enough because each sequence yields at most one char.
     */
    private static String decodeUtf8(byte[] bytes) {
        char character;
        int length;
        int count;
        char[] chars = new char[bytes.length];
        for (int i = count = 0; i < (length = chars.length); ++i) {
            int lead = 255 & bytes[i];
            // Bytes below 192, including stray continuation bytes, are copied directly as the char
            // of the same value.
            if (lead < 192) {
                chars[count++] = (char)lead;
                continue;
            }
            if (lead < 224) {
                // In a two-byte sequence the lead's low five bits are the high bits, so 0xC3 0xA9
                // gives (3 << 6) | 0x29 = 0xE9.
                character = (char)(((char)(lead & 31)) << 6);
                chars[count++] = (char)(character | (char)(bytes[++i] & 63));
                continue;
            }
            // A three-byte lead is decoded only when two more bytes follow it. Otherwise the lead
            // is skipped and nothing is written, so a truncated tail is dropped.
            if (i < length - 2) {
                character = (char)(((char)(lead & 15)) << 12);
                character = (char)(character | (char)(bytes[++i] & 63) << 6);
                chars[count++] = (char)(character | (char)(bytes[++i] & 63));
                continue;
            }
        }
        // Only the first count chars are used, because multi-byte sequences leave the array partly
        // unfilled.
        return new String(chars, 0, count);
    }

    public ForwardingBridge(long seed, Context2 delegate, Resource resource) {
        // The tracking key mixes the class key, the caller's seed and a fixed constant by XOR, so
        // different seeds give different keys.
        long trackKey = key ^ seed ^ 0x4e4439eb9f7dL;
        this.delegate = delegate;
        this.resource = resource;
        Object[] trackArgs = new Object[]{trackKey, delegate, resource};
        // Registration happens only after both fields are set. The tracker receives the key and
        // both collaborators, but not this instance.
        InstanceTracker.track(trackArgs);
    }

    static {
        try {
            long l;
            DESKeySpec dESKeySpec;
            long l2 = key;
            l = l2 ^ 0x46a90da78301L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] arrby = new byte[8];
            // The eight key bytes are l in big-endian order. Shifting left by n*8 and then right
            // by 56 isolates byte n, so n = 1 yields bits 48 to 55.
            arrby[0] = (byte)(l >>> 56);
            int n = 1;
            while (n < 8) {
                int n2 = n++;
                arrby[n2] = (byte)(l << n2 * 8 >>> 56);
            }
            dESKeySpec = new DESKeySpec(arrby);
            // DES in CBC mode with an all-zero IV and PKCS5 padding. The cipher needs the same
            // key, mode and IV as the data was encrypted with.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(dESKeySpec), new IvParameterSpec(new byte[8]));
            byte[] arrby2 = "".getBytes("ISO-8859-1");
            // The decrypted bytes go through decodeUtf8 rather than a charset decoder, and the
            // result is interned.
            prefix = ForwardingBridge.decodeUtf8(cipher.doFinal(arrby2)).intern();
        }
        catch (Throwable throwable) {
            // Any failure, checked or not, is rethrown unchanged through rethrow. Because it
            // escapes a static initializer, the JVM wraps it in ExceptionInInitializerError and
            // the class cannot be used.
            throw ForwardingBridge.rethrow(throwable);
        }
    }

    /**
     * Generic erasure makes the cast to T a no-op, so the original throwable, even a checked one,
     * is thrown without being declared. The method never returns, and the RuntimeException return
     * type only lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
