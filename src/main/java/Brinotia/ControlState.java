package Brinotia;

public class ControlState {
    /**
     * Neither field is assigned here, so both getters return null.
     */
    private static String state;
    private static int[] flags;

    public static String current() {
        return state;
    }

    public static int[] flags() {
        return flags;
    }
}
