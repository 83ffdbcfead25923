package Brinotia;

/** Target a {@link Handler} finishes its work on. */
public interface HandlerTarget {
}
