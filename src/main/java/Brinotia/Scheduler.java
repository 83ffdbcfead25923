package Brinotia;

/**
 * Runs tasks for its workers.
 */
interface Scheduler {
}
