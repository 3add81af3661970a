/*
 * Gives each thread its own lazily created object, chosen by the fixed type code passed at
 * construction, so objects such as SimpleDateFormat, which are not thread-safe, are not shared
 * between threads. Callers cast get() to whatever their code maps to.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

import app.database.DbSession;
import app.threads.ThreadState;

public final class FormatThreadLocal extends ThreadLocal<Object> {
    public final int type;

    public FormatThreadLocal(int type) {
        super();
        this.type = type;
    }

    /**
     * Runs on a thread's first get() when nothing is set, and the type code picks the object.
     */
    @Override
    public Object initialValue() {
        switch (type) {
            // Codes 0 to 11 build Locale.US formats, so digits do not follow the device locale.
            case 0:
                return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
            case 1:
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            case 2:
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            case 3:
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            case 4:
                return new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss", Locale.US);
            case 5:
                return new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            case 6:
                return new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            case 7:
                return new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss", Locale.US);
            case 8:
                return new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            case 9:
                return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
            case 10:
                return new SimpleDateFormat("HH:mm:ss", Locale.US);
            case 11:
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Codes 12 to 14 give a ThreadState, a DbSession(true) and an Integer 0, and any other
            // code gets a Random.
            case 12:
                return new ThreadState();
            case 13:
                return new DbSession(true);
            case 14:
                return 0;
            default:
                return new Random();
        }
    }
}
