/*
 * Input stream that mixes a caller key with a static class key to build the CipherSpec it passes
 * to DecryptingStreamBase.
 */
package Brinotia;

import java.io.InputStream;

public class KeyedInputStream extends DecryptingStreamBase {
    private static final long key = KeyDerivation.combine(-4532754280712268027L, 1612630164557414022L, null).step(173187619814523L);

    public KeyedInputStream(InputStream inStream, long callerKey) {
        // The static key cancels out here: the next constructor receives key ^ callerKey ^
        // 0x3ab0941e307 and XORs key in again, so CipherSpec gets callerKey ^ 0x3ab0941e307 ^
        // 0x108ce7ac2e24.
        this(inStream, key ^ callerKey ^ 0x3ab0941e307L, false);
    }

    public KeyedInputStream(InputStream inStream, long callerKey, boolean keepOpen) {
        super(inStream, new CipherSpec(key ^ callerKey ^ 0x108ce7ac2e24L, false), keepOpen);
    }

    public KeyedInputStream(InputStream inStream, boolean keepOpen, long callerKey, int windowBits, byte[] dictionary) {
        super(inStream, new CipherSpec(windowBits, key ^ callerKey ^ 0x12ce7e2da6dcL, dictionary), keepOpen);
    }
}
