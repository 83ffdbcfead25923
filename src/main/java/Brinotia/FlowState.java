package Brinotia;

/**
 * Flag holder: the current flow markers (none set).
 */
public final class FlowState {
    private static final Marker[] CURRENT = new Marker[0];

    private FlowState() {
    }

    public static Marker[] current() {
        return CURRENT;
    }
}
