package Brinotia;

/**
 * Receives an event with its arguments.
 */
interface Callback {
    /**
     * The argument layout is set by each event; this interface fixes none.
     */
    void onEvent(Object[] args);
}
