/*
 * Manages a table's open order: it lists the ordered items and turns long presses, product
 * searches and dialog results into changes of item quantities. State lives in a PrinterSession
 * whose primary is the table, secondary the TableItemRow list, and tertiary the TableItemAdapter.
 * A pending ItemEvent or pending row is kept from the moment a dialog opens until its result
 * arrives through the YesNoDialogListener callbacks, since each dialog targets this fragment.
 * EventBus is registered only while the fragment is started.
 */
package app.tables2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.AddRemoveDialog;
import app.dialog.NumpadDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.dialog.YesNoDialogListener;

import events.AdapterRefreshEvent;
import events.ItemEvent;

import app.fiscal2.MoneyAmount;

import app.print.PrinterSession;

import app.product.ProductSearchRow;

import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

import java.math.BigDecimal;
import java.util.ArrayList;

public class TableItemFragment extends Fragment implements YesNoDialogListener {

    public PrinterSession state;

    /**
     * Event whose dialog is open; cleared once that dialog's result is applied.
     */
    public ItemEvent pendingAction;
    /**
     * Row waiting for a quantity from the numpad; saved by product id so it survives recreation.
     */
    public TableItemRow pendingItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start with a table id builds the session and returns at once, since no pending
        // numpad row can exist yet.
        if ((savedInstanceState == null) && (getArguments() != null) && getArguments().containsKey("table_id")) {
            state = new PrinterSession(Table.get(getArguments().getLong("table_id")));
            return;
        }
        if ((savedInstanceState != null) && (savedInstanceState.containsKey("table_id"))) {
            state = new PrinterSession(Table.get(savedInstanceState.getLong("table_id")));
        } else {
            // Without a table id in either the arguments or the saved state, the session is built
            // with a null table.
            state = new PrinterSession((Table) null);
        }

        // Finds the pending row again by product id, since the row objects belong to the newly
        // built session. If no row matches, pendingItem stays null and the later numpad result is
        // ignored.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("product_add")) {
            long id = savedInstanceState.getLong("product_add");

            for (Object o : (ArrayList) state.secondary) {
                TableItemRow row = (TableItemRow) o;
                if (row.tableItem.product_id.equals(id)) {
                    pendingItem = row;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_table_item_list, container, false);

        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.setAdapter((TableItemAdapter) state.tertiary);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The table id lets onCreate rebuild the session after recreation.
        outState.putLong("table_id", ((Table) state.primary).id);
        if (pendingItem != null) {
            outState.putLong("product_add", pendingItem.tableItem.product_id);
        }
    }

    /**
     * Called when a dialog targeting this fragment is confirmed; the dialog's tag decides which
     * pending action it completes.
     */
    @Override
    public void onDateRangeConfirmed(DialogFragment dialog) {
        if ("tag_delete_item_prompt".equals(dialog.getTag())) {
            TableItemRow line = pendingAction.row;
            MoneyAmount quantity = pendingAction.quantity;

            // take the confirmed quantity off the ordered total while something is still left
            if (line.remainingQuantity().isGreaterThan(MoneyAmount.ZERO)) {
                MoneyAmount negated = quantity.negate();
                TableItem tableItem = line.tableItem;
                // For example, a total of 5 with a confirmed quantity of 3 leaves a total of 2.
                tableItem.total_quantity = tableItem.total_quantity.add(negated);
                tableItem.saveAndCommit();
            }
            ((TableItemAdapter) state.tertiary).refresh();

            // Cleared so a later dialog cannot reuse this event.
            pendingAction = null;
        } else if ("tag_add_remove_quantity".equals(dialog.getTag())) {
            TableItemRow line = pendingAction.row;

            AddRemoveDialog addRemove = (AddRemoveDialog) dialog;
            MoneyAmount newQuantity = ViewUtil.getDecimal(addRemove.getView(), R.id.edit_quantity);

            // The value read from the dialog is handed to the session, which decides how the table
            // item is changed.
            state.updateTableItemQuantity(line, newQuantity);

            pendingAction = null;
        } else if ("product_quantity".equals(dialog.getTag())) {
            if (pendingItem != null) {
                NumpadDialogFragment numpad = (NumpadDialogFragment) dialog;
                MoneyAmount newQuantity = null;
                // An empty numpad leaves newQuantity null, and that null is passed on to the
                // session.
                if (!TextUtils.isEmpty(numpad.getDisplayText())) {
                    newQuantity = new MoneyAmount(numpad.getDisplayText());
                }
                state.updateTableItemQuantity(pendingItem, newQuantity);
                // Cleared after use so onSaveInstanceState no longer stores it.
                pendingItem = null;
            }
        }
    }

    @Override
    public void onNegative(DialogFragment dialog) {

    }

    @Override
    public void onCancelled(DialogFragment dialog) {

    }

    @Override
    public void onStart() {
        super.onStart();

        ((TableItemAdapter) state.tertiary).refresh();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives events that EventBus found no subscriber for; an ItemEvent from a table row long
     * press reaches the fragment this way. The default posting thread mode runs this on the thread
     * that posted the event, which for a long press is the main thread, so dialogs can be shown
     * here.
     */
    @Subscribe
    public void productDelete(org.greenrobot.eventbus.NoSubscriberEvent message) {
        Object arg = message.originalEvent;
        if (arg instanceof ItemEvent) {
            pendingAction = null;
            ItemEvent event = (ItemEvent) arg;
            TableItemRow line = event.row;

            // delete chooses the confirmation prompt; otherwise an add/remove dialog opens, preset
            // with the remaining quantity.
            if (event.delete) {
                pendingAction = event;

                String itemName = line.getProductName();

                String dialogMessage = getString(R.string.label_delete_item_with_name, itemName);

                YesNoDialogFragment delete = YesNoDialogFragment.newInstance(dialogMessage, null);
                // The target fragment lets the dialog report its result back to this fragment's
                // listener methods.
                delete.setTargetFragment(this, 1010);
                delete.show(getParentFragmentManager(), "tag_delete_item_prompt");
            } else {
                pendingAction = event;

                String lineName = line.getProductName();
                BigDecimal quantity = pendingAction.row.remainingQuantity();

                AddRemoveDialog addQty = new AddRemoveDialog();
                Bundle args = new Bundle();
                args.putString("title", lineName);
                // Passed as plain text, e.g. "2.5", so the dialog never sees scientific notation.
                args.putString("quantity", quantity.toPlainString());
                addQty.setArguments(args);
                addQty.setTargetFragment(this, 1010);
                addQty.show(getParentFragmentManager(), "tag_add_remove_quantity");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void productSelected(ProductSearchRow product) {
        // Products with a positive default quantity are added directly with their detail value;
        // others are added with zero, and the numpad asks for the amount.
        if (product.product.default_quantity.isGreaterThan(0)) {
            state.addProductToTable(product.product, product.detail);
        } else {
            state.addProductToTable(product.product, MoneyAmount.ZERO);

            // Stays null if no row exists for this product, and pendingItem then keeps its
            // previous value.
            MoneyAmount maxQuantity = null;
            for (Object o : (ArrayList) state.secondary) {
                TableItemRow row = (TableItemRow) o;
                if (row.tableItem.product_id.equals(product.product.id)) {
                    maxQuantity = row.remainingQuantity();
                    pendingItem = row;
                    break;
                }
            }

            String description = null;
            NumpadDialogFragment numpad = NumpadDialogFragment.newInstance(maxQuantity, !product.product.is_whole, product.product.name, description);

            numpad.setTargetFragment(this, 1010);
            numpad.show(getParentFragmentManager(), "product_quantity");
        }

    }

    /**
     * Any AdapterRefreshEvent makes the list diff again and redraw the selected row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyAdapter(AdapterRefreshEvent event) {
        ((TableItemAdapter) state.tertiary).refresh();
    }
}
