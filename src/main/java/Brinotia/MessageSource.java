package Brinotia;

public interface MessageSource {
    /**
     * The message is chosen from the argument array; no layout is fixed here.
     */
    String getMessage(Object[] args);
}
