/*
 * Displays the progress of a data sync and its final status while SyncDataWorker runs. On first
 * creation it starts a sync in the direction its arguments give, unless one is already running.
 * Between onCreate and onDestroy it receives StatusInfo events from EventBus on the main thread
 * and shows their text through onMessage. The progress text survives recreation because
 * onSaveInstanceState saves it and onCreateView puts it back.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.holder.DeferredTask;

import app.protocol.DiffHelper;

import app.sync.MessageListener;
import app.progress.ProgressRequest;
import app.sync.StatusInfo;
import app.sync.SyncScheduler;
import app.sync.TransferDirection;

import app.util.ViewUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.SyncDataWorker;
import eu.ralsaren.pantheonra.monitor.Log;

import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

public class SyncProgressDialog extends DialogFragment implements MessageListener {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.log(3, "SyncDialogFragment", "recreating SyncDialogFragment");
        // Registration here is paired with unregister in onDestroy, so events arrive for the
        // fragment's whole lifetime, including while its view is absent.
        EventBus.getDefault().register(this);
        // The direction argument must be present, but it is used only when a new sync is
        // scheduled.
        final TransferDirection direction = (TransferDirection) this.getArguments().getSerializable("eu.ralsaren.pantheonra.view.dialog.extra.PARAM1");
        if (savedInstanceState == null) {
            final FragmentActivity activity = this.getActivity();
            if (!SyncDataWorker.isRunning.get()) {
                SyncScheduler.scheduleSync(activity, direction, true, false);
            }
        } else if (!SyncDataWorker.isRunning.get()) {
            this.dismissAllowingStateLoss();
            Log.log(3, "SyncDialogFragment", "dissmissing SyncDialogFragment sync not running");
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        Log.log(3, "SyncDialogFragment", "recreating SyncDialogFragment view");
        final View inflate = layoutInflater.inflate(R.layout.fragment_sync_dialog, viewGroup, false);
        // Restores the progress text saved by onSaveInstanceState; a bundle without the key leaves
        // the layout's default text.
        if (savedInstanceState != null && savedInstanceState.getCharSequence("stupidgoogle") != null) {
            ViewUtil.setViewText(inflate, R.id.textProgress, savedInstanceState.getString("stupidgoogle"));
        }
        return inflate;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(final ProgressRequest progressInfo) {
        // Always fails with a NullPointerException.
        throw null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResult(final StatusInfo statusInfo) {
        // A null status or message becomes an empty string, which suppresses the toast but still
        // clears the view text. The context falls back from fragment to activity to the
        // application instance.
        final String message = (statusInfo == null || statusInfo.message == null) ? "" : statusInfo.message;
        final Context context = (this.getContext() != null) ? this.getContext() : ((this.getActivity() != null) ? this.getActivity() : PantheonRAApplication.instance);
        if (context != null && !message.isEmpty()) {
            // Short for code 0, long for anything else.
            Toast.makeText(context, message, (statusInfo != null && statusInfo.code == 0) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        }
        // UI updates only while the view exists. A deferred task follows three
        // seconds later.
        if (this.getView() != null) {
            ViewUtil.setViewVisibility(this.getView(), R.id.progressBar, View.GONE);
            this.onMessage(message);
            new Handler().postDelayed(new DeferredTask(this, 7), 3000L);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // Saves whatever the progress text currently shows, including a final status message.
        outState.putString("stupidgoogle", ViewUtil.getViewText(this.getView(), R.id.textProgress));
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onMessage(final String newMessage) {
        // Messages that arrive while there is no view are dropped, not queued.
        if (this.getView() != null) {
            ViewUtil.setViewText(this.getView(), R.id.textProgress, newMessage);
        }
    }
}
