package Brinotia;

import java.io.IOException;

public interface SocketOperator {
    /**
     * Both methods take their arguments packed in one Object array.
     */
    void openSocket(Object[] args) throws IOException;

    void connect(Object[] args) throws IOException;
}
