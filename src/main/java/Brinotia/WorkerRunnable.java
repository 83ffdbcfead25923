package Brinotia;

/**
 * The loop of a worker's thread: it wakes every keep-alive period (or timeout when
 * there is none) until the thread is interrupted; any other failure is kept on the worker.
 */
final class WorkerRunnable implements Runnable {

    private final Worker worker;

    private final Scheduler owner;

    WorkerRunnable(Worker worker, Scheduler owner) {
        this.worker = worker;
        this.owner = owner;
    }

    @Override
    public void run() {
        // At least 1 ms, because sleep refuses negatives. E.g. keep-alive 0 and timeout 0 give 1.
        long period = Math.max(1L, worker.keepAliveMillis > 0L ? worker.keepAliveMillis : worker.timeoutMillis);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(period);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so it stays visible after run
            // returns.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other failure is kept on the worker and the loop ends.
            worker.failure = e;
        }
    }
}
