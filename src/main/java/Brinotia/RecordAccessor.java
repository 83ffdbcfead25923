/*
 * A contract for record storage: single or array Item lookups, mutations such as insert, update,
 * delete and removeAll, refresh, sync and flush calls, and cursors or streams over samples. Every
 * method receives its arguments as one Object array.
 */
package Brinotia;

public interface RecordAccessor {

    Version newEntry(Object[] objectArray);

    boolean isValid(Object[] objectArray);

    Item[] findAll(Object[] objectArray);

    Item findOne(Object[] objectArray);

    Item findFirst(Object[] objectArray);

    Item[] listAll(Object[] objectArray);

    void refresh(Object[] objectArray);

    void removeAll(Object[] objectArray);

    void update(Object[] objectArray);

    void sync(Object[] objectArray);

    void flush(Object[] objectArray);

    void insert(Object[] objectArray);

    void delete(Object[] objectArray);

    SampleIterator openCursor(Object[] objectArray);

    SampleIterator openStream(Object[] objectArray);

    @Deprecated
    Channel2 legacyGet(Object[] objectArray);

    @Deprecated
    void legacyReset(Object[] objectArray);
}
