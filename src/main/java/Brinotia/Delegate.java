package Brinotia;

import java.io.IOException;

public interface Delegate {
    void close() throws IOException;

    void forward(Object[] args) throws IOException;

    boolean isComplete(Object[] args);
}
