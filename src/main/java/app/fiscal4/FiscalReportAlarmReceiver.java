/*
 * Abstract receiver whose fixed request code of zero lets the scheduler match and cancel the
 * legacy report alarm.
 */
package app.fiscal4;

import android.content.BroadcastReceiver;

public abstract class FiscalReportAlarmReceiver extends BroadcastReceiver {
   public static final int REQUEST_CODE;

   static {
      REQUEST_CODE = 0;
   }
}
