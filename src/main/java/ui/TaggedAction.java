/*
 * Bundles several callback roles in one object, and the roles that use the shared target field
 * read it as different types. onError casts it to a CashRegisterActivity, areContentsTheSame reads
 * its selectionState as a ConfigurableListAdapter, and run casts it to a FinishInvoiceViewModel.
 * An instance suits only the role matching its target, because any other cast throws
 * ClassCastException.
 */
package ui;

import app.adapters.ContentComparator;
import app.asynctask.BackgroundWork;
import app.asynctask.ErrorCallback;
import app.orders.ConfigurableListAdapter;
import app.payment.ui.PaymentTypeModel;
import app.receiver.FinishInvoiceViewModel;
import app.util.ViewUtil;




import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

import java.util.HashSet;
import java.util.Objects;

import si.a1.blagajna.R;

/// Multi-purpose callback; the wrapped target and the kind decide which role is used.

public final class TaggedAction implements ErrorCallback, BackgroundWork, ContentComparator {
    public Object target;
    public final int kind;

    public TaggedAction(Object l, int kind) {
        this.kind = kind;
        target = l;
    }

    /**
     * This leaves target null until the caller sets it.
     */
    public TaggedAction(int kind) {
        this.kind = kind;
    }

    @Override
    public void onError(Exception ex) {
        CashRegisterActivity registerActivity = (CashRegisterActivity) target;

        registerActivity.initializing = false;
        Log.d("CashRegisterActivity", "Cash register invoice startup failed", ex);
        ViewUtil.showShortToastResource(R.string.toast_error_prefix);

        registerActivity.finish();
    }

    // Stream reader over an InputStream target

    // kind 6 calls a no-args constructor, any other kind creates an empty EnumSet

    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        PaymentTypeModel oldModel = (PaymentTypeModel)oldItem;
        PaymentType newModel = (PaymentType)newItem;

        // Items match by id; old entries are PaymentTypeModel and new ones are PaymentType, and
        // Objects.equals treats two null ids as the same item.
        return Objects.equals(oldModel.id, newModel.id);
    }

    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        PaymentTypeModel oldModel = (PaymentTypeModel)oldItem;
        PaymentType newModel = (PaymentType)newItem;
        // The selection comes from the target adapter's set. A model whose selected flag disagrees
        // with membership of its id counts as changed even when the names are equal; selected true
        // with the id missing from the set gives false.
        HashSet selection = (HashSet)((ConfigurableListAdapter) target).selectionState;

        return Objects.equals(oldModel.name, newModel.name)
                && (oldModel.selected == selection.contains(newModel.id));
    }

    @Override
    public Object run() {
        FinishInvoiceViewModel invoiceViewModel = (FinishInvoiceViewModel) target;

        Invoice invoice = (Invoice) invoiceViewModel.invoice;
        // Nothing is saved for a missing or non-editable invoice; otherwise the insurance, if
        // present, is saved and committed before the invoice.
        if (invoice != null && invoice.isEditable()) {
            Entity insurance = (InvoiceVetInsurance) invoiceViewModel.insurance;

            if (insurance != null) {
                insurance.saveAndCommit();
            }

            invoice.saveAndCommit();
        }

        // It always returns null, because the work is only the saves.
        return null;
    }

    // rethrows a checked exception without declaring it
}
