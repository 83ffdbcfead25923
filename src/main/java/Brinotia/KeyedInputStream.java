package Brinotia;

import java.io.InputStream;

public class KeyedInputStream extends DecryptingStreamBase {
    private static final long key = KeyDerivation.combine(-4532754280712268027L, 1612630164557414022L, null).step(173187619814523L);

    public KeyedInputStream(InputStream inStream, long modulus) {
        this(inStream, key ^ modulus ^ 0x3ab0941e307L, false);
    }

    public KeyedInputStream(InputStream inStream, long modulus, boolean mode) {
        super(inStream, new CipherSpec(key ^ modulus ^ 0x108ce7ac2e24L, false), mode);
    }

    public KeyedInputStream(InputStream inStream, boolean mode, long modulus, int keySize, byte[] ivData) {
        super(inStream, new CipherSpec(keySize, key ^ modulus ^ 0x12ce7e2da6dcL, ivData), mode);
    }
}
