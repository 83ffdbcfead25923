package Brinotia;

/** Control marker read by {@link ConnectFailure}; none is set. */
final class ControlMarker {
    /**
     * Never assigned here, so current returns null.
     */
    private static String marker;

    private ControlMarker() {
    }

    static String current() {
        return marker;
    }
}
