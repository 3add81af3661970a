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

    public InvoiceEditActionRunnable(DialogClickListener listener, int i) {
        this.actionId = i;
        this.target = listener;
    }

    @Override
    public void run() {
        Exception e;
        int i = this.actionId;

        DialogClickListener listener = this.target;
        if (i != 0) {
            InvoiceEditFragment fragment = (InvoiceEditFragment) listener.target;
            try {
                // A CashRegisterActivity reloads the invoice. Other hosts only get onConfirm if
                // they implement ActionCallbacks, and either way the fragment is then re-selected.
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

            } catch (Exception e3) {
                Log.debugWithException("InvoiceEditFragment", "Error updating UI after delete", e3);
                ViewUtil.showShortToastMessage(e3.getMessage());
            }

        } else {
            InvoiceEditFragment fragment2 = (InvoiceEditFragment) listener.target;
            try {
                boolean orderMode = fragment2.orderMode;
                Entity entity = fragment2.invoiceItem;

                if (orderMode) {
                    // In order mode the same id is looked up as an OrderItem. An item that is
                    // already gone is skipped, and the refresh is still posted.
                    OrderItem orderItem = OrderItem.get(entity.id.longValue());
                    if (orderItem != null) orderItem.deleteFromOrder();
                } else {
                    InvoiceItem invoiceItem = (InvoiceItem) InvoiceItem.get(entity.id.longValue());
                    if (invoiceItem != null) invoiceItem.deleteFromInvoice();
                }
                // With no attached activity, neither the refresh nor the error report is posted.
                if (fragment2.getActivity() != null) {
                    fragment2.getActivity().runOnUiThread(new InvoiceEditActionRunnable(listener, 1));
                }
            } catch (Exception e2) {
                e = e2;
                Log.debugWithException("InvoiceEditFragment", "Error deleting item", e);

                if (fragment2.getActivity() != null) {
                    // On failure the error is posted as TaskRunner 27 in place of the refresh.
                    fragment2.getActivity().runOnUiThread(new TaskRunner(e, 27));
                }
                return;
            }
        }
    }
}
