package Brinotia;

/** The kinds a decryptor or a key registry is made for. */
public enum Category {
    GENERIC, TEXT, NUMERIC;

    public String getName(Object[] args) {
        return name();
    }
}
