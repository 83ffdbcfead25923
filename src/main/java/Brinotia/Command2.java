package Brinotia;

public interface Command2 {
    String getKeyword(Object[] args);

    String getPrefix(Object[] args);

    /**
     * Gives a Response2, not a Version.
     */
    Response2 getVersion(Object[] args);
}
