package logging;

import android.util.Log;

import java.util.ArrayList;

/**
 * The program's log: hands each message to every planted LogTree (none by default, so nothing is
 * logged until the Application plants one).
 */
public final class Logger {

    /** The planted trees; treeArray is rebuilt from it under its lock. */
    public static final ArrayList<LogTree> trees = new ArrayList<>();
    public static volatile LogTree[] treeArray = new LogTree[0];

    /** The tree that forwards to all planted trees. */
    public static final LogTree root = new LogTree() {
        @Override
        protected void log(int priority, String message, Throwable error) {
            for (LogTree tree : treeArray)
                tree.log(priority, message, error);
        }
    };
    public static final LogTree INSTANCE = root;

    private Logger() {
    }

    static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public static void log(String message, Object... args) {
        root.log(Log.VERBOSE, format(message, args), null);
    }

    public static void debug(String message, Object... args) {
        root.log(Log.DEBUG, format(message, args), null);
    }

    public static void info(String message, Object... args) {
        root.log(Log.INFO, format(message, args), null);
    }

    public static void warn(String message, Object[] args, Throwable error) {
        root.log(Log.WARN, format(message, args), error);
    }

    public static void warning(String message, Object[] args, Throwable error) {
        warn(message, args, error);
    }

    public static void error(String message, Throwable error) {
        root.log(Log.ERROR, message, error);
    }

    public static void errorWithException(String message, Object[] args, Throwable error) {
        root.log(Log.ERROR, format(message, args), error);
    }
}
