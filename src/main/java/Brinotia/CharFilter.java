package Brinotia;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Default charsets of content and names. */
final class CharFilter {
    /**
     * ISO-8859-1 maps every byte to one char, so any byte sequence decodes without loss.
     */
    static final Charset DEFAULT = StandardCharsets.ISO_8859_1;
    static final Charset DEFAULT_CHARSET = StandardCharsets.ISO_8859_1;
    static final Charset NAME_DEFAULT = StandardCharsets.US_ASCII;
    static final Charset MODE_DEFAULT = StandardCharsets.ISO_8859_1;

    private CharFilter() {
    }
}
