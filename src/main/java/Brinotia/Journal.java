package Brinotia;

import java.io.IOException;

/** A list of commands sent in turn over a connection. */
public interface Journal {
    void addEntry(Object[] args);

    void insertEntry(Object[] args);

    void removeEntriesOfClass(Object[] args);

    int numOfEntries(Object[] args);

    Command entryAt(Object[] args);

    void clearEntries(Object[] args);

    void reset(Object[] args);

    void send(Object[] args) throws IOException, DecodeException;
}
