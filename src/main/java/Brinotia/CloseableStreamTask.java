/*
 * Binds a StreamSession's stream to an Environment and forwards close and flush to the inherited
 * frame, each after checkState. Every per-call key is the class seed XORed with the caller's key
 * and a fixed constant, so one caller key yields distinct keys per operation.
 */
package Brinotia;

import java.io.IOException;

public class CloseableStreamTask
extends Environment {
    final StreamSession owner;
    private static final long seed = KeyDerivation.combine(4707189285385244838L, -5319896553225643309L, null).step(168169093470392L);

    protected CloseableStreamTask(StreamSession streamSession, long key) {
        super(seed ^ key ^ 0x6956287B47CDL, streamSession.stream, null);
        this.owner = streamSession;
    }

    /**
     * When probeMode is nonzero, a frame whose isOpen reports false is left untouched, so a second
     * close returns quietly. With mode 0 the close is always forwarded.
     */
    protected void closeStream(Object[] args) throws IOException {
        long key = (Long)args[0];
        long openKey = seed ^ key ^ 0xD08E7E95E0DL;
        int mode = Environment.probeMode();
        this.checkState(new Object[0]);
        Frame frame = this.frame;
        if (mode != 0 && !frame.isOpen(new Object[]{openKey})) {
            return;
        }
        frame = this.frame;
        frame.close();
    }

    /**
     * Follows the same guard as closeStream, but derives separate keys for the isOpen check and
     * the flush from one caller key.
     */
    protected void flushStream(Object[] args) throws IOException {
        long key = (Long)args[0];
        long flushKey = seed ^ key ^ 0x2D2B840B00A9L;
        long openKey = seed ^ key ^ 0x689A06C725A8L;
        int mode = Environment.probeMode();
        this.checkState(new Object[0]);
        Frame frame = this.frame;
        if (mode != 0 && !frame.isOpen(new Object[]{openKey})) {
            return;
        }
        frame = this.frame;
        frame.flush(new Object[]{flushKey});
    }
}
