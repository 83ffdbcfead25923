package Brinotia;

public interface EventSubject {
}
