package Brinotia;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CloseableStreamTaskTest {
    @Test
    public void flushesAndClosesTheFrameOnlyWhileItIsOpen() throws Exception {
        final List<String> calls = new ArrayList<>();
        // A one-element array lets the anonymous frame change the flag that isOpen reports.
        final boolean[] open = { true };
        Frame frame = new Frame() {
            public boolean isOpen(Object[] args) { return open[0]; }
            public void flush(Object[] args) { calls.add("flush"); }
            public boolean isExpired(Object[] args) { return false; }
            public void close() { calls.add("close"); open[0] = false; }
        };
        CloseableStreamTask task = new CloseableStreamTask(new StreamSession(frame), 0L);
        task.flushStream(new Object[] { 0L });
        task.closeStream(new Object[] { 0L });
        // Once closed, the frame reports itself not open, so this second flush and close must
        // reach neither method. The log holds each call once.
        task.flushStream(new Object[] { 0L });
        task.closeStream(new Object[] { 0L });
        assertEquals(List.of("flush", "close"), calls);
    }
}
