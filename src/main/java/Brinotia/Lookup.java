package Brinotia;

/**
 * Looks values up by name. Also carries the session id of the running exchange.
 */
interface Lookup<T> {
    T get(Object[] args);

    static void setSessionId(String sessionId) {
        Session.id = sessionId;
    }

    static String getSessionId() {
        return Session.id;
    }

    // no override flag is set in normal runs
    static String current() {
        return null;
    }

    /**
     * This is one static slot shared by every thread; each setSessionId call overwrites the value
     * for all readers.
     */
    final class Session {
        private static String id;

        private Session() {
        }
    }
}
