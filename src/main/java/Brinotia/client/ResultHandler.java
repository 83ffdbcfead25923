package Brinotia.client;

import java.io.IOException;

/** Turns a response into a result. Arguments: response, key. */
public interface ResultHandler {
    /**
     * RequestException extends IOException, so catching IOException also catches it.
     */
    Object handle(Object[] args) throws IOException, RequestException;
}
