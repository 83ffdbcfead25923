package Brinotia;

import java.io.IOException;

public interface CheckedInvoker {
    /**
     * Declares DecodeException and IOException; callers must handle both.
     */
    void invokeChecked(Object[] args) throws DecodeException, IOException;
}
