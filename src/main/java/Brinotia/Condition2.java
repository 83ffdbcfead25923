/*
 * Defines a deprecated settings contract whose getters all take argument arrays. It has a shared
 * DEFAULT built by an empty-argument RequestBuilder, and a static helper that turns existing
 * settings back into a builder through copy.
 */
package Brinotia;

@Deprecated 
public interface Condition2 {
  boolean test(Object[] arguments);
  /**
   * Built once, when the interface is initialized, by calling build on a fresh RequestBuilder with
   * no arguments.
   */
  Condition2 DEFAULT = new RequestBuilder().build(new Object[0]);
  /** Arguments: settings, key. A builder holding the given settings. */
  static RequestBuilder toBuilder(Object[] args) { return ((Condition2) args[0]).copy(new Object[0]); }
  RequestBuilder copy(Object[] args);
  int getConnectTimeout(Object[] args);
  int getConnectionRequestTimeout(Object[] args);
  int getMaxRedirects(Object[] args);
  int getSocketTimeout(Object[] args);
  boolean isAuthenticationEnabled(Object[] args);
  boolean isCircularRedirectsAllowed(Object[] args);
  boolean isExpectContinueEnabled(Object[] args);
  boolean isRedirectsEnabled(Object[] args);
  boolean isRelativeRedirectsAllowed(Object[] args);
  boolean isStaleConnectionCheckEnabled(Object[] args);
}
