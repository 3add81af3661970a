/*
 * Resolves two class names when the class loads and falls back to fixed default names when a
 * lookup throws. The same static block also builds a synthetic stack frame at the spot where it
 * runs.
 */
package segment.pool;

import app.logic.BusinessHelper;
import continuation.CoroutineFactory;
import result.Failure;
import result.Results;

public abstract class StackTraceRecovery {
    public static final int FRAME_INDEX = 0;

    static {
        Throwable exception = new Exception();
        String simpleName = BusinessHelper.class.getSimpleName();
        // Frame 0 of a fresh exception is this static initializer, and its file and line are
        // reused for a frame named _COROUTINE.BusinessHelper with method _.
        StackTraceElement element = exception.getStackTrace()[0];
        StackTraceElement _COROUTINE_ = new StackTraceElement("_COROUTINE." + simpleName, "_", element.getFileName(), element.getLineNumber());

        final String baseContinuationImplClass = getClassNameOrAnonymous(CoroutineFactory.class, "kotlin.coroutines.jvm.internal.BaseContinuationImpl");
        final String stackTraceRecoveryClass = getClassNameOrAnonymous(StackTraceRecovery.class, "kotlinx.coroutines.internal.StackTraceRecoveryKt");
    }

    /**
     * Returns the canonical name of the class, or the given default name if looking it up fails.
     */
    private static String getClassNameOrAnonymous(Class<?> aClass, String defaultName) {
        Object canonicalName;
        try {
            canonicalName = aClass.getCanonicalName();
        } catch (Throwable t) {
            // Every Throwable is caught, not only exceptions, and is wrapped as a Failure so that
            // the check below can choose the default.
            canonicalName = new Failure(t);
        }
        // If Results.exceptionOf reports an exception for the value, defaultName is returned;
        // otherwise the canonical name is returned.
        return (String) (Results.exceptionOf(canonicalName) != null ? defaultName : canonicalName);
    }
}
