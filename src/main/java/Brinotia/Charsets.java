package Brinotia;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Charsets {
    /**
     * US-ASCII: String.getBytes writes '?' for chars outside seven bits.
     */
    public static final Charset DEFAULT = StandardCharsets.US_ASCII;
}
