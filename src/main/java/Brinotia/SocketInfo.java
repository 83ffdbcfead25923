package Brinotia;

import java.net.InetAddress;

/**
 * A connection over a socket.
 */
public interface SocketInfo {
    /**
     * Each accessor takes its arguments packed in one Object array, even when it needs none.
     */
    boolean isConnected(Object[] args);

    InetAddress getLocalAddress(Object[] args);

    int getLocalPort(Object[] args);

    InetAddress getInetAddress(Object[] args);

    int getPort(Object[] args);

    void setSoTimeout(Object[] args);

    int getSoTimeout(Object[] args);
}
