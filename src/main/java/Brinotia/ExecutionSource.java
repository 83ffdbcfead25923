/*
 * Declares five operations on Object[] arguments; all except isReady may throw
 * ProcessingException.
 */
package Brinotia;

public abstract interface ExecutionSource {
   Version open(Object[] args) throws ProcessingException;

   boolean isReady(Object[] args);

   Cursor2 load(Object[] args) throws ProcessingException;

   Fragment describe(Object[] args) throws ProcessingException;

   Item compile(Object[] args) throws ProcessingException;
}
