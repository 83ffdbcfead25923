package Brinotia;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads a stream through its {@link CipherSpec}. With keepOpen set, closing leaves the
 * underlying stream open.
 */
class DecryptingStreamBase extends InflaterInputStream {
    private final CipherSpec spec;
    private final boolean keepOpen;
    private boolean closed;

    DecryptingStreamBase(InputStream in, CipherSpec spec, boolean keepOpen) {
        // The spec serves as the Inflater of this stream.
        super(in, spec);
        this.spec = spec;
        this.keepOpen = keepOpen;
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing, so spec.end() runs once.
        if (closed) {
            return;
        }
        closed = true;
        // Releases the spec first; it cannot inflate after this.
        spec.end();
        if (!keepOpen) {
            in.close();
        }
    }
}
