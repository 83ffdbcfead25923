package Brinotia;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Encodes name/value pairs as application/x-www-form-urlencoded text.
 */
public final class ParamEncoder {
    private ParamEncoder() {
    }

    /** Arguments: pairs, charset name, key. */
    public static String encodeWithCharsetName(Object[] args) throws UnsupportedEncodingException {
        // An unknown charset name fails with the unchecked exceptions of Charset.forName.
        return encode((Iterable) args[0], Charset.forName((String) args[1]));
    }

    /** Arguments: pairs, key, charset. */
    public static String encodeWithCharset(Object[] args) {
        return encode((Iterable) args[0], (Charset) args[2]);
    }

    private static String encode(Iterable pairs, Charset charset) {
        StringBuilder result = new StringBuilder();
        for (Object item : pairs) {
            Attribute pair = (Attribute) item;
            // Pairs are joined with '&'; no pairs gives the empty string.
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(URLEncoder.encode(pair.getName(new Object[0]), charset));
            String value = pair.getValue(new Object[0]);
            // A null value writes the bare name, so (a,null),(b,c) gives "a&b=c". URLEncoder turns
            // spaces into '+'.
            if (value != null) {
                result.append('=').append(URLEncoder.encode(value, charset));
            }
        }
        return result.toString();
    }
}
