/*
 * Callback that receives one text message per onMessage call.
 */
package app.sync;

public interface MessageListener {

  void onMessage(String message);

}
