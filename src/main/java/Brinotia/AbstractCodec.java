package Brinotia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a byte source and passes every call on to it; subclasses change the calls they need.
 */
abstract class AbstractCodec implements ByteSource {
    protected final ByteSource source;

    protected AbstractCodec(long key, ByteSource source) {
        this.source = source;
    }

    /** The wrapped holder, when the codec was made over one. */
    protected ContextHolder delegate;

    protected AbstractCodec(long key, ContextHolder delegate) {
        // The holder serves as the wrapped source and also, through delegate, answers size,
        // descriptor and repeatability.
        this(key, (ByteSource) delegate);
        this.delegate = delegate;
    }

    /** args[0]: the OutputStream, args[1]: key. */
    public void copyTo(Object[] args) throws IOException {
        // copyTo, writeCompressed and transferTo fall through to the source in turn. A subclass
        // may override whichever name it uses and the others follow.
        writeCompressed(args);
    }

    /** args[0]: the OutputStream, args[1]: key. The name some codecs write their copy under. */
    public void writeCompressed(Object[] args) throws IOException {
        transferTo(args);
    }

    /** args[0]: key. */
    public ConstantInfo resolveTarget(Object[] args) {
        return createDescriptor(args);
    }

    /** args[0]: key. The name some codecs give their descriptor under. */
    public ConstantInfo createDescriptor(Object[] args) {
        // Without a holder there is no descriptor, so this returns null.
        return delegate != null ? delegate.resolveTarget(args) : null;
    }

    /** args[0]: key. */
    public long getSize(Object[] args) {
        return getLength(args);
    }

    /** args[0]: key. */
    public long getLength(Object[] args) {
        // Without a holder, -1 means the length is unknown.
        return delegate != null ? delegate.getSize(args) : -1L;
    }

    /** args[0]: key. Whether the content can be opened more than once. */
    public boolean isSupported(Object[] args) {
        // Without a holder the content counts as one-shot.
        return delegate != null && delegate.isReady(args);
    }

    public boolean canMark(Object[] args) {
        // Marking is never offered.
        return false;
    }

    /** args[0]: key. */
    public InputStream openStream(Object[] args) throws IOException {
        return openInput(args);
    }

    /** args[0]: key. */
    public InputStream openInput(Object[] args) throws IOException {
        // getStream and openStream both end here, so overriding this changes every read path.
        return source.getStream(args);
    }

    /** args[0]: key. Reads the rest of the content so the source can be reused. */
    @Deprecated
    public void flushAll(Object[] args) throws IOException {
        InputStream in = openStream(args);
        // openStream may give null; closing is then skipped.
        if (in != null) {
            in.close();
        }
    }

    /** args[0]: the OutputStream, args[1]: key. */
    public void transferTo(Object[] args) throws IOException {
        source.writeTo(args);
    }

    @Override
    public InputStream getStream(Object[] args) throws IOException {
        return openStream(args);
    }

    @Override
    public void writeTo(Object[] args) throws IOException {
        transferTo(args);
    }

    @Override
    public boolean isStreaming(Object[] args) {
        // Streaming depends only on the wrapped source, not on the holder.
        return source.isStreaming(args);
    }
}
