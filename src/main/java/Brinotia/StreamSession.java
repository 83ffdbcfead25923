package Brinotia;

/** A session over one stream frame. */
public class StreamSession {
    /**
     * Set once, by the constructor; a null frame is accepted as is.
     */
    final Frame stream;

    public StreamSession(Frame stream) {
        this.stream = stream;
    }
}
