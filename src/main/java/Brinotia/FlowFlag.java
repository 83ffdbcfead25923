package Brinotia;

/** Flow flag: zero, so defaults are applied and factories are checked. */
final class FlowFlag {
    private static int flag;

    private FlowFlag() {
    }

    static int get() {
        return flag;
    }

    static void set(int value) {
        flag = value;
    }
}
