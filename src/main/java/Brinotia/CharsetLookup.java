package Brinotia;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public class CharsetLookup {
    private static final long seed = KeyDerivation.combine(3948414866435857813L, 3372788096719435737L, null).step(90213212792704L);

    public static Charset forNameOrNull(Object[] objectArray) {
        long l = (Long)objectArray[0];
        String string = (String)objectArray[1];
        long l2 = seed ^ l;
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

    public static Charset forNameStrict(Object[] objectArray) throws UnsupportedEncodingException {
        String string = (String)objectArray[0];
        long l = (Long)objectArray[1];
        long l2 = seed ^ l;
        int n = EncryptedStrings.probeMode();
        if (n == 0 && string == null) {
            return null;
        }
        try {
            return Charset.forName(string);
        }
        catch (UnsupportedCharsetException unsupportedCharsetException) {
            throw new UnsupportedEncodingException(string);
        }
    }
}
