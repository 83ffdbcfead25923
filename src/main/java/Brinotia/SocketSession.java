package Brinotia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;

/**
 * A {@link MessageChannel} over a socket, made by {@link ConnectionFactory}. Messages are written as
 * an int length and the encoded bytes.
 */
public class SocketSession implements MessageChannel {
    private final int capacity;
    private final Coder decoder;
    private final Coder encoder;
    private final ListenerList listeners;
    private final Factory2 handlers;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public SocketSession(int capacity, int limit, Coder defaultDecoder, int keyHigh, int keyMiddle,
            Coder defaultEncoder, char keyLow, int options, Coder encoder, Coder decoder,
            ListenerList listeners, Factory2 handlers) {
        this.capacity = capacity;
        // A coder given per session wins over the default passed alongside it.
        this.encoder = encoder != null ? encoder : defaultEncoder;
        this.decoder = decoder != null ? decoder : defaultDecoder;
        this.listeners = listeners;
        this.handlers = handlers;
    }

    /** args: key, socket. */
    public void bind(Object[] args) throws IOException {
        Socket socket = (Socket) args[1];
        // BufferedInputStream and BufferedOutputStream reject a capacity of zero or less with
        // IllegalArgumentException.
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), capacity));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), capacity));
        // Assigned after both streams exist, so if either fails, the socket stays unset and
        // tryRead and tryWrite report false.
        this.socket = socket;
    }

    public Socket getSocket(Object[] args) {
        return socket;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            // Closing the socket also closes both of its streams.
            socket.close();
        }
    }

    @Override
    public boolean tryRead(Object[] args) {
        try {
            // True only when bytes can be read without blocking; an IOException counts as nothing
            // to read.
            return socket != null && !socket.isClosed() && in.available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean tryWrite(Object[] args) {
        return socket != null && socket.isConnected() && !socket.isClosed() && !socket.isOutputShutdown();
    }

    /** args: the message. */
    @Override
    public void write(Object[] args) {
        try {
            byte[] bytes = (byte[]) encoder.apply(new Object[] { args[0] });
            // A frame is a 4-byte big-endian length, then the bytes: 3 bytes are preceded by 00 00
            // 00 03.
            out.writeInt(bytes.length);
            // The frame stays in the buffer until flush is called.
            out.write(bytes);
        } catch (IOException e) {
            // write declares no checked exception, so an IOException leaves as
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int readInt(Object[] args) {
        try {
            return in.readInt();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the next message written by {@link #write(Object[])} and decodes it. */
    public Object readMessage(Object[] args) throws IOException {
        // The length comes from the stream; a negative one throws NegativeArraySizeException.
        byte[] bytes = new byte[in.readInt()];
        // Blocks until the whole frame has arrived; an early end of stream throws EOFException.
        in.readFully(bytes);
        return decoder.apply(new Object[] { bytes });
    }

    @Override
    public void flush(Object[] args) throws IOException {
        out.flush();
    }

    /** This channel keeps no result channels. */
    @Override
    public Channel readResult(Object[] args) {
        return null;
    }
}
