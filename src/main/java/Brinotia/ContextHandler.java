package Brinotia;

public class ContextHandler {
    final Context context;

    /**
     * The key is not kept; only the context is held.
     */
    public ContextHandler(Context context, long key) {
        this.context = context;
    }
}
