package Brinotia;

import java.io.IOException;

public class CloseableStreamTask
extends Environment {
    final StreamSession owner;
    private static final long seed = KeyDerivation.combine(4707189285385244838L, -5319896553225643309L, null).step(168169093470392L);

    protected CloseableStreamTask(StreamSession streamSession, long l) {
        super(seed ^ l ^ 0x6956287B47CDL, streamSession.stream, null);
        this.owner = streamSession;
    }

    protected void closeStream(Object[] objectArray) throws IOException {
        long l = (Long)objectArray[0];
        long l2 = seed ^ l ^ 0xD08E7E95E0DL;
        int n = Environment.probeMode();
        this.checkState(new Object[0]);
        int n2 = n;
        Frame frame = this.frame;
        if (n2 != 0 && !frame.isOpen(new Object[]{l2})) {
            return;
        }
        frame = this.frame;
        frame.close();
    }

    protected void flushStream(Object[] objectArray) throws IOException {
        long l = (Long)objectArray[0];
        long l2 = seed ^ l ^ 0x2D2B840B00A9L;
        long l3 = seed ^ l ^ 0x689A06C725A8L;
        int n = Environment.probeMode();
        this.checkState(new Object[0]);
        int n2 = n;
        Frame frame = this.frame;
        if (n2 != 0 && !frame.isOpen(new Object[]{l3})) {
            return;
        }
        frame = this.frame;
        frame.flush(new Object[]{l2});
    }
}
