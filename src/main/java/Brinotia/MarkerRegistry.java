package Brinotia;

/** Markers active in the current flow; none by default. */
final class MarkerRegistry {
    /**
     * Never assigned in this class, so active() returns null, not an empty array.
     */
    private static Marker[] active;

    private MarkerRegistry() {
    }

    static Marker[] active() {
        return active;
    }
}
