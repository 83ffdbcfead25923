package Brinotia;

public interface Condition {
    /**
     * One shared condition that overrides nothing.
     */
    Condition DEFAULT = new Condition() {
    };
}
