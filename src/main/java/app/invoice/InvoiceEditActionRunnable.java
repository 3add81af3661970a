/*
 * Runs one of two steps of deleting the item shown in an InvoiceEditFragment, which is reached
 * through the listener's target. With actionId 0 it deletes the item from its order in order mode,
 * or from its invoice otherwise, and then posts actionId 1 to the UI thread. A failure is logged
 * and handed to TaskRunner action 27 on the UI thread. With actionId 1 it refreshes the hosting
 * activity after the delete.
 */
package app.invoice;

import app.dialog.DialogClickListener;
import app.navigation.ActionCallbacks;
import app.navigation.FragmentListener;
import app.task.TaskRunner;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

public final class InvoiceEditActionRunnable implements Runnable {

    public final int actionId;
    public final DialogClickListener target;

    public InvoiceEditActionRunnable(DialogClickListener listener, int actionId) {
        this.actionId = actionId;
        this.target = listener;
    }

    @Override
    public void run() {
        DialogClickListener listener = this.target;
        if (this.actionId != 0) {
            InvoiceEditFragment fragment = (InvoiceEditFragment) listener.target;
            try {
                // A CashRegisterActivity reloads the item's invoice, and any other activity
                // implementing ActionCallbacks gets onConfirm instead. After that, a
                // FragmentListener host is told this fragment was selected.
                if (fragment.getActivity() instanceof CashRegisterActivity) {
                    ((CashRegisterActivity) fragment.getActivity()).reloadAfterDelete(
                            fragment.invoiceItem.invoice_id);
                } else {
                    if (fragment.getActivity() instanceof ActionCallbacks) {
                        ((ActionCallbacks) fragment.getActivity()).onConfirm();
                    }
                }
                androidx.fragment.app.FragmentActivity activity = fragment.getActivity();
                if (activity instanceof FragmentListener) {
                    ((FragmentListener) activity).onFragmentSelected(fragment);
                }

            } catch (Exception e) {
                Log.debugWithException("InvoiceEditFragment", "Error updating UI after delete", e);
                ViewUtil.showShortToastMessage(e.getMessage());
            }

        } else {
            InvoiceEditFragment fragment = (InvoiceEditFragment) listener.target;
            try {
                boolean orderMode = fragment.orderMode;
                Entity entity = fragment.invoiceItem;

                if (orderMode) {
                    // The item is fetched again by id, so one that is already gone is skipped
                    // without error.
                    OrderItem orderItem = OrderItem.get(entity.id.longValue());
                    if (orderItem != null) orderItem.deleteFromOrder();
                } else {
                    InvoiceItem invoiceItem = InvoiceItem.get(entity.id.longValue());
                    if (invoiceItem != null) invoiceItem.deleteFromInvoice();
                }
                // The follow-up step is dropped when the fragment no longer has an activity.
                if (fragment.getActivity() != null) {
                    fragment.getActivity().runOnUiThread(new InvoiceEditActionRunnable(listener, 1));
                }
            } catch (Exception e) {
                Log.debugWithException("InvoiceEditFragment", "Error deleting item", e);

                if (fragment.getActivity() != null) {
                    fragment.getActivity().runOnUiThread(new TaskRunner(e, 27));
                }
                return;
            }
        }
    }
}
