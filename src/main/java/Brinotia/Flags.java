package Brinotia;

public class Flags {
    private static int mode = 1;
    private static int state;

    public static boolean isSet() {
        return state != 0;
    }

    public static int getMode() {
        return mode;
    }

    public static int getState() {
        return state;
    }

    public static int primary() {
        return mode;
    }

    public static int secondary() {
        return state;
    }

    public static int mode() {
        return mode;
    }

    public static int state() {
        return state;
    }
}
