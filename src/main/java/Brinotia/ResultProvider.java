/*
 * Supplies a primary and a secondary Connection; either lookup may fail with ResolveException.
 */
package Brinotia;

public interface ResultProvider {

    Connection fetchPrimary(Object[] args) throws ResolveException;

    Connection fetchSecondary(Object[] args) throws ResolveException;
}
