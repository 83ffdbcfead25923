package Brinotia;

/**
 * Every method here takes its arguments packed in one Object array.
 */
public interface Response {
    boolean isAtMost(Object[] args);
}
