package Brinotia;

public class ModeHandler {
    final Mode mode;
    final Context context;

    /**
     * The key argument is accepted but not kept; only mode and context are stored.
     */
    public ModeHandler(Mode mode, long key, Context context) {
        this.mode = mode;
        this.context = context;
    }
}
