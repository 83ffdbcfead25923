package Brinotia;

import java.util.logging.Level;

/**
 * Creates the log channel of a class (args: Class, key); with no class, the channel of
 * the library itself.
 */
public final class ContextFactory implements Channel {
    private static int counter;

    private final java.util.logging.Logger target;

    private ContextFactory(String name) {
        this.target = java.util.logging.Logger.getLogger(name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Object[] args) {
        // With no arguments the channel is named after this class itself. A first argument that is
        // not a Class fails with ClassCastException.
        Class<?> type = args.length > 0 ? (Class<?>) args[0] : ContextFactory.class;
        return (T) new ContextFactory(type.getName());
    }

    public static <T> T forClass(Object[] args) {
        return create(args);
    }

    public static <T> T getLogger(Object[] args) {
        return create(args);
    }

    public static int getCounter() {
        return counter;
    }

    public static void setCounter(int value) {
        counter = value;
    }

    public String getName() {
        return target.getName();
    }

    @Override
    public void log(Object[] args) {
        // Only a Throwable second argument is passed on as the cause; any other second argument is
        // ignored. A null message is logged as "null".
        target.log(Level.INFO, String.valueOf(args[0]), args.length > 1 && args[1] instanceof Throwable ? (Throwable) args[1] : null);
    }

    @Override
    public void logError(Object[] args) {
        target.log(Level.SEVERE, String.valueOf(args[0]), args.length > 1 && args[1] instanceof Throwable ? (Throwable) args[1] : null);
    }

    @Override
    public boolean isLoggable(Object[] args) {
        // Answers for INFO whatever the arguments are.
        return target.isLoggable(Level.INFO);
    }

    @Override
    public Object lookup(Object[] args) {
        return null;
    }
}
