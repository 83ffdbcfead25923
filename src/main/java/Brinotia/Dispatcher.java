package Brinotia;

/** A request to execute, addressed by its URI. */
public interface Dispatcher extends UriProvider {
}
