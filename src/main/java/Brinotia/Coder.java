package Brinotia;

import java.io.IOException;

/** Turns a value into another form (bytes to text or text to bytes). */
public interface Coder {
    /**
     * Each coder sets its argument layout; the coders in Codecs read args[0] only.
     */
    Object apply(Object[] args) throws IOException;
}
