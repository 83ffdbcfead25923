package Brinotia;

public class RuntimeFlags {
    /**
     * Nothing in this class assigns it, so get() returns 0.
     */
    private static int mode;

    public static int get() {
        return mode;
    }
}
