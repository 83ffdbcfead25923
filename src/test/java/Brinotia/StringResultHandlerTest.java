package Brinotia;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StringResultHandlerTest {
    @Test
    public void readsTheSourceAsUtf8Text() throws Exception {
        ByteSource source = new ByteSource() {
            public InputStream getStream(Object[] args) {
                return new ByteArrayInputStream("zoë".getBytes(StandardCharsets.UTF_8));
            }

            public void writeTo(Object[] args) {
            }

            public boolean isStreaming(Object[] args) {
                return false;
            }
        };
        assertEquals("zoë", new StringResultHandler().readValueWithContext(new Object[] { source, 0L }));
    }
}
