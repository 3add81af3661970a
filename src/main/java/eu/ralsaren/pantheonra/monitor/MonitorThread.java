package eu.ralsaren.pantheonra.monitor;

/**
 * The monitoring thread that MonitorService stops when it is destroyed (monitoring itself is
 * disabled, so none is started).
 */
public class MonitorThread extends Thread {

    public volatile boolean stopRequested;

    /** Asks the thread to end and wakes it if it sleeps. */
    public void requestStop() {
        stopRequested = true;
        interrupt();
    }
}
