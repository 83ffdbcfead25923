package Brinotia;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The inflater a decrypting stream reads through: zlib-wrapped, or raw when asked for.
 */
class CipherSpec extends Inflater {
    private final byte[] dictionary;

    CipherSpec(long key, boolean nowrap) {
        super(nowrap);
        // With no dictionary, zlib data that needs one makes inflate return 0 with needsDictionary
        // set.
        dictionary = null;
    }

    /**
     * A negative window size selects raw deflate data, which takes the preset dictionary up front;
     * zlib data gets it when the inflater asks for it.
     */
    CipherSpec(int windowBits, long key, byte[] dictionary) {
        super(windowBits < 0);
        this.dictionary = dictionary;
        if (windowBits < 0 && dictionary != null) {
            setDictionary(dictionary);
        }
    }

    @Override
    public int inflate(byte[] b, int off, int len) throws DataFormatException {
        int n = super.inflate(b, off, len);
        // Inflater returns 0 when it needs the dictionary; setting it and inflating again
        // continues in the same call.
        if (n == 0 && dictionary != null && needsDictionary()) {
            setDictionary(dictionary);
            n = super.inflate(b, off, len);
        }
        return n;
    }
}
