package Brinotia;

import java.io.IOException;
import java.net.Socket;

public interface BoundConnection {
    Socket getSocket(Object[] args);

    /**
     * An IOException means the connection could not be bound.
     */
    void bind(Object[] args) throws IOException;
}
