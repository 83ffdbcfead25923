package Brinotia;

/**
 * An entry with a name, a path and a category.
 */
interface FileEntry {
    String getName(Object[] args);

    String getPath(Object[] args);

    String getCategory(Object[] args);
}
