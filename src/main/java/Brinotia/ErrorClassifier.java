/*
 * Decides whether a failed call should be retried and whether a response means the service is
 * unavailable, both through RetryPredicate methods that take an Object[] of arguments. Each method
 * reads AbstractSession.getHandlers() and picks its rule by whether that array is null, and passOn
 * hands runtime failures back unchanged so they are rethrown as is.
 */
package Brinotia;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import Brinotia.retry.RetryPredicate;

public class ErrorClassifier implements RetryPredicate {

    @Override
    public boolean isRetryableError(final Object[] args) {
        final Throwable error = (Throwable) args[0];
        final long key = (Long) args[1];

        final ArgBuffer[] handlers = AbstractSession.getHandlers();
        try {
            // A socket timeout is retryable in both branches. With handlers present every other
            // error is not, and without them ConnectException also qualifies.
            if (error instanceof SocketTimeoutException) {
                if (handlers != null) {
                    return true;
                }
                return true;
            }

            if (handlers != null) {
                return false;
            }

            if (error instanceof ConnectException) {
                if (handlers != null) {
                    return true;
                }
                return true;
            }

            return false;
        } catch (RuntimeException e) {
            throw passOn(e);
        }
    }

    @Override
    public boolean isServiceUnavailable(final Object[] args) {
        final Context2 response = (Context2) args[0];
        // The second argument, XORed with a fixed constant, becomes the key passed to fetch to get
        // the status line.
        final long key = (Long) args[1] ^ 0x3c48938baf79L;

        final ArgBuffer[] handlers = AbstractSession.getHandlers();
        try {
            // With handlers present the result is the low bit of the status code, so 503 gives
            // true and 502 false; otherwise only 503 (HTTP_UNAVAILABLE) counts.
            if (handlers != null) {
                return (((StatusLine) response.fetch(new Object[]{key})).code(new Object[0]) & 0x01) != 0;
            }
            return (((StatusLine) response.fetch(new Object[]{key})).code(new Object[0]) == HttpURLConnection.HTTP_UNAVAILABLE);
        } catch (RuntimeException e) {
            throw passOn(e);
        }
    }

    private static RuntimeException passOn(final RuntimeException e) {
        return e;
    }
}
