package Brinotia;

/** The kinds a decryptor or a key registry is made for. */
public enum Category {
    ASHKENAZI, GENERIC, SEPHARDIC;

    /**
     * Gives the constant's name; the arguments are never read.
     */
    public String getName(Object[] args) {
        return name();
    }
}
