package Brinotia;

import java.nio.charset.StandardCharsets;

public class AlternateTextDecoder {
    public static String decode(Object[] args) {
        // args[0] holds the bytes. Malformed UTF-8 sequences become the replacement character
        // instead of throwing.
        return new String((byte[]) args[0], StandardCharsets.UTF_8);
    }
}
