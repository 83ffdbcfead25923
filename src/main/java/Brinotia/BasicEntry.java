package Brinotia;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** Decodes gzip content. */
public class BasicEntry implements Entry {
    /**
     * One shared instance; it holds no state.
     */
    private static final BasicEntry INSTANCE = new BasicEntry();

    public static BasicEntry create(Object[] args) {
        return INSTANCE;
    }

    @Override
    public InputStream decode(Object[] args) throws IOException {
        // GZIPInputStream reads the header at once, so input that is not gzip fails here with an
        // IOException.
        return new GZIPInputStream((InputStream) args[0]);
    }
}
