/*
 * Declares one method that turns an argument array into a String.
 */
package Brinotia;

public interface Decoder {

  public String decode(final Object[] args);

}
