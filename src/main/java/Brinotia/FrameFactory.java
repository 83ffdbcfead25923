package Brinotia;

import java.io.IOException;

/** Creates frames. */
public interface FrameFactory {
    Frame create(Object[] args) throws IOException;
}
