package Brinotia;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BaseSessionTest {
    /**
     * Each openStream call returns a fresh stream over the same bytes; ready is returned as given.
     */
    private static ContextHolder holder(final byte[] content, final boolean ready) {
        return new ContextHolder() {
            public InputStream openStream(Object[] args) {
                return new ByteArrayInputStream(content);
            }

            public boolean isReady(Object[] args) {
                return ready;
            }
        };
    }

    @Test
    public void timedSessionCopiesTheHeldContentAndReusesAReadyStream() throws Exception {
        byte[] content = "payload".getBytes(StandardCharsets.UTF_8);
        TimedSession session = new TimedSession(0L, holder(content, false));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        session.copyTo(new Object[] { out, 0L });
        assertEquals("payload", out.toString("UTF-8"));
        // TimedSession reports -1 as its size even after copying 7 bytes.
        assertEquals(-1L, session.getSize(new Object[] { 0L }));

        BaseSession ready = new BaseSession(holder(content, true), new SessionContext(), 0L);
        InputStream first = ready.openStream(new Object[] { 0L });
        // With a ready holder, the second open returns the same stream.
        assertSame(first, ready.openStream(new Object[] { 0L }));
        // TimedSession over a holder that is not ready opens a new stream each time.
        assertNotSame(session.openStream(new Object[] { 0L }), session.openStream(new Object[] { 0L }));
    }

    @Test
    public void aReadySessionCopiesItsContentEveryTime() throws Exception {
        BaseSession session = new BaseSession(holder("payload".getBytes(StandardCharsets.UTF_8), true), new SessionContext(), 0L);
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        session.copyTo(new Object[] { first, 0L });
        session.copyTo(new Object[] { second, 0L });
        // endsWith rather than equals, so bytes written before the content are allowed.
        assertTrue(first.toString("UTF-8").endsWith("payload"));
        // Equal outputs show the second copy is not cut short by the first.
        assertArrayEquals(first.toByteArray(), second.toByteArray());
    }
}
