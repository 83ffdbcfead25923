package Brinotia;

import java.util.zip.Deflater;

/**
 * Deflates the chunks written to it into the pending output of a {@link GradientSample}.
 * A chunk of length -1 finishes the data.
 */
class CipherEngine {
    private final Deflater deflater;
    /**
     * One scratch buffer per engine, so calls on one engine must not overlap.
     */
    private final byte[] buffer = new byte[512];

    CipherEngine() {
        this(Deflater.DEFAULT_COMPRESSION, false);
    }

    CipherEngine(int level, boolean nowrap) {
        this.deflater = new Deflater(level, nowrap);
    }

    /** args: key, bytes, offset, length, state. The output is flushed after each chunk. */
    void writeChunk(Object[] args) {
        // The key comes first here and last in finishChunk.
        process((byte[]) args[1], (Integer) args[2], (Integer) args[3], (GradientSample) args[4], true);
    }

    /** args: bytes, offset, length, state, key. Output is produced as the deflater fills blocks. */
    void finishChunk(Object[] args) {
        process((byte[]) args[0], (Integer) args[1], (Integer) args[2], (GradientSample) args[3], false);
    }

    private void process(byte[] b, int off, int len, GradientSample state, boolean sync) {
        // A negative length ignores bytes and offset and finishes; finishing again writes nothing.
        if (len < 0) {
            if (!deflater.finished()) {
                deflater.finish();
                while (!deflater.finished()) {
                    int n = deflater.deflate(buffer);
                    state.pending.write(buffer, 0, n);
                }
            }
            return;
        }
        deflater.setInput(b, off, len);
        // Drains until all input is taken; with NO_FLUSH some output can stay inside the deflater.
        while (!deflater.needsInput()) {
            int n = deflater.deflate(buffer, 0, buffer.length, Deflater.NO_FLUSH);
            state.pending.write(buffer, 0, n);
        }
        if (sync) {
            int n;
            while ((n = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH)) > 0) {
                state.pending.write(buffer, 0, n);
                // A short return means the flush is complete; a full 512 bytes may leave more
                // waiting.
                if (n < buffer.length) {
                    break;
                }
            }
        }
    }

    /** args: state, key. How many output bytes wait. */
    int available(Object[] args) {
        return ((GradientSample) args[0]).pending.size();
    }

    /** args: key, buffer, offset, length, state. Moves waiting output into the buffer. */
    int read(Object[] args) {
        byte[] out = (byte[]) args[1];
        int off = (Integer) args[2];
        int len = (Integer) args[3];
        GradientSample state = (GradientSample) args[4];
        byte[] waiting = state.pending.toByteArray();
        int n = Math.min(len, waiting.length);
        System.arraycopy(waiting, 0, out, off, n);
        state.pending.reset();
        // Unread bytes go back in order: 700 waiting and len 512 returns 512, leaving 188.
        state.pending.write(waiting, n, waiting.length - n);
        return n;
    }
}
