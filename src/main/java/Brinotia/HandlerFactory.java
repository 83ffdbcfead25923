package Brinotia;

class HandlerFactory {
    /** Arguments: template handler, key, config. */
    static Handler create(Object[] args) {
        return (Handler) args[0];
    }
}
