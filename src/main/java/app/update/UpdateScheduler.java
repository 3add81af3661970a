/*
 * Cancels the two update-check unique works when WorkManager reports ready. Their AppUtils enqueue
 * records are cleared in every case, even when WorkManager is unavailable.
 */
package app.update;

import android.content.Context;

import androidx.work.WorkManager;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.util.AppUtils;

public abstract class UpdateScheduler
{
  private static final String TAG                                       = "UpdateScheduler";
  private static final String UPDATE_PERIODIC_WORK_NAME_OLD             = "app_update_check";
  private static final String UPDATE_ENQUEUE_WORK_NAME_PERIODICALLY_NOW = "app_update_check_now";

  public static void cancelUpdateWork( Context context )
  {
    // The application context is used both for WorkManager and for clearing the records.
    Context app = context.getApplicationContext();
    if( PantheonRAApplication.isWorkManagerReady() )
    {
      try
      {
        WorkManager wm = WorkManager.getInstance( app );
        wm.cancelUniqueWork( UPDATE_PERIODIC_WORK_NAME_OLD );
        wm.cancelUniqueWork( UPDATE_ENQUEUE_WORK_NAME_PERIODICALLY_NOW );
      }
      catch( IllegalStateException e )
      {
        // Only a warning is logged; control still reaches the record clearing below.
        Log.warn( TAG, "WorkManager not initialized while cancelling update work", e );
      }
    }
    AppUtils.clearEnqueueRecord( app, UPDATE_PERIODIC_WORK_NAME_OLD );
    AppUtils.clearEnqueueRecord( app, UPDATE_ENQUEUE_WORK_NAME_PERIODICALLY_NOW );
  }
}
