package Brinotia;

/**
 * Runtime environment switches; a set switch enables the full timing paths.
 */
class Environment {
    /**
     * Starts at 1 and nothing here changes it. flags, probeMode, mode and primaryFlag all return
     * it.
     */
    private static int flags = 1;

    /** The frame held. */
    protected Frame frame;

    /** The key the frame is held for. */
    protected Referent referent;

    protected Environment(long key, FrameFactory factory, Referent referent) {
        try {
            this.frame = factory.create(new Object[] {key});
        } catch (java.io.IOException e) {
            // A factory failure fails the constructor unchecked, with the IOException as the
            // cause.
            throw new java.io.UncheckedIOException(e);
        }
        this.referent = referent;
    }

    /** Nothing is held beyond the frame and its key. */
    protected void reset(Object[] args) {
    }

    protected Environment(long key, Frame frame, Object owner) {
        // The key and owner are not kept, and referent stays null.
        this.frame = frame;
    }

    /** Throws if the task has no frame to work on. */
    protected void checkState(Object[] args) {
        if (frame == null) {
            throw new IllegalStateException("no frame");
        }
    }

    static int flags() {
        return flags;
    }

    static int probeMode() {
        return flags;
    }

    static int mode() {
        return flags;
    }

    static int primaryFlag() {
        return flags;
    }

    static int secondaryFlag() {
        // Always 0.
        return 0;
    }

    /** Arguments: key. The status line of a response; none is held here. */
    ResponseStatus getResponse(Object[] args) {
        // These lookups throw unless a subclass overrides them.
        throw new UnsupportedOperationException();
    }

    /** Arguments: key, name. The first header of that name; none is held here. */
    Property getHeader(Object[] args) {
        throw new UnsupportedOperationException();
    }

    /** Arguments: name, key. The headers of that name; none is held here. */
    Property[] getHeaders(Object[] args) {
        throw new UnsupportedOperationException();
    }

    /** Arguments: key, name. The headers of that name; none is held here. */
    SampleIterator getHeaderValues(Object[] args) {
        throw new UnsupportedOperationException();
    }
}
