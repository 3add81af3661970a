package androidx.emoji2.text;

import java.io.File;
import java.io.IOException;

import app.holder.TypedHolder2;

/**
 * Runs while the database is closed (DbSession.closeAndRun): zips the database file into the
 * backup's temporary file. An error is handed back in errors[0].
 */
public final class DatabaseZipTask implements Runnable {
    public final TypedHolder2 owner;
    public final File database;
    public final File target;
    public final IOException[] errors;

    public DatabaseZipTask(TypedHolder2 owner, File database, File target, IOException[] errors) {
        this.owner = owner;
        this.database = database;
        this.target = target;
        this.errors = errors;
    }

    @Override
    public void run() {
        try {
            TypedHolder2.writeShrunkDatabase(database, target);
        } catch (IOException e) {
            errors[0] = e;
        }
    }
}
