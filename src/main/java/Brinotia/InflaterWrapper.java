package Brinotia;

import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Inflates a stream with the given inflater, ending the inflater when closed.
 */
class InflaterWrapper extends InflaterInputStream {
    private final Inflater inflater;

    InflaterWrapper(InputStream in, Inflater inflater) {
        super(in, inflater);
        this.inflater = inflater;
    }

    @Override
    public void close() throws java.io.IOException {
        try {
            super.close();
        } finally {
            inflater.end();
        }
    }
}
