/*
 * Observer of a WorkInfo list; once the first entry is finished, it stops observation through its
 * SyncController owner and afterwards resets the AppUtils enabled flag and database holder.
 */
package app.sync;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import app.syratra.AppUtils;

import prirazo.CrashReporter;

import java.util.List;

/**
 * Dismisses the progress dialog once the observed work has finished.
 */

public final class WorkFinishedObserver implements Observer {
  public final SyncController owner;

  public WorkFinishedObserver(SyncController owner) {
    this.owner = owner;
  }

  @Override
  public void onChanged(Object value) {
    List infos = (List) value;
    if (infos != null && !infos.isEmpty()) {
      // Only the first entry decides; the rest of the list is ignored.
      WorkInfo workInfo = (WorkInfo) infos.get(0);
      if (workInfo.getState().isFinished()) {
        owner.stopObserving();
        try{
          DialogFragment progressDialog = owner.getProgressFragment();
          if (progressDialog != null) {
            // Dismissing while allowing state loss avoids the IllegalStateException raised after
            // state is saved; any other failure is reported, so the reset below still runs.
            progressDialog.dismissAllowingStateLoss();
          }
        }catch(Exception e){
          CrashReporter.reportException(e, "Probably device rotation");
        }
        AppUtils.enabled = false;
        AppUtils.databaseHolder = null;
      }
    }
  }

}
