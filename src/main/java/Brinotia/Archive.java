package Brinotia;

/** A request that encloses content. */
public interface Archive extends Connection {
}
