package Brinotia;

public class CommandException extends Exception {
    /**
     * A fixed serial version; change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    public CommandException() {
    }

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
