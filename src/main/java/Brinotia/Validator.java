/*
 * Declares a single check over an argument array, returning true or false.
 */
package Brinotia;

public interface Validator {
   boolean isValid(Object[] args);
}
