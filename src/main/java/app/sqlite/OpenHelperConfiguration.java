package app.sqlite;

import android.content.Context;

/**
 * Where and how a database is opened: context, file name, open callback, whether it lives in the
 * no-backup directory, and its schema version.
 */
public final class OpenHelperConfiguration {
    public final Context context;
    public final String name;
    public final Object callback;
    public final boolean useNoBackupDirectory;
    public final int version;

    public OpenHelperConfiguration(Context context, String name, Object callback, boolean useNoBackupDirectory, int version) {
        this.context = context;
        this.name = name;
        this.callback = callback;
        this.useNoBackupDirectory = useNoBackupDirectory;
        this.version = version;
    }
}
