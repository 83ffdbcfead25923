/*
 * Resolves charset names to Charset objects from boxed argument arrays. The lenient variant
 * returns null for a null or unsupported name, while the strict variant turns an unsupported name
 * into an exception.
 */
package Brinotia;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public class CharsetLookup {
    private static final long seed = KeyDerivation.combine(3948414866435857813L, 3372788096719435737L, null).step(90213212792704L);

    /**
     * Expects args[0] to be a Long and args[1] the name. An unsupported name yields null, but a
     * syntactically illegal name still throws IllegalCharsetNameException from Charset.forName.
     */
    public static Charset forNameOrNull(Object[] args) {
        long key = (Long)args[0];
        String string = (String)args[1];
        long mixed = seed ^ key;
        if (string == null) {
            return null;
        }
        try {
            return Charset.forName(string);
        }
        catch (UnsupportedCharsetException unsupportedCharsetException) {
            return null;
        }
    }

    /**
     * The argument order is the reverse of forNameOrNull. A null name returns null only when
     * probeMode is 0; otherwise it reaches Charset.forName, which rejects null with
     * IllegalArgumentException.
     */
    public static Charset forNameStrict(Object[] args) throws UnsupportedEncodingException {
        String string = (String)args[0];
        long key = (Long)args[1];
        long mixed = seed ^ key;
        int mode = EncryptedStrings.probeMode();
        if (mode == 0 && string == null) {
            return null;
        }
        try {
            return Charset.forName(string);
        }
        catch (UnsupportedCharsetException unsupportedCharsetException) {
            // The exception message is the requested name, so callers can report which charset
            // failed.
            throw new UnsupportedEncodingException(string);
        }
    }
}
