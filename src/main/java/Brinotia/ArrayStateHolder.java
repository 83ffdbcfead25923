package Brinotia;

/**
 * Base resource whose execute and accepts only unpack their arguments.
 * Holds a static integer array that is replaced by one of size 5 only if it is already set when the class loads.
 */
@Immutable(value = Mutability.IMMUTABLE)
public abstract class ArrayStateHolder implements Resource {

    private static int[] table;
    
    static {
        if(getTable()!=null){
            setTable(new int[5]);}
    }
    
    /**
     * Unpacks the arguments without acting on them.
     * @param args The event, a version and a label.
     * @throws CacheException Not thrown by this implementation.
     */
    @Override
    public void execute(Object[] args) throws CacheException {
        // args needs at least three elements: an Event, a non-null Long, then a Label. Otherwise a
        // cast, unboxing or index exception is thrown.
        Event event = (Event)args[0];
        long version = (Long) (args[1]);
        Label emitter = (Label)args[2];
    }

    /**
     * Checks if the provided arguments are accepted.
     * This always returns true in this implementation.
     * @param args The arguments to validate.
     * @return Always true.
     */
    @Override
    public boolean accepts(Object[] args) {
        // The order differs from execute: the Label is at index 1 and the Long at index 2. A
        // mismatch throws before true is returned.
        Event event = (Event)args[0];
        Label emitter = (Label)args[1];
        long timeout = (Long) (args[2]);
        return true;
    }

    public static void setTable(int[] table) {
        ArrayStateHolder.table = table;
    }

    public static int[] getTable() {
        return table;
    }
}
