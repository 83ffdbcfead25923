package Brinotia;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/** Decodes deflate (zlib) content. */
public class DefaultEntry implements Entry {
    private static final DefaultEntry INSTANCE = new DefaultEntry();

    public static DefaultEntry defaults(Object[] args) {
        return INSTANCE;
    }

    @Override
    public InputStream decode(Object[] args) throws IOException {
        // Expects zlib-wrapped data. Raw deflate without the zlib header fails with a ZipException
        // on read.
        return new InflaterInputStream((InputStream) args[0]);
    }
}
