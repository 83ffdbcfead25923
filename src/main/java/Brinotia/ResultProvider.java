package Brinotia;

public interface ResultProvider {

    Connection fetchPrimary(Object[] objectArray) throws ResolveException;

    Connection fetchSecondary(Object[] objectArray) throws ResolveException;
}
