package Brinotia;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ConnectionFactoryTest {
    @Test
    public void defaultFactoryBindsASessionThatWritesLengthPrefixedMessages() throws Exception {
        // Port 0 picks any free port. The loopback address keeps the exchange on this machine.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
                Socket peer = server.accept()) {
            MessageChannel channel = ConnectionFactory.DEFAULT.process(new Object[] { 0L, client });
            assertTrue(channel.tryWrite(new Object[0]));
            channel.write(new Object[] { "héllo" });
            channel.flush(new Object[0]);

            DataInputStream in = new DataInputStream(peer.getInputStream());
            // Each message is a four-byte big-endian length and then UTF-8 bytes. The é takes two
            // bytes, so "héllo" arrives as a length of 6.
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            assertEquals("héllo", new String(body, "UTF-8"));

            // Read as a big-endian int, the bytes 0, 0, 1, 2 give 1 × 256 + 2 = 258.
            peer.getOutputStream().write(new byte[] { 0, 0, 1, 2 });
            assertEquals(258, channel.readInt(new Object[0]));
            channel.close();
            // tryWrite answers false once the channel is closed.
            assertFalse(channel.tryWrite(new Object[0]));
        }
    }
}
