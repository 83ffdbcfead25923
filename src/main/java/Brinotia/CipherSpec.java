package Brinotia;

import java.util.zip.Inflater;

/**
 * The inflater a decrypting stream reads through: zlib-wrapped, or raw when asked for.
 */
class CipherSpec extends Inflater {
    CipherSpec(long key, boolean nowrap) {
        super(nowrap);
    }

    /** A negative window size selects raw deflate data, which takes the preset dictionary up front. */
    CipherSpec(int windowBits, long key, byte[] dictionary) {
        super(windowBits < 0);
        if (windowBits < 0 && dictionary != null) {
            setDictionary(dictionary);
        }
    }
}
