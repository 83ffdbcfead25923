package Brinotia;

public interface GenericTrace {
    String getName(Object[] args);
}
