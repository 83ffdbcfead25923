package Brinotia;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * The default decoding entry: gzip.
 */
final class TransformDefaults {
    private static final Entry GZIP = args -> new GZIPInputStream((InputStream) args[0]);

    private TransformDefaults() {
    }

    /**
     * args is ignored; every call returns the same GZIP entry.
     */
    static Entry create(Object[] args) {
        return GZIP;
    }
}
