package Brinotia;

import java.util.concurrent.TimeUnit;

/** A named task holding a result and a policy, valid until it expires. */
public abstract class BaseTask<T, P> {

    private final String name;

    private final T result;

    private final P policy;

    private final long created;

    private final long expiry;

    protected BaseTask(String name, T result, P policy, long timeout, long key, TimeUnit unit) {
        this.name = name;
        this.result = result;
        this.policy = policy;
        // Wall-clock time, so clock changes shift when the task expires.
        this.created = System.currentTimeMillis();
        // A timeout of zero or less never expires. For example, created at 1000 ms with 5 SECONDS,
        // the task expires at 6000 ms.
        this.expiry = timeout > 0 ? this.created + unit.toMillis(timeout) : Long.MAX_VALUE;
    }

    /** No handlers are installed. */
    public static DecodeException[] getHandlers() {
        return null;
    }

    public Object getDelegate(Object[] args) {
        return policy;
    }

    public long currentTime(Object[] args) {
        return System.currentTimeMillis();
    }

    /** Tells whether the task has expired at the given time. */
    public boolean checkExpired(Object[] args) {
        long now = (Long) args[0];
        long key = (Long) args[1];
        // The task has expired once now reaches expiry, including exactly at it. Both arguments
        // must be Long.
        return now >= expiry;
    }

    public abstract boolean hasPending(Object[] args);

    public abstract void closeAndReport(Object[] args);
}
