package Brinotia;

import java.io.IOException;
import java.net.Socket;

public interface SocketCreator {
    /**
     * Both methods take their arguments packed in one Object array.
     */
    Socket createSocket(Object[] args) throws IOException;

    Socket connectSocket(Object[] args) throws IOException;
}
