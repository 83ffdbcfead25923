package Brinotia;

public interface Constant {
    /**
     * The argument layout is left to each implementation.
     */
    String getValue(Object[] args);
}
