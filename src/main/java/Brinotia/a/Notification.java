package Brinotia.a;

/**
 * Declares no members. Distinct from the other Notification types.
 */
public interface Notification {
}
