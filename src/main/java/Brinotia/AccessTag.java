package Brinotia;

/**
 * Marks the package-level constructors of a class apart from its private ones.
 */
final class AccessTag {
    /**
     * Private, so no other class can create an instance.
     */
    private AccessTag() {
    }
}
