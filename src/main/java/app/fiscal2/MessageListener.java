/*
 * Callback with a single method that receives one message string.
 */
package app.fiscal2;

public interface MessageListener {

    void onMessage(String message);
}
