package Brinotia;

public class BaseException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * A checked exception: callers must catch or declare it.
     */
    public BaseException(String message) {
        super(message);
    }
}
