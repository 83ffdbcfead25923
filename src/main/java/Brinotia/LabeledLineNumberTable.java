package Brinotia;

/**
 * A target that can be offered a value and given a report.
 */
public interface LabeledLineNumberTable {
    boolean offer(Object[] args);

    void report(Object[] args);
}
