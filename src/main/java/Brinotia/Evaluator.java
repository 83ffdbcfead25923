package Brinotia;

/** Compares two values given with a key; 0 means a match. */
public interface Evaluator {
    int compare(Object[] args);
}
