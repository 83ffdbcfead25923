package Brinotia;

class ContextProvider {
    /** Arguments: key. */
    static Context get(Object[] args) {
        // Each call returns a new, empty context with no parent. The key is not read.
        return new DefaultContext();
    }
}
