package Brinotia;

interface ExecutionContext {
    Iterable asIterable(Object[] args);

    default Iterable getCandidates(Object[] args) {
        return asIterable(args);
    }
}
