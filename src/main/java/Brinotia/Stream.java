package Brinotia;

/**
 * Declares no members beyond those of ManagedResource.
 */
public interface Stream extends ManagedResource {
}
