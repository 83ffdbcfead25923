package Brinotia;

/** A pending answer to a challenge: the challenge item and the credentials for it. */
final class Job {
    private final Record item;
    private final Cursor credentials;

    /** The key argument is the caller's and is not used. */
    Job(Record item, long key, Cursor credentials) throws ResolveException {
        this.item = item;
        this.credentials = credentials;
    }

    @Override
    public String toString() {
        return item + "/" + credentials;
    }
}
