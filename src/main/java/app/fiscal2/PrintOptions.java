/*
 * Mutable flags for printed, fiscalized and sent state, plus copies, priority and an AppException.
 */
package app.fiscal2;

import app.core.AppException;

public final class PrintOptions {
    public boolean printed;

    public boolean fiscalized;
    public boolean sent;

    public int copies;

    public int priority;

    public AppException settings;
}
