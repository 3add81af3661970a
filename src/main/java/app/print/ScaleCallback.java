/*
 * Receives status codes and frames; getHandler supplies the Handler that ScaleConnection posts to.
 */
package app.print;

import android.os.Handler;

public interface ScaleCallback {
   void onStatus(int status);

   void onFrame(ScaleFrame frame);

   Handler getHandler();
}
