package Brinotia;

class Factory {
    /** Arguments: class, key. */
    static Session create(Object[] args) {
        return ContextFactory.create(args);
    }
}
