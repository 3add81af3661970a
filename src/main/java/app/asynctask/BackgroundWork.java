/*
 * Work run on the io pool by executeBackground; any Exception thrown is routed to the error
 * callback.
 */
package app.asynctask;

public interface BackgroundWork {
	Object run() throws Exception;
}
