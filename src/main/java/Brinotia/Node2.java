package Brinotia;

/**
 * Declares no methods, so any class can implement it unchanged.
 */
public interface Node2 {
}
