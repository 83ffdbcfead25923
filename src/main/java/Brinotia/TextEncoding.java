package Brinotia;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Characters of 256 or above have no byte here and are replaced when encoded.
 */
public class TextEncoding {
    /** Maps each char below 256 to one byte and back. */
    public static final Charset CHARSET = StandardCharsets.ISO_8859_1;
}
