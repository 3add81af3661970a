/*
 * Routes edit events for several screens through one TextWatcher, choosing the behaviour by the
 * kind fixed at construction. The target is cast to a different class for each kind. Kinds 0, 1
 * and 5 act in onTextChanged. Kind 4 and the default branch act in afterTextChanged. Kind 5
 * debounces its work through the chooser's UI handler.
 */
package app.util;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.config.companyunit.CompanyUnitForm;
import app.detail.BaseEntityActivity;
import app.invoice.InvoiceAddDynamicProductFragment;
import app.product3.ProductChooserFragment;
import app.receiver.FinishInvoiceViewModel;
import app.undo.DetailListener;
import app.undo.UndoToken;
import app.lanbevel.ui.InitialLoader;
import fiscal.rs.RsPrinterAdapter;
import app.tasks.DelayedRunnable;
import androidx.room.FormFieldGroup;

import java.util.concurrent.ExecutorService;

public final class MultiTextWatcher implements TextWatcher {

    /**
     * Cast per kind on every event, so pairing a kind with the wrong target class throws
     * ClassCastException on the first edit.
     */
    public final Object target;
    public final int kind;

    public MultiTextWatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch(this.kind) {
            // Kinds 0 and 1 do their work in onTextChanged only.
            case 0:
            case 1: {
                return;
            }
            // Each edit submits a fresh InitialLoader to the view model's executor, which is
            // assumed to be an ExecutorService.
            case 4: {
                FinishInvoiceViewModel viewModel = (FinishInvoiceViewModel) target;
                ((ExecutorService) viewModel.executor).submit(new InitialLoader(viewModel, 1));
                return;
            }
            case 5: {
                break;
            }
            // Kinds 2 and 3 and any unlisted value land here. Non-empty text saves the fragment's
            // input, while null or empty text cancels the item.
            default: {
                InvoiceAddDynamicProductFragment fragment = (InvoiceAddDynamicProductFragment) target;
                if (s != null && s.length() > 0) {
                    UndoToken token = InvoiceAddDynamicProductFragment.save(fragment);
                    // This is equivalent to saved || !failed. For example, saved=false and
                    // failed=false still refreshes the price, while saved=false and failed=true
                    // skips it.
                    if (token.saved || !token.saved && !token.failed) {
                        fragment.updatePrice();
                    }
                    // Leaving the switch here keeps the empty-text cancel below from running after
                    // a save.
                    break;
                }
                // With no listener set, clearing the text has no effect.
                DetailListener listener = fragment.listener;
                if (listener != null) {
                    listener.onItemCanceled(fragment.product);
                }
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int after) {
        switch(this.kind) {
            case 0: {
                FormFieldGroup holder = (FormFieldGroup) this.target;
                // The menu refreshes only while the group is enabled and has a listener, whose
                // delegate is assumed to be a CompanyUnitForm.
                if (holder.enabled && (((RsPrinterAdapter) holder.listener) != null)) {
                    ((CompanyUnitForm) ((RsPrinterAdapter) holder.listener).delegate).updateMenu();
                }
                return;
            }
            case 1: {
                BaseEntityActivity activity = (BaseEntityActivity) this.target;
                // An event with start, before and after all zero is ignored. Otherwise the search
                // is re-run with the field's whole current text, not just the changed span.
                if (start != 0 || before != 0 || after != 0) {
                    activity.updateState();
                    activity.applySearch(activity.searchField.getText().toString());
                    return;
                }
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                ProductChooserFragment chooser = (ProductChooserFragment)this.target;
                Handler handler = chooser.uiHandler;
                // Same all-zero skip as kind 1, done before the handler is touched.
                if (start == 0 && before == 0 && after == 0) {
                    return;
                }
                if(chooser.searchEdit.getText().length() > 0) {
                    // INVISIBLE keeps the icon's layout
                    // space, so the field does not shift.
                    chooser.cancelIcon.setVisibility(View.VISIBLE);
                }
                else{
                    chooser.cancelIcon.setVisibility(View.INVISIBLE);
                }
                // Removing the pending launcher makes this a debounce. For example, three
                // keystrokes 100 ms apart run the search once, 200 ms after the third.
                if(chooser.selectionLauncher != null) {
                    handler.removeCallbacks(chooser.selectionLauncher);
                }
                chooser.selectionLauncher = new DelayedRunnable(this, 14);
                handler.postDelayed(chooser.selectionLauncher, 200L);
                return;
            }
            default: {
                return;
            }
        }
    }
}
