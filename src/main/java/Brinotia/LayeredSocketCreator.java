package Brinotia;

import java.io.IOException;
import java.net.Socket;

public interface LayeredSocketCreator extends SocketCreator {
    Socket upgradeSocket(Object[] args) throws IOException;
}
