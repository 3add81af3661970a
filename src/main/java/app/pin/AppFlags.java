package app.pin;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Global static state: a shared cache and an enabled flag. */
public abstract class AppFlags
{
    /**
     * Atomic, so a call to setEnabled from any thread is seen by all readers without locking.
     */
    public static final AtomicBoolean enabled = new AtomicBoolean();
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();

    public static void setEnabled(boolean flag)
    {
        enabled.set(flag);
    }
}
