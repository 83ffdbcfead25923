package Brinotia;

/** Tries to release a held resource (args: key); tells whether it was released. */
public interface ReleaseCondition {
    /**
     * False means the resource was not released and is still held.
     */
    boolean tryRelease(Object[] args);
}
