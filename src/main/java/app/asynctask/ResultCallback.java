/*
 * Receives, on the main thread, the value that a BackgroundWork returned.
 */
package app.asynctask;

public interface ResultCallback {
	void onResult(Object result);
}
