package Brinotia.retry;

public interface RetryPredicate {
    /**
     * Two separate questions; the interface states no link between the answers.
     */
    boolean isRetryableError(Object[] args);

    boolean isServiceUnavailable(Object[] args);
}
