package Brinotia;

import static org.junit.Assert.*;

import javax.net.ssl.SSLContext;

import org.junit.Test;

public class SslContextFactoryTest {

    @Test
    public void givesTheDefaultContext() throws Exception {
        SSLContext context = SslContextFactory.createDefaultSslContext(new Object[] {0L, 0});
        assertSame(SSLContext.getDefault(), context);
        assertNotNull(context.getSocketFactory());
    }
}
