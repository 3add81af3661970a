package app.sqlite;

/**
 * Creates the open helper for a database configuration.
 */
public interface Registry {
    OpenHelper createOpenHelper(OpenHelperConfiguration configuration);
}
