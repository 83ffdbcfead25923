/*
 * Declares a deprecated channel contract: opening, closing, locking, resetting, sizing and reading
 * the current Command.
 */
package Brinotia;

@Deprecated
public interface Channel3
{
    void open(Object[] args);

    void close(Object[] args);

    int size(Object[] args);

    Command current(Object[] args);

    void lock(Object[] args);

    void unlock(Object[] args);

    void reset(Object[] args);
}
