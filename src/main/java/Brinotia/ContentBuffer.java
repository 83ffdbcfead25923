package Brinotia;

/** Content carried by a message: its bytes as a stream and its length. */
public interface ContentBuffer {
}
