package Brinotia;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Writes lines to the output of a socket through a buffer of the given size.
 */
public class SocketBinding implements Binding {
    private final OutputStream out;

    public SocketBinding(Socket socket, int bufferSize, Context2 context, long key) throws IOException {
        // A zero or negative size falls back to 8192 bytes.
        this.out = new BufferedOutputStream(socket.getOutputStream(), bufferSize > 0 ? bufferSize : 8192);
    }

    /** Arguments: key, line. Writes the line and CR LF. */
    @Override
    public void update(Object[] args) throws IOException {
        // ISO-8859-1 gives one byte per char; chars above 255 become '?', and a null line is
        // written as "null".
        this.out.write(String.valueOf(args[1]).getBytes(StandardCharsets.ISO_8859_1));
        this.out.write('\r');
        this.out.write('\n');
        // Flushed after each line, so it reaches the socket without waiting for the buffer to
        // fill.
        this.out.flush();
    }
}
