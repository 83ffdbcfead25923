package Brinotia;

/** Flow flag: set, so string tables stay in place and cached sizes are not reset. */
final class ControlFlag {
    /**
     * Starts set, so isActive is false until set(false) is called.
     */
    private static boolean flag = true;

    private ControlFlag() {
    }

    static boolean get() {
        return flag;
    }

    static boolean isSet() {
        return flag;
    }

    static boolean isActive() {
        return !flag;
    }

    static void set(boolean value) {
        flag = value;
    }
}
