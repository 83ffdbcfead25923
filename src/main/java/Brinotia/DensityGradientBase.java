package Brinotia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of message contents: keeps the content type label; the subclasses give
 * the bytes, their length and how they may be read.
 */
public abstract class DensityGradientBase implements ContentBuffer {
    /**
     * Never assigned here, so getState returns null.
     */
    private static int[] state;
    protected String contentType;

    static int[] getState() {
        return state;
    }

    /** Arguments: content type, key. */
    public void setPrimaryLabel(Object[] args) {
        this.contentType = (String) args[0];
    }

    /** Arguments: content type, key. */
    public void register(Object[] args) {
        // Same as setPrimaryLabel: args[0] becomes the content type.
        setPrimaryLabel(args);
    }

    public boolean isRepeatable(Object[] args) {
        return false;
    }

    public boolean isReusable(Object[] args) {
        // Follows isRepeatable, so a subclass that overrides that method changes this too.
        return isRepeatable(args);
    }

    public boolean isSeekable(Object[] args) {
        return false;
    }

    public boolean isReadable(Object[] args) {
        return false;
    }

    public boolean isStreamed(Object[] args) {
        return false;
    }

    public boolean isEmpty(Object[] args) {
        return false;
    }

    /** Arguments: key. The length in bytes, or -1 if unknown. */
    public long getLength(Object[] args) {
        return -1L;
    }

    /**
     * length2 and getContentLength both defer to getLength, so overriding getLength is enough.
     */
    public long length2(Object[] args) {
        return getLength(args);
    }

    public long getContentLength(Object[] args) {
        return getLength(args);
    }

    /** Arguments: key. */
    public InputStream openStream(Object[] args) throws IOException {
        // Fails with UnsupportedOperationException unless a subclass overrides getSource.
        return getSource(args);
    }

    public InputStream getSource(Object[] args) throws IOException {
        throw new UnsupportedOperationException();
    }

    /** Arguments: output stream, key. */
    public abstract void writeTo(Object[] args) throws IOException;
}
