/*
 * Performs one scale connection step on a ScaleService, chosen by mode: 0 disconnects, 1 waits for
 * the service executor, 2 connects only when needed, and any other value rebuilds the connection.
 * Modes 0, 2 and the default change service.scale only under service.lock, so these steps cannot
 * interleave with each other.
 */
package app.core;

import app.graphics.ColorUtils;
import app.print.ScaleConnection;

import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs one step of connecting or disconnecting the scale, selected by mode.
 */
public final class ScaleConnectionTask implements Runnable {

    public final int mode;
    public final ScaleService service;

    public ScaleConnectionTask(ScaleService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
            {
                // Disconnect: stop the connection and drop it
                ScaleService service = this.service;
                synchronized (service.lock) {
                    // The try wraps both stop and the reset, so if stop throws, the null
                    // assignment is skipped and the old connection stays in service.scale.
                    try {
                        ScaleConnection connection = service.scale;
                        if (connection != null) {
                            connection.stop();
                        }
                        service.scale = null;
                    } catch (Exception e) {
                        Log.warnWithException("ScaleService", "Error during disconnect", e);
                    }
                }
            }
            return;
            case 1:
            {
                // Wait for the executor to finish, forcing shutdown after the timeout
                ExecutorService exec = service.executor;
                try {
                    // Blocks the calling thread for at most four seconds; a false result means
                    // tasks are still running, so shutdownNow is used to interrupt them.
                    if (!exec.awaitTermination(4L, TimeUnit.SECONDS)) {
                        Log.log(5, "ScaleService", "Disconnect timed out, forcing executor shutdown");
                        exec.shutdownNow();
                    }
                } catch (InterruptedException interruptedException) {
                    // Restoring the interrupt flag after shutdownNow lets code further up this
                    // thread still see that it was interrupted.
                    exec.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
            return;
            case 2:
            {
                // Create the connection if needed and connect when it is not linked
                ScaleService service = this.service;
                synchronized (service.lock) {
                    ScaleConnection connection;
                    // A connection is created only when none exists; createConnection may yield
                    // null, which the check below leaves unconnected.
                    if (service.scale == null) {
                        service.scale = ColorUtils.createConnection(service);
                    }
                    connection = service.scale;
                    // An existing connection that is already linked is left alone, so running mode
                    // 2 again does not connect twice.
                    if (connection != null && !connection.isLinked()) {
                        service.connect();
                    }
                }
            }
            return;
            default:
            {
                // Full reconnect: stop old, create new, connect
                ScaleService service = this.service;
                synchronized (service.lock) {
                    ScaleConnection connection = service.scale;
                    if (connection != null) {
                        // Unlike mode 0, a failing stop is caught on its own here, so the new
                        // connection is still created, stored and connected.
                        try {
                            connection.stop();
                        } catch (Exception e) {
                            Log.warnWithException("ScaleService", "Error during disconnect", e);
                        }
                    }
                    ScaleConnection scaleConnection = ColorUtils.createConnection(service);
                    service.scale = scaleConnection;
                    if (scaleConnection != null) {
                        service.connect();
                    }
                }
            }
        }
    }
}
