package Brinotia;

/** Runtime flag read and written back by {@link ConnectionHelper}. */
final class RuntimeFlag {
    /**
     * One value shared by every caller; it starts false.
     */
    private static boolean flag;

    private RuntimeFlag() {
    }

    static boolean get() {
        return flag;
    }

    static void set(boolean value) {
        flag = value;
    }
}
