package Brinotia;

/** An item of a source. */
public interface Item {
    <T> T getFractions(Object[] args);

    String getKind(Object[] args);

    String getMethod(Object[] args);

    <T> T getParts(Object[] args);

    String getPath(Object[] args);

    String name(Object[] args);

    /** The value as text. */
    String asString(Object[] args);
}
