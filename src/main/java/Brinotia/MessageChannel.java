package Brinotia;

import java.io.Closeable;
import java.io.IOException;

/**
 * Defines the communication capabilities to be provided by a channel.
 */
public interface MessageChannel extends Closeable {
    /**
     * Closes the channel.
     */
    @Override
    public void close() throws IOException;

    /**
     * Tries to read from the channel.
     */
    public boolean tryRead(Object[] args);

    /**
     * Tries to write to the channel.
     */
    public boolean tryWrite(Object[] args);

    /**
     * Writes to the channel.
     */
    public void write(Object[] args);

    /**
     * Reads an int from the channel.
     */
    public int readInt(Object[] args);

    /**
     * Causes pending data to be written to the communication medium.
     * 
     * @throws IOException
     *             If an I/O error occurs while attempting the operation.
     */
    public void flush(Object[] args) throws IOException;

    /**
     * Reads the next result.
     */
    public Channel readResult(Object[] args);
}
