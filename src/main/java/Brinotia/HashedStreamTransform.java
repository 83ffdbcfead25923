package Brinotia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte source whose stream is the wrapped source's stream passed through a decoding entry.
 */
class HashedStreamTransform extends AbstractCodec {
    private static final int BUFFER_SIZE = 2048;

    private final Entry decoder;
    private final long key;
    private InputStream content;

    HashedStreamTransform(ByteSource source, Entry decoder, long key) {
        super(key, source);
        this.decoder = decoder;
        this.key = key;
    }

    private InputStream decode() throws IOException {
        return decoder.decode(new Object[]{source.getStream(new Object[]{key})});
    }

    /** args[0]: key. A streaming source is decoded once and the same stream returned. */
    @Override
    public InputStream openStream(Object[] args) throws IOException {
        if (source.isStreaming(new Object[]{key})) {
            if (content == null) {
                content = decode();
            }
            return content;
        }
        return decode();
    }

    /** args[0]: the OutputStream, args[1]: key. Writes the decoded bytes. */
    @Override
    public void transferTo(Object[] args) throws IOException {
        OutputStream out = (OutputStream) args[0];
        InputStream in = openStream(new Object[]{args[1]});
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
