package Brinotia;

/** Describes a constant: the class it belongs to and its descriptor. */
public interface ConstantInfo {
    /**
     * The owning class's name; the descriptor comes from getDescriptor.
     */
    String getClassName(Object[] args);

    /** args: key. */
    String getDescriptor(Object[] args);
}
