package app.tasks;

/**
 * Undoes one step of a pay or storno task when a later step fails.
 */
public interface Rollback {
    void rollback();
}
