package Brinotia;

/**
 * Where a value came from; its level is the port.
 */
interface Label {
    int getLevel(Object[] args);
}
