/*
 * Deprecated contract for opening sockets from argument arrays. It also has a variant that
 * declares UnknownHostException and ProtocolException, and a readiness check.
 */
package Brinotia;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

@Deprecated
public interface SocketFactory {
  Socket openSocket(Object[] arguments) throws IOException;

  Socket openSocketOrFail(Object[] arguments) throws IOException, UnknownHostException, ProtocolException;

  boolean isReady(Object[] arguments) throws IllegalArgumentException;
}
