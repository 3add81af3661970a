package app.sqlite;

/**
 * Opens a SQLite database on demand.
 */
public interface OpenHelper {
}
