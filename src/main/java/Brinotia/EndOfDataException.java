package Brinotia;

import java.io.IOException;

public class EndOfDataException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * An IOException, so a catch of IOException catches this too.
     */
    public EndOfDataException(String message) {
        super(message);
    }
}
