package app.task;

import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentTransition;
import androidx.fragment.app.SpecialEffectsController.Operation;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import app.background.BillingDetailFragment;
import app.dialog.ProgressDialogFragment;
import app.holder.DeferredTask;
import app.home.callbacks.ProgressState;

import app.util.ViewUtil;

import si.a1.blagajna.R;

/** Runs one of several small UI actions, chosen by {@link #subtype}. */
public final class UiRunnable implements Runnable {
    /**
     * Each constructor fixes the subtype: (DeferredTask, String, boolean) is 0, two fragment operations
     * is 1, (LifecycleRegistry, Lifecycle.Event) is 2, and (ProgressState, boolean, String) is 3.
     */
    public final int subtype;
    public final Object target;
    public final Object payload;
    public boolean flag;
    private ArrayMap sharedElements;
    public UiRunnable(Operation fragmentRecord, Operation fragmentRecord2, boolean flag, ArrayMap arrayMap) {
        this.subtype = 1;
        // The first record goes to payload and the second to target.
        this.payload = fragmentRecord;
        this.target = fragmentRecord2;
        this.sharedElements = arrayMap;
        this.flag = flag;
    }
    public UiRunnable(LifecycleRegistry delayedAction, Lifecycle.Event rollback) {
        this.subtype = 2;
        this.payload = delayedAction;
        this.target = rollback;
    }
    public UiRunnable(DeferredTask deferredTask, String message, boolean flag) {
        this.subtype = 0;
        this.target = deferredTask;
        this.payload = message;
        this.flag = flag;
    }
    public UiRunnable(ProgressState progressState, boolean flag, String message) {
        this.subtype = 3;
        this.target = progressState;
        this.flag = flag;
        this.payload = message;
    }
    @Override
    public final void run() {
        // Subtype 3 has no case. Cases 0 to 2 return, so the code after the switch runs for
        // subtype 3.
        switch (this.subtype) {
            case 0:
                final PrinterController controller = (PrinterController) ((DeferredTask) this.target).getTarget();
                // The connecting indicator is cleared before anything else. A toast appears only
                // for a non-null message, and flag carries the printer status.
                controller.fragment.showConnecting(false);
                String errorMessage = (String) this.payload;
                if (errorMessage != null) {
                    ViewUtil.showShortToastMessage(errorMessage);
                }
                controller.fragment.updatePrinterStatus(this.flag);
                return;
            case 1:
                // The shared element end callback of the incoming fragment (the outgoing one on a pop),
                // through the library's own call.
                FragmentTransition.callSharedElementStartEnd(((Operation) this.payload).getFragment(), ((Operation) this.target).getFragment(), this.flag, this.sharedElements, false);
                return;
            case 2:
                // Dispatches the event at most once per instance. flag is set only after the call returns, so a
                // throwing call is retried on the next run.
                if (!this.flag) {
                    ((LifecycleRegistry) this.payload).handleLifecycleEvent((Lifecycle.Event) this.target);
                    this.flag = true;
                    return;
                }
                return;
        }
        String message = (String) this.payload;
        ProgressState progressState = (ProgressState) this.target;
        final BillingDetailFragment billingDetailFragment = (BillingDetailFragment) progressState.owner;
        int requestId = progressState.requestId;
        // The result is applied only while the fragment is attached and requestId equals
        // pageIndex. A result for another page is dropped and its dialog stays open.
        if (billingDetailFragment.isAdded() && billingDetailFragment.getActivity() != null && requestId == billingDetailFragment.pageIndex && billingDetailFragment.isAdded()) {
            progressState.dialog.dismissAllowingStateLoss();
            // Success shows the short generic text. A failure with a message shows it as a long
            // toast, and one without a message shows the short failure text.
            if (this.flag) {
                Toast.makeText(billingDetailFragment.getActivity(), billingDetailFragment.getString(R.string.toast_update_success), Toast.LENGTH_SHORT).show();
            } else if (message != null) {
                Toast.makeText(billingDetailFragment.getActivity(), message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(billingDetailFragment.getActivity(), billingDetailFragment.getString(R.string.toast_update_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
