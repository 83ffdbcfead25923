/*
 * Declares a task that can be submitted for a Future or drained.
 */
package Brinotia;

import java.util.concurrent.Future;

public interface AsyncTask<Result, Failure>
{
    Future submit(Object[] args);

    void drain(Object[] args);
}
