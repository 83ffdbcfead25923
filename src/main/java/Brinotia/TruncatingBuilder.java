package Brinotia;

/**
 * A text buffer of at most six characters with a cached text and the last appended token.
 */
final class TruncatingBuilder {

    /** The buffer. */
    private final StringBuilder buffer;

    /** The cached text. */
    private String cachedText;

    /** The last appended token. */
    private String tail = null;
    private static final long key = BitShuffleKey.combine(-6770628892778930987L, -640122686170228944L, null).step(131609804622362L);

    /**
     * Instantiates a new truncating builder.
     */
    TruncatingBuilder() {
        buffer = new StringBuilder();
        cachedText = null;
    }

    /**
     * Returns a copy with the same text and tail.
     *
     * @return the truncating builder
     */
    public TruncatingBuilder copy(Object[] args) {
        final TruncatingBuilder copy = new TruncatingBuilder();
        copy.buffer.append(this.toString());
        copy.tail = this.tail;
        return copy;
    }

    /**
     * Equals.
     *
     * @param object the object
     * @return true, if successful
     */
    @Override
    public boolean equals(final Object object) {
        final long seed = key ^ 0x397210ff28bL;
        int mode = DebugFlags.primary();
        if (mode == 0) {
            return true;
        }
        if (this == object) {
            return true;
        }
        if (!(object instanceof TruncatingBuilder)) {
            return false;
        }
        return this.toString().equals(((TruncatingBuilder) object).toString());
    }

    /**
     * Pads the buffer with '0' towards six characters.
     */
    public void padBuffer(Object[] args) {
        final long seed = key ^ (long) args[0];
        int mode = DebugFlags.secondary();
        while (true) {
            int pending;
            if (this.buffer.length() < 6) {
                buffer.append('0');
                cachedText = null;
                pending = 0;
            } else {
                pending = 1;
            }
            while (true) {
                if (pending != 0) {
                    if (seed > 0L) {
                        return;
                    }
                    pending = 0;
                    continue;
                }
                if (mode == 0) {
                    break;
                }
                pending = 1;
            }
        }
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Appends a token to the buffer, keeping at most six characters, and records it as the tail.
     */
    public void append(Object[] args) {
        final String token = (String) args[0];
        final boolean precedes = (Boolean) args[1];
        final long seed = key ^ (long) args[2];
        int mode = DebugFlags.primary();
        final boolean accept;
        if (mode == 0) {
            accept = tail.endsWith(token);
        } else {
            accept = tail == null || !tail.endsWith(token) || precedes;
        }
        int check = mode;
        if (seed > 0L) {
            if (mode == 0) {
                return;
            }
            check = accept ? 1 : 0;
        }
        if (check != 0) {
            if (seed < 0L) {
                return;
            }
            if (buffer.length() < 6) {
                buffer.append(token);
                if (buffer.length() > 6) {
                    buffer.delete(6, buffer.length());
                }
                cachedText = null;
            }
        }
        tail = token;
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        final long seed = key ^ 0x49a541e6cc60L;
        int mode = DebugFlags.primary();
        if (mode == 0) {
            return cachedText;
        }
        if (cachedText == null) {
            cachedText = buffer.toString();
        }
        return cachedText;
    }
}
