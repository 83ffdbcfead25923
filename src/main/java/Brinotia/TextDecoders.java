package Brinotia;

import java.nio.charset.StandardCharsets;

/**
 * Turns decoded bytes back into text.
 */
public class TextDecoders {
    /**
     * All three read args[1] as UTF-8 and ignore args[0]. Malformed bytes become replacement
     * characters.
     */
    public static String decode(Object[] args) {
        return new String((byte[]) args[1], StandardCharsets.UTF_8);
    }

    public static String decodePrimary(Object[] args) {
        return new String((byte[]) args[1], StandardCharsets.UTF_8);
    }

    public static String decodeSecondary(Object[] args) {
        return new String((byte[]) args[1], StandardCharsets.UTF_8);
    }
}
