package Brinotia;

import java.util.Set;

/** The stream of a SecureSession: closing it closes the session; it holds no values. */
class StreamImpl implements Stream {
    private final SecureSession session;

    StreamImpl(SecureSession session) {
        this.session = session;
    }

    @Override
    public void close() {
        // Closing the stream and closing the session are one act; the stream keeps no state of its
        // own.
        session.close();
    }

    /**
     * A new exception per call, so each stack trace points at the refused method.
     */
    private static UnsupportedOperationException refused() {
        return new UnsupportedOperationException();
    }

    /**
     * Every value accessor refuses, since this stream holds no values.
     */
    public long getLong(Object[] args) { throw refused(); }
    public Context2 putLong(Object[] args) { throw refused(); }
    public int getInt(Object[] args) { throw refused(); }
    public Context2 putInt(Object[] args) { throw refused(); }
    public double getDouble(Object[] args) { throw refused(); }
    public Context2 putDouble(Object[] args) { throw refused(); }
    public boolean getBoolean(Object[] args) { throw refused(); }
    public Context2 putBoolean(Object[] args) { throw refused(); }
    public boolean getBooleanOrFalse(Object[] args) { throw refused(); }
    public boolean getNegatedBoolean(Object[] args) { throw refused(); }
    public Set keys(Object[] args) { throw refused(); }
}
