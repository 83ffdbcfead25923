/*
 * Feeds every byte written through an OutputStream into a MessageDigest and keeps the finished
 * hash once the stream closes. The constructor resets the digest. Each write adds to it, and close
 * finishes it a single time and stores the result for getHash. Error messages are held as
 * DES-encrypted strings. decryptString decrypts one on first use and caches it by index, and it
 * keeps the cipher objects per thread id. The static block fills the encrypted table when the
 * class loads, and any failure there passes through rethrow unchanged.
 */
package Brinotia;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class MessageDigestOutputStream extends OutputStream
{
    private final MessageDigest md;
    /**
     * Null until close has finished the digest.
     */
    private byte[] hash;
    /**
     * Set by close so that later writes fail and a second close does not digest again.
     */
    private boolean closed;

    MessageDigestOutputStream( final MessageDigest messagedigest )
    {
        md = messagedigest;
        // Clears any input already in the given digest, so the hash covers only this stream's
        // bytes.
        md.reset();
    }

    @Override
    public void write( final int b ) throws IOException
    {
            // Mixes the class seed with a per-method constant; decryptString uses it to find the
            // table index and the DES key.
            long key = seed ^ 0x81f9b3748b9L;
            String flag = FlowGuard.token();
            // a non-null flag skips the closed check
            if( flag != null || !closed ) md.update( (byte)b );
            else
                throw new IOException( decryptString(17386, 0x540ba46f2d304bdeL ^ key) );
    }

    @Override
    public void write( final byte[] bytes, final int offset, final int length ) throws IOException
    {
            long key = seed ^ 0x7b08a105284fL;
            String flag = FlowGuard.token();
            if( flag != null || !closed ) md.update( bytes, offset, length );
            else
                throw new IOException( decryptString(4749, 0x5678723fdf637a4eL ^ key) );
    }

    @Override
    public void close() throws IOException
    {
            String flag = FlowGuard.token();
            if( flag != null ) super.close();
            else if( !closed )
            {
                closed = true;
                // digest() also resets md, so the result is taken here only once; the closed guard
                // makes repeated close calls do nothing.
                hash = md.digest();
                super.close();
            }
    }

    public byte[] getHash( Object[] args )
    {
        // Returns the stored array itself, or null before close.
        return hash;
    }

    private static final long seed = KeyDerivation.combine(-7496271605062747949L, 944823829649483846L, null).derive(143582292384869L);
    private static final String encryptedStrings[];
    private static final String decryptedCache[];
    /**
     * Maps a thread id to its Cipher, SecretKeyFactory and all-zero IV so that a thread reuses its
     * own objects.
     */
    private static final Map cipherCache = new HashMap(13);

    static
    {
        try
        {
            long w = seed ^ 0x7d6d723e0e73L;
            Cipher c;
            SecretKeyFactory skf;
            byte[] k;
            c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            skf = SecretKeyFactory.getInstance("DES");
            k = new byte[8];
            // Key byte i is bits 63-8i down to 56-8i of w, so w = 0x0102030405060708 gives the key
            // bytes 01 to 08 in that order.
            k[0] = (byte) (w >>> 56);
            for( int i = 1; i < 8; i++ ) k[i] = (byte) (w << i * 8 >>> 56);
            c.init( Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]) );
            String[] s = new String[2];
            // packed table: the first chunk has a fixed length, each further chunk is preceded by its length char
            String packed = "";
            int length = ""
                    .length();
            char chunk = '8';
            int j = 0;
            int pos = -1;
            while( true )
            {
                pos++;
                s[j++] = decode(c.doFinal(packed.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
                // Moves pos past the chunk just read; the char found there gives the next chunk's
                // length and is skipped by the pos++ at the top.
                if( (pos += chunk) >= length ) break;
                chunk = packed.charAt(pos);
            }
            encryptedStrings = s;
            decryptedCache = new String[2];
        }
        catch( Throwable t )
        {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception pass out unwrapped; the RuntimeException
     * return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow( Throwable ex ) throws T
    {
        throw (T) ex;
    }

    // decodes bytes in a UTF-8 like form; an incomplete three-byte sequence at the end is dropped
    private static String decode( byte[] bytes )
    {
        int n = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for( int i = 0; i < length; i++ )
        {
            int b;
            // Bytes below 192 become chars directly; a lead byte from 192 to 223 takes five bits
            // plus six from the next byte, so 0xC3 0xA9 gives 0xE9.
            if( (b = 0xff & bytes[i]) < 192 )
            {
                chars[n++] = (char) b;
            }
            else if( b < 224 )
            {
                char high = (char) ((char) (b & 0x1f) << 6);
                i++;
                chars[n++] = (char) (high | (char) (bytes[i] & 0x3f));
            }
            else if( i < length - 2 )
            {
                // A three-byte form: four bits, then six, then six.
                char high = (char) ((char) (b & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                chars[n++] = (char) (middle | (char) (bytes[i] & 0x3f));
            }
        }
        return new String(chars, 0, n);
    }

    private static String decryptString( int index, long seed )
    {
        try
        {
            // The caller's index is XORed with the low 15 bits of seed and a class constant to
            // reach the table slot.
            index = index ^ (int) (seed & 0x7fff) ^ 0x15b3;
            // Each slot is decrypted once, and later calls read the cached string.
            if( decryptedCache[index] == null )
            {
                Object[] cipherState = null;
                try
                {
                    Long tid = Thread.currentThread().getId();
                    cipherState = (Object[]) cipherCache.get(tid);
                    if( cipherState == null )
                    {
                        cipherState = new Object[3];
                        cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherState[1] = SecretKeyFactory.getInstance("DES");
                        cipherState[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put( tid, cipherState );
                    }
                }
                catch( Exception ex )
                {
                    throw new RuntimeException("Brinotia/cg", ex);
                }
                byte[] k = new byte[8];
                k[0] = (byte) (seed >>> 56);
                for( int i = 1; i < 8; i++ ) k[i] = (byte) (seed << i * 8 >>> 56);
                ((Cipher)cipherState[0]).init( Cipher.DECRYPT_MODE,
                        ((SecretKeyFactory)cipherState[1]).generateSecret(new DESKeySpec(k)),
                        (IvParameterSpec)cipherState[2] );
                decryptedCache[index] = decode(((Cipher)cipherState[0]).doFinal(encryptedStrings[index].getBytes("ISO-8859-1")));
            }
            return decryptedCache[index];
        }
        catch( Throwable t )
        {
            throw rethrow(t);
        }
    }
}
