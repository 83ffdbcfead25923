/*
 * Computes a keyed digest in the HMAC form over bytes fed in pieces. The constructor turns the key
 * into 64-byte inner and outer pads and leaves the shared digest already fed with the inner pad.
 * Callers then pass message bytes through updateBytes or updateRange, and call doFinal last.
 * doFinal returns the digest of the outer pad followed by the inner hash.
 */
package Brinotia;

import java.security.MessageDigest;

/**
 * Keyed digest using 64-byte inner and outer pads (HMAC construction).
 */
class HmacDigest
{
    /**
     * The key XORed with 0x36, padded with 0x36 to 64 bytes; it is the first input of the inner
     * hash.
     */
    protected final byte[] innerPad;
    /**
     * The same for the outer hash, using 0x5c.
     */
    protected final byte[] outerPad;
    protected final MessageDigest digest;

    HmacDigest( final byte[] key, final long mask )
    {
        long mixed = seed ^ mask;
        String flag = FlowGuard.token();
        byte[] digestKey = key;
        digest = DigestFactory.createDigest( new Object[]{ mixed ^ 0x23639646e875L } );
        innerPad = new byte[64];
        outerPad = new byte[64];
        int digestKeyLength = digestKey.length;
        int i;
        // a non-null flag skips the key handling
        if( flag != null )
        {
            i = digestKeyLength;
        }
        else
        {
            // A key longer than the block is hashed first, so a 100-byte key becomes one digest
            // length long and the rest of the pads takes the constant bytes.
            if( digestKeyLength > 64 )
            {
                digest.update( digestKey );
                digestKey = digest.digest();
                digestKeyLength = digestKey.length;
            }
            i = 0;
        }
        for(; i < digestKeyLength; i++)
        {
            innerPad[i] = (byte) (digestKey[i] ^ 0x36);
            outerPad[i] = (byte) (digestKey[i] ^ 0x5c);
        }
        for(; i < 64; i++)
        {
            innerPad[i] = 0x36;
            outerPad[i] = 0x5c;
            if( flag != null )
            {
                // with a set flag padding stops after one byte: a positive key returns at once,
                // a negative key never leaves this loop
                if( mixed > 0L ) return;
                while( mixed < 0L )
                {
                }
                break;
            }
        }
        // Drops any key hashing from above, so the inner pad is the first input.
        digest.reset();
        digest.update( innerPad );
    }

    byte[] doFinal(Object[] args)
    {
        // digest() finishes the inner hash and resets; digest(digestData) then adds the inner hash
        // after the outer pad.
        final byte[] digestData = digest.digest();
        digest.update( outerPad );
        return digest.digest( digestData );
    }

    void updateBytes(Object[] args)
    {
        byte[] data = (byte[]) args[0];
        digest.update( data );
    }

    void updateRange(Object[] args)
    {
        byte[] bytes = (byte[]) args[0];
        // args[1] and args[2] must hold Integer values for these casts.
        int start = (int) args[1];
        int len = (int) args[2];
        digest.update( bytes, start, len );
    }

    private static final long seed = KeyDerivation.combine(432606895871758172L, -5947536292604872620L, null).derive(152304677388498L);

}
