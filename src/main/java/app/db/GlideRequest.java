package app.db;

import android.content.Context;

import app.sqlite.OpenHelper;

/**
 * The open helper of a SQLite database: its context, file name, open callback, whether it lives
 * in the no-backup directory, and its schema version.
 */
public final class GlideRequest implements OpenHelper {
    public final Context context;
    public final String name;
    public final Object callback;
    public final boolean useNoBackupDirectory;
    public final int version;

    public GlideRequest(Context context, String name, Object callback, boolean useNoBackupDirectory, int version) {
        this.context = context;
        this.name = name;
        this.callback = callback;
        this.useNoBackupDirectory = useNoBackupDirectory;
        this.version = version;
    }
}
