package Brinotia;

public class DecodeException2 extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Message only; there is no constructor that takes a cause.
     */
    public DecodeException2(String message) {
        super(message);
    }
}
