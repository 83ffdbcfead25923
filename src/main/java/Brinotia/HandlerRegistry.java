package Brinotia;

/**
 * Flag holder: no handlers are registered.
 */
public final class HandlerRegistry {
    private HandlerRegistry() {
    }

    public static DecodeException[] getHandlers() {
        return null;
    }
}
