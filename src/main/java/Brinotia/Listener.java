package Brinotia;

public interface Listener {
    /**
     * The expiry arrives inside the argument array; this interface fixes no argument layout.
     */
    void setExpiry(Object[] args);
}
