package Brinotia;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** A connect that timed out on every address tried. */
public class ConnectTimeoutFailure extends SocketTimeoutException {
    public ConnectTimeoutFailure(IOException cause, long key, Config2 endpoint, InetAddress[] addresses) {
        super("Connect to " + endpoint + " " + Arrays.toString(addresses) + " timed out");
        // SocketTimeoutException takes no cause in its constructor, so the cause is set here.
        initCause(cause);
    }
}
