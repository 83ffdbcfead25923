package Brinotia;

/**
 * An item with a type name and a text.
 */
public interface SourceItem {
    /**
     * Both methods take their arguments packed in one Object array.
     */
    String getType(Object[] args);

    String getText(Object[] args);
}
