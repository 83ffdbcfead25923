package Brinotia;

import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;

/**
 * Handles SSL initialization failures.
 */
@Deprecated
public interface SslCallback extends HostnameVerifier {

  /**
   * Failure to connect using an SSL connection.
   */
  void handleIoFailure(final Object[] args) throws IOException;

  /**
   * Handle SSL failure that is transport related.
   */
  void handleSslFailure(final Object[] args) throws SSLException;

  /**
   * Handle SSL setup failure.
   */
  void handleSslSetupFailure(final Object[] args) throws SSLException;

}
