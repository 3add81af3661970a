package logging;

import android.util.Log;

/**
 * The tree planted in debug builds: writes each message to the Android log under the class name
 * of its caller.
 */
public class DebugLogTree extends LogTree {

    @Override
    protected void log(int priority, String message, Throwable error) {
        String tag = "Logger";
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            String c = e.getClassName();
            if (!c.startsWith("logging.")) {
                tag = c.substring(c.lastIndexOf('.') + 1);
                break;
            }
        }
        Log.println(priority, tag, error == null ? message : message + '\n' + Log.getStackTraceString(error));
    }
}
