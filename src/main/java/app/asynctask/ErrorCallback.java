/*
 * Receives, on the main thread, the Exception that a BackgroundWork threw.
 */
package app.asynctask;

public interface ErrorCallback {
	void onError(Exception e);
}
