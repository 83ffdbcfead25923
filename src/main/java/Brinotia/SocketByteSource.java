package Brinotia;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Reads the input of a socket through a buffer of the given size.
 */
public class SocketByteSource implements ByteSource2, SizedByteSource {
    private final InputStream in;

    public SocketByteSource(Socket socket, long key, int bufferSize, Context2 context) throws IOException {
        // A zero or negative size falls back to 8192 bytes.
        this.in = new BufferedInputStream(socket.getInputStream(), bufferSize > 0 ? bufferSize : 8192);
    }

    @Override
    public int readByte(Object[] args) throws IOException {
        return this.in.read();
    }

    /** Arguments: buffer, offset, key, length. */
    @Override
    public int readInto(Object[] args) throws IOException {
        // The key in slot 2 is skipped; the length is args[3].
        return this.in.read((byte[]) args[0], (Integer) args[1], (Integer) args[3]);
    }

    /** Arguments: key, block. Reads one line without its CR LF into the block. */
    @Override
    public int read(Object[] args) throws IOException {
        ByteBlock block = (ByteBlock) args[1];
        int count = 0;
        int b;
        // Stops at LF or at end of stream; the LF itself is neither stored nor counted.
        while ((b = this.in.read()) != -1 && b != '\n') {
            // A CR is dropped wherever it appears but still counted: "ab\r\n" stores "ab" and
            // returns 3.
            if (b != '\r') {
                block.appendCharacter(new Object[]{b, args[0]});
            }
            count++;
        }
        // Returns -1 only at end of stream with nothing read; an empty line returns 0.
        return (b == -1 && count == 0) ? -1 : count;
    }

    @Override
    public int remaining(Object[] args) {
        try {
            // An IOException is reported as nothing buffered.
            return this.in.available();
        } catch (IOException e) {
            return 0;
        }
    }
}
