package Brinotia;

/**
 * Callers pass the levels inside the argument array, as an int array in args[0].
 */
public interface LevelListHolder {
    /** args: int[] levels. */
    void setLevels(Object[] args);
}
