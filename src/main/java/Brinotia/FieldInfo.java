package Brinotia;

/** Describes a field of a record: its type, name and index. */
public interface FieldInfo {
    Response2 getType(Object[] args);

    String getName(Object[] args);

    int getIndex(Object[] args);
}
