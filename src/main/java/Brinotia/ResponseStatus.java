package Brinotia;

/**
 * The status line of a response: its protocol version and status code.
 */
interface ResponseStatus {
    Version withVersion(Object[] args);

    /**
     * Both methods take their arguments packed in one Object array.
     */
    int getStatus(Object[] args);
}
