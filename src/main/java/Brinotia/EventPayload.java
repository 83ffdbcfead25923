package Brinotia;

public interface EventPayload {
}
