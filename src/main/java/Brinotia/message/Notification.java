package Brinotia.message;

/**
 * Declares no members. Distinct from events.Notification.
 */
public interface Notification {
}
