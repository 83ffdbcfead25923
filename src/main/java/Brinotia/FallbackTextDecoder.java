package Brinotia;

import java.nio.charset.StandardCharsets;

public class FallbackTextDecoder {
    public static String decode(Object[] args) {
        return new String((byte[]) args[0], StandardCharsets.UTF_8);
    }
}
