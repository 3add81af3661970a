/*
 * Retained progress dialog that follows the POS terminal settlement during journal close through
 * main-thread event bus subscriptions. It registers in onCreate and unregisters in onDestroy, so
 * events keep arriving across configuration changes while the retained fragment lives. Success and
 * reversal results are wrapped in ResultDispatcher objects. A dispatcher runs at once if the host
 * is resumed and is otherwise queued in pendingActions. A BooleanHolder event either asks whether
 * to continue without a terminal or starts the maintenance task, and ConfirmationMessage events
 * only update the dialog text.
 */
package journal;

import android.app.ProgressDialog;
import android.os.Bundle;

import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.fiscal2.MaintenanceTask;
import app.tasks.ResultDispatcher;
import app.util.BooleanHolder;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;

import terminal.ConfirmationMessage;
import terminal.ReversalMessage;
import terminal.TransactionResponse;

import java.util.ArrayDeque;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PosTerminalCheckDialog extends ProgressDialogFragment{

    /**
     * Cleared whenever a settlement result, a reversal or a missing-terminal event arrives.
     */
    public boolean waitingForResult = false;
    /**
     * Holds dispatchers for results that arrived while the host activity was absent or not
     * resumed.
     */
    public final ArrayDeque pendingActions = new ArrayDeque();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // Keep data between orientation changes
        Log.log(3, "PosTerminalCheck", "Registering eventbus listener");
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onDestroy() {
        Log.log(3, "PosTerminalCheck", "Unregistering eventbus listener");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TransactionResponse m){
        waitingForResult = false;
        Log.log(3, "PosTerminalCheck", "Closing POS terminal journal - settlement, success: " + m.referenceNumber);
        // Dispatcher code 8 is used for a successful response; the reversal handler uses 9.
        ResultDispatcher resultDispatcher = new ResultDispatcher(8, this, m);
        JournalCloseActivity host = (JournalCloseActivity) getActivity();
        // The dialog is dismissed only when the result can be delivered; otherwise it stays up and
        // the dispatcher is queued.
        if (host != null && host.resumed) {
            host.runOnUiThread(resultDispatcher);
            dismiss();
        } else {
            pendingActions.add(resultDispatcher);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BooleanHolder booleanHolder) {
        JournalCloseActivity host = (JournalCloseActivity) getActivity();
        // If the host is missing or not resumed, this event is dropped, unlike the result events,
        // which are queued.
        if (host != null && host.resumed) {
            // Modal dialog with question
            if (! booleanHolder.enabled) {
                waitingForResult = false;
                final YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(
                        null,
                        "Pos terminal not present. Continue anyway?");
                yesNoDialogFragment.show(host.getSupportFragmentManager(), "YESNO_CLOSE");
                dismiss();

            // Continue in the background
            } else {
                // The dialog stays open while the maintenance task, given this fragment, runs on
                // the shared executor.
                PantheonRAApplication.executor.execute(new MaintenanceTask(this));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConfirmationMessage m) {
        Log.log(3, "PosTerminalCheck", "Closing POS terminal journal - settlement, hold: " + m.payload);
        // Assumes the fragment's dialog exists and is a ProgressDialog.
        final ProgressDialog dialog = (ProgressDialog) getDialog();
        dialog.setMessage(m.payload);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReversalMessage m){
        waitingForResult = false;
        Log.log(3, "PosTerminalCheck", "Closing POS terminal journal - settlement, error: " + m.payload);

        ResultDispatcher resultDispatcher = new ResultDispatcher(9, this, m);
        JournalCloseActivity host = (JournalCloseActivity) getActivity();
        if (host != null && host.resumed) {
            host.runOnUiThread(resultDispatcher);
            dismiss();
        } else {
            pendingActions.add(resultDispatcher);
        }
    }
}
