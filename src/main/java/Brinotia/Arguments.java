package Brinotia;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A content type (MIME type with an optional charset), and the argument checks
 * used beside it. Check arguments: key, value, name of the value.
 */
public final class Arguments {
    /**
     * Plain text with ISO-8859-1 as its charset.
     */
    public static final Arguments PLAIN_TYPE = new Arguments("text/plain", StandardCharsets.ISO_8859_1);
    /**
     * The same instance as PLAIN_TYPE.
     */
    public static final Arguments DEFAULT_TYPE = PLAIN_TYPE;

    private final String mimeType;
    private final Charset charset;

    private Arguments(String mimeType, Charset charset) {
        this.mimeType = mimeType;
        this.charset = charset;
    }

    public String getMimeType(Object[] args) {
        return mimeType;
    }

    public Charset getCharset(Object[] args) {
        return charset;
    }

    @Override
    public String toString() {
        // For example, "text/plain; charset=ISO-8859-1"; with no charset, only the MIME type is
        // printed.
        return charset == null ? mimeType : mimeType + "; charset=" + charset.name();
    }

    private static Arguments create(String mimeType, Charset charset) {
        if (mimeType == null || mimeType.trim().isEmpty()) {
            throw new IllegalArgumentException("MIME type may not be blank");
        }
        // Trimmed and lower-cased with the root locale so the result does not depend on the
        // default locale. " Text/HTML " becomes "text/html".
        return new Arguments(mimeType.trim().toLowerCase(Locale.ROOT), charset);
    }

    /** Arguments: MIME type, key, charset name (may be blank). */
    public static Arguments createWithCharsetName(Object[] args) {
        String charsetName = (String) args[2];
        // A null or blank name gives no charset. An unknown or illegal name throws from
        // Charset.forName.
        Charset charset = charsetName == null || charsetName.trim().isEmpty() ? null : Charset.forName(charsetName);
        return create((String) args[0], charset);
    }

    /** Arguments: key, MIME type, charset. */
    public static Arguments createWithCharset(Object[] args) {
        // The argument order differs from createWithCharsetName: the key comes first here.
        return create((String) args[1], (Charset) args[2]);
    }

    public static Arguments withCharsetName(Object[] args) {
        return createWithCharsetName(args);
    }

    public static Arguments withCharset(Object[] args) {
        return createWithCharset(args);
    }

    public static Object requireNonNull(Object[] args) {
        if (args[1] == null) {
            throw new IllegalArgumentException(args[2] + " may not be null");
        }
        return args[1];
    }

    public static void check(Object[] args) {
        requireNonNull(args);
    }

    public static int requirePositiveInt(Object[] args) {
        int value = (Integer) args[1];
        // Zero is refused as well. args[1] must be an Integer, or the cast fails.
        if (value <= 0) {
            throw new IllegalArgumentException(args[2] + " may not be negative or zero");
        }
        return value;
    }
}
