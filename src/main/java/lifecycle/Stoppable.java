package lifecycle;

/**
 * Something that can be started and stopped.
 */
public interface Stoppable {
    void start();

    void stop();
}
