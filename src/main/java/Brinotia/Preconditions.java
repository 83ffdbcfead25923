package Brinotia;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Preconditions
{
    /**
     * Tests whether a condition is met.
     * Arguments: condition, key, error message.
     * If the test yields <i>true</i>, nothing happens. If the test yields <i>false</i>,
     * an {@link IllegalStateException} is thrown. Its message attribute is set to the error message.
     */
    public static void checkState( Object[] args )
    {
        boolean condition = (Boolean) args[0];
        long callerKey = (Long) args[1];
        final String errorMessage = (String) args[2];
        if( !condition ) throw new IllegalStateException( errorMessage );
    }

    /**
     * Tests whether a condition is met.
     * Arguments: key, condition, format string, format arguments.
     * If the test is true, nothing happens. If the test is false, an {@link IllegalStateException} is thrown.
     * Its message attribute is set to the format string filled with the format arguments.
     */
    public static void checkStateWithFormat( Object... args )
    {
        long callerKey = (Long) args[0];
        boolean condition = (Boolean) args[1];
        final String fmt = (String) args[2];
        final Object[] fmtArgs = (Object[]) args[3];
        if( !condition ) throw new IllegalStateException( String.format(fmt, fmtArgs) );
    }

    /**
     * Tests whether a condition is met.
     * Arguments: condition, key, format string, single format argument.
     * If the test is true, nothing happens. If the test is false, an {@link IllegalStateException} is thrown.
     * Its message attribute is set to the format string filled with the supplied argument.
     */
    public static void checkStateWithArg( Object[] args )
    {
        boolean condition = (Boolean) args[0];
        long callerKey = (Long) args[1];
        final String fmt = (String) args[2];
        final Object arg = args[3];
        if( !condition ) throw new IllegalStateException( String.format(fmt, arg) );
    }

    /**
     * Tests whether an object is null.
     * Arguments: key, object, error message.
     * If the object is <i>null</i>, an {@link IllegalStateException} is thrown.
     * The message attribute is set to the error message followed by a fixed suffix.
     */
    public static void checkNotNull( Object[] args )
    {
        long callerKey = (Long) args[0];
        final Object object = args[1];
        final String errorMessage = (String) args[2];
        long key = seed ^ callerKey;
        if( object == null )
            throw new IllegalStateException( errorMessage + decryptString(7198, 0x45dba084c623cf76L ^ key) );
    }

    /**
     * Tests a char sequence with {@link Check#isEmpty(Object[])}.
     * Arguments: char sequence, error message, key.
     * If that test yields true an {@link IllegalStateException} is thrown.
     * The message attribute is set to the error message followed by a fixed suffix.
     */
    public static void checkNotEmpty( Object[] args )
    {
        final CharSequence chars = (CharSequence) args[0];
        final String errorMessage = (String) args[1];
        long callerKey = (Long) args[2];
        long key = seed ^ callerKey;
        if( Check.isEmpty( new Object[]{ key ^ 0x17f99f199fc8L, chars } ) ) throw new IllegalStateException( errorMessage + decryptString(7941, 0x7593b48afc5eebe7L ^ key) );
    }

    /**
     * Tests a char sequence with {@link Check#isBlank(Object[])}.
     * Arguments: key, char sequence, error message.
     * If that test yields true an {@link IllegalStateException} is thrown.
     * The message attribute is set to the error message followed by a fixed suffix.
     */
    public static void checkNotBlank( Object[] args )
    {
        long callerKey = (Long) args[0];
        final CharSequence chars = (CharSequence) args[1];
        final String errorMessage = (String) args[2];
        long key = seed ^ callerKey;
        if( Check.isBlank( new Object[]{ key ^ 0xad54faa078cL, chars } ) ) throw new IllegalStateException( errorMessage + decryptString(23530, 0xc47199d500b45c8L ^ key) );
    }

    private static final long seed = KeyDerivation.combine(-9190092536345399420L, 1092250346739408645L, null).derive(93007677785634L);
    private static final String encryptedStrings[];
    private static final String decryptedCache[];
    private static final Map cipherCache = new HashMap(13);

    static
    {
        try
        {
            long w = seed ^ 0x50ba43a21bb7L;
            Cipher c;
            SecretKeyFactory skf;
            byte[] k;
            c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            skf = SecretKeyFactory.getInstance("DES");
            k = new byte[8];
            k[0] = (byte) (w >>> 56);
            for( int i = 1; i < 8; i++ ) k[i] = (byte) (w << i * 8 >>> 56);
            c.init( Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]) );
            String[] s = new String[3];
            // packed table: the first chunk has a fixed length, each further chunk is preceded by its length char
            String packed = "";
            int length = ""
                    .length();
            char chunk = '\u0018';
            int j = 0;
            int pos = -1;
            while( true )
            {
                pos++;
                s[j++] = decode(c.doFinal(packed.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
                if( (pos += chunk) >= length ) break;
                chunk = packed.charAt(pos);
            }
            encryptedStrings = s;
            decryptedCache = new String[3];
        }
        catch( Throwable t )
        {
            throw rethrow(t);
        }
    }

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
            index = index ^ (int) (seed & 0x7fff) ^ 0x41b4;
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
                    throw new RuntimeException("Brinotia/ch", ex);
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
