package Brinotia;

/** A marker of the current flow. */
public interface Marker {
}
