package Brinotia;

public interface SocketSettings {
    /**
     * Every accessor takes its arguments packed in one Object array.
     */
    int getSoTimeout(Object[] args);

    boolean isReuseAddress(Object[] args);

    boolean isTcpNoDelay(Object[] args);

    boolean isKeepAlive(Object[] args);

    int getReceiveBufferSize(Object[] args);

    int getSendBufferSize(Object[] args);

    int getLinger(Object[] args);
}
