/*
 * Runs a partial charge of one table. The cart is kept in a PrinterSession: secondary is the list
 * of CartItemLine, primary is a TableAdapter that is refreshed after each change, and tertiary is
 * the Table. onCreate rebuilds the session from a retained fragment tagged tag_storage and, when
 * arg_make_invoice is set, fills the cart from the table's items. An ItemEvent adds to the cart,
 * through an AddRemoveDialog quantity prompt for products that are not whole, and an
 * ItemRemovedEvent lowers or drops a line. The fragment is subscribed only between onResume and
 * onPause, and onPause stores the cart list back into the retained fragment.
 */
package app.tables2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.AddRemoveDialog;
import app.dialog.ClickDispatcher;
import app.dialog.YesNoDialogListener;
import app.divider.ListDividerDecoration;
import app.fiscal2.MoneyAmount;
import app.print.PrinterSession;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

public class PartialChargeFragment extends Fragment implements YesNoDialogListener {
    /**
     * Created in onCreate, so every other callback assumes onCreate has already run.
     */
    public PrinterSession storage;
    /**
     * Holds the last ItemEvent, so the quantity typed in the dialog can be attached to the same
     * row in onDateRangeConfirmed.
     */
    public events.ItemEvent currentOrder;

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void TableOrderAdded(events.ItemEvent event) {
        this.currentOrder = event;
        long productId = event.row.tableItem.product_id.longValue();
        // Whole products go straight to the session. Other products first ask for a quantity,
        // prefilled with what remains on the row.
        if (!Product.get(productId).is_whole) {
            String productName = this.currentOrder.row.getProductName();
            BigDecimal bigDecimal = this.currentOrder.row.remainingQuantity();
            AddRemoveDialog addRemoveDialog = new AddRemoveDialog();
            Bundle bundle = new Bundle();
            bundle.putString("title", productName);
            bundle.putString("quantity", bigDecimal.toPlainString());
            addRemoveDialog.setArguments(bundle);
            addRemoveDialog.setTargetFragment(this, 1010);
            FragmentManager fragmentManager = getParentFragmentManager();
            // onDateRangeConfirmed recognises this dialog by the tag given here.
            addRemoveDialog.show(fragmentManager, "tag_add_remove_quantity");
            return;
        }
        this.storage.addTableItem(this.currentOrder);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void TableOrderRemoved(events.ItemRemovedEvent itemRemovedEvent) {
        PrinterSession printerSession = this.storage;
        ArrayList cartItemList = (ArrayList) printerSession.secondary;
        app.cart.CartItemLine cartItemLine = itemRemovedEvent.line;
        TableItemRow orderItem = cartItemLine.row;
        // With removeAll, the line is dropped and the item's partial quantity is reset to zero.
        // Otherwise the partial quantity drops by one and is clamped at zero; for example, 0.5
        // becomes -0.5 and is then reset to 0.
        if (itemRemovedEvent.removeAll) {
            cartItemList.remove(cartItemLine);
            orderItem.tableItem.partial_quantity = MoneyAmount.ZERO;
            TableItem tableItem = orderItem.tableItem;
            tableItem.saveAndCommit();
        } else {
            TableItem tableItem = orderItem.tableItem;
            tableItem.partial_quantity = tableItem.partial_quantity.subtract(MoneyAmount.ONE);
            if (orderItem.tableItem.partial_quantity.isNegative()) {
                orderItem.tableItem.partial_quantity = MoneyAmount.ZERO;
            }
            orderItem.tableItem.saveAndCommit();
            // The line leaves the cart once its quantity is zero or below.
            if (cartItemLine.quantity.isLessThan(MoneyAmount.ZERO) || cartItemLine.quantity.equals(MoneyAmount.ZERO)) {
                cartItemList.remove(cartItemLine);
            }
        }
        TableAdapter tableAdapter = (TableAdapter) printerSession.primary;
        // Refreshes the local adapter first, then posts AdapterRefreshEvent for other subscribers.
        tableAdapter.refresh();
        org.greenrobot.eventbus.EventBus eventBus = org.greenrobot.eventbus.EventBus.getDefault();
        eventBus.post(new events.AdapterRefreshEvent());
    }

    @Override
    public final void onCancelled(DialogFragment dialog) {
    }

    @Override
    public final void onDateRangeConfirmed(DialogFragment dialog) {
        if ("tag_add_remove_quantity".equals(dialog.getTag())) {
            events.ItemEvent event = this.currentOrder;
            // Rebuilds the event with the quantity typed in the dialog, keeping row, limit and
            // delete. The dialog's view must still exist when this runs.
            events.ItemEvent changedEvent = new events.ItemEvent(event.row, ViewUtil.getDecimal(((AddRemoveDialog) dialog).getView(), R.id.edit_quantity), event.limit, event.delete);
            this.storage.addTableItem(changedEvent);
        }
    }

    public PartialChargeFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments holding table_id and arg_make_invoice; without arguments, getArguments
        // returns null and this line throws.
        long tableId = this.getArguments().getLong("table_id");
        boolean invoice = this.getArguments().getBoolean("arg_make_invoice");
        FragmentManager fragmentManager = this.getParentFragmentManager();
        RetainedStateFragment retainedStateFragment = (RetainedStateFragment) fragmentManager.findFragmentByTag("tag_storage");
        // With no retained fragment, or one with no stored list (for example on first creation),
        // the cart starts empty.
        if (retainedStateFragment == null || retainedStateFragment.storedList == null) {
            this.storage = new PrinterSession(new ArrayList(), tableId);
        } else {
            this.storage = new PrinterSession((ArrayList) retainedStateFragment.storedList, tableId);
        }
        if (invoice) {
            PrinterSession printerSession = this.storage;
            ArrayList cartItemList = (ArrayList) printerSession.secondary;
            ArrayList<TableItemRow> tableItemList = new ArrayList<>();
            // Creates one TableItemRow for each stored item of the session's table.
            for (TableItem tableItem : TableItem.queryByTable(((Table) printerSession.tertiary).id)) {
                tableItemList.add(new TableItemRow(tableItem));
            }

            // Every row with a quantity left becomes a cart line
            ArrayList<app.cart.CartItemLine> orderList = new ArrayList<>();
            for (TableItemRow orderItem : tableItemList) {
                // Only rows with a remaining quantity strictly above zero become lines, and the
                // quantity copied is what remains, not the row's original amount.
                if (orderItem.remainingQuantity().isGreaterThan(MoneyAmount.ZERO)) {
                    MoneyAmount quantity = orderItem.remainingQuantity();
                    app.cart.CartItemLine cartItemLine = new app.cart.CartItemLine();
                    cartItemLine.productId = orderItem.tableItem.product_id;
                    cartItemLine.name = orderItem.getProductName();
                    cartItemLine.price = orderItem.product.price_with_tax;
                    cartItemLine.quantity = quantity;
                    cartItemLine.row = orderItem;
                    orderList.add(cartItemLine);
                }
            }
            // The session's list is refilled in place rather than replaced, so the reference the
            // session holds stays current.
            cartItemList.clear();
            cartItemList.addAll(orderList);
            ((TableAdapter) printerSession.primary).refresh();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partial_charge, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        PrinterSession printerSession = this.storage;
        recyclerView.setAdapter((TableAdapter) printerSession.primary);
        recyclerView.addItemDecoration(new ListDividerDecoration(this.getActivity()));
        ((Button) view.findViewById(R.id.closeButton)).setOnClickListener(new ClickDispatcher(this, 10));
        return view;
    }

    @Override
    public final void onNegative(DialogFragment dialog) {
    }

    @Override
    public final void onPause() {
        super.onPause();
        FragmentManager fragmentManager = this.getParentFragmentManager();
        RetainedStateFragment retainedStateFragment = (RetainedStateFragment) fragmentManager.findFragmentByTag("tag_storage");
        // The retained fragment is added with no container id, so it has no view. The commit is
        // asynchronous, but storedList is set directly on the instance, so the list is attached
        // even before the transaction runs.
        if (retainedStateFragment == null) {
            retainedStateFragment = new RetainedStateFragment();
            FragmentManager fragmentManager2 = this.getParentFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager2.beginTransaction();
            transaction.add(0, retainedStateFragment, "tag_storage");
            transaction.commit();
        }
        PrinterSession printerSession = this.storage;
        // Stores the list reference, not a copy, so the next onCreate sees any later changes to
        // it.
        retainedStateFragment.storedList = (ArrayList) printerSession.secondary;
        org.greenrobot.eventbus.EventBus eventBus = org.greenrobot.eventbus.EventBus.getDefault();
        // Pairs with the register in onResume, so events that arrive while the fragment is paused
        // are not handled.
        eventBus.unregister(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        PrinterSession printerSession = this.storage;
        ((TableAdapter) printerSession.primary).refresh();
        org.greenrobot.eventbus.EventBus eventBus = org.greenrobot.eventbus.EventBus.getDefault();
        eventBus.register(this);
    }

    // Retained across configuration changes to keep the cart lines
    public static class RetainedStateFragment<T> extends Fragment {
        public Object storedList;

        public RetainedStateFragment() {
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps storedList across configuration changes; the new
            // PartialChargeFragment's onCreate then finds it again by tag.
            this.setRetainInstance(true);
        }
    }
}
