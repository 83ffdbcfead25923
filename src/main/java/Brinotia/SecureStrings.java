package Brinotia;

/**
 * Deprecated.
 */
@Deprecated @MutabilityInfo(value = Mutability.IMMUTABLE)
public class SecureStrings
{
    /**
     * Passes the given string and a key derived from the given seed to the string cipher.
     * Arguments: string, seed.
     */
    public static String decryptString(Object[] args )
    {
        String s = (String)args[0];
        long seed = (Long)args[1];
        long key = SecureStrings.seed ^ seed ^ 0x674b4c6ee8cdL;
        return stringCipher.invoke(new Object[]{ s, key });
    }

    private static final Invoker stringCipher;
    private static final long seed = KeyDerivation.combine(6678995895557269106L, -8299173400093029502L, null).derive(234431992933404L);

    static
    {
        long seed = SecureStrings.seed ^ 0x426edfce74a9L ^ 0x73e7b1b64821L;
        Invoker invoker;
        try
        {
            invoker = new MethodInvoker(seed);
        }
        catch( Exception e )
        {
            invoker = new FallbackInvoker();
        }
        stringCipher = invoker;
    }
}
