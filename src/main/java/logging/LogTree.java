package logging;

/**
 * A destination of the program's log: the Logger hands every message to each planted tree.
 */
public abstract class LogTree {

    /** priority is one of android.util.Log's levels (VERBOSE .. ERROR). */
    protected abstract void log(int priority, String message, Throwable error);

    /** Formats message with args (when there are any) and logs it at ERROR with the error. */
    public void log(Throwable error, String message, Object... args) {
        log(android.util.Log.ERROR, Logger.format(message, args), error);
    }
}
