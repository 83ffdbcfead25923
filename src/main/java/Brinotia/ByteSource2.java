package Brinotia;

import java.io.IOException;

/** A buffered source of bytes and lines. */
public interface ByteSource2 {
    /** args: key; the next byte, or -1 at the end. */
    int readByte(Object[] args) throws IOException;

    /** args: buffer, offset, key, length; the count read, or -1 at the end. */
    int readInto(Object[] args) throws IOException;

    /** args: key, block; reads a line into the block, the count read, or -1 at the end. */
    int read(Object[] args) throws IOException;
}
