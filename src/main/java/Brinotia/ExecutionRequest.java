package Brinotia;

/** A request whose execution needs credentials. */
public interface ExecutionRequest {
}
