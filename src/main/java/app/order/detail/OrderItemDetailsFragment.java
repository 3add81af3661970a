/*
 * Shows, in a dialog, one order item's name and the invoices linked to it. onCreateView restores
 * the item from saved state when the dialog is recreated. It then loads the item's invoices
 * through OrderItemLink, wires an InvoiceListAdapter into the RecyclerView, and calls onDismiss to
 * fill the views. onDismiss and onConfirm come from ActionCallbacks and take no argument, so they
 * are not the DialogFragment dismiss callback; both only refresh the name and the adapter's lists.
 */
package app.order.detail;

import app.adapters.InvoiceListAdapter;
import app.dialog.ClickDispatcher;
import app.bluetooth.PrinterCommands;
import app.holder.TypedHolder2;
import app.navigation.ActionCallbacks;
import app.navigation.BaseHelpActivity;
import app.document.scan.DispatchingListener;
import app.util.ViewUtil;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.OrderItemLink;

import java.util.ArrayList;

import si.a1.blagajna.R;

public class OrderItemDetailsFragment extends DialogFragment implements ActionCallbacks {

    public static OrderItemDetailsFragment instance;
    public InvoiceListAdapter adapter;
    public RecyclerView recyclerView;
    public ArrayList invoices;
    public OrderItem orderItem;
    public View rootView;
    public BaseHelpActivity activity;

    public OrderItemDetailsFragment() {
        this.invoices = new ArrayList<>();
    }

    @Override
    public final void onConfirm() {
        onDismiss();
    }

    @Override
    public final void onDismiss() {
        ViewUtil.setViewText(rootView, R.id.item_name, orderItem.product_name);
        if (adapter != null) {
            // The helper is given the adapter's current items and the fragment's invoices and
            // returns a pair; primary becomes the adapter's invoice list and secondary its item
            // list.
            TypedHolder2 typedHolder2 = com.bumptech.glide.AppHelpers.updateListAdapter(adapter,
                    (ArrayList) adapter.items, invoices, new PrinterCommands(8),
                    new org.apache.xml.security.stax.ext.ErrorsAndCallbacks(2));
            adapter.invoices = (ArrayList) typedHolder2.primary;
            adapter.items = (ArrayList) typedHolder2.secondary;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_orderitem_details_info, viewGroup, false);

        activity = (BaseHelpActivity) getActivity();
        // requestFeature must run before the dialog's window gets content, so it is called here in
        // onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        rootView.findViewById(R.id.closeButton).setOnClickListener(new ClickDispatcher(this, 20));

        // On first creation bundle is null, so orderItem must already be set by whoever shows the
        // dialog, because the invoice query below dereferences it.
        if (bundle != null) {
            // getLong returns 0 when the key is absent, which happens when onSaveInstanceState had
            // no item id to store.
            orderItem = OrderItem.get(bundle.getLong("orderId"));
        }

        invoices = OrderItemLink.getInvoicesByOrderItemId(orderItem.id);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        InvoiceListAdapter listAdapter = new InvoiceListAdapter(getActivity(), invoices);
        adapter = listAdapter;
        listAdapter.callback = new DispatchingListener(this, 17);
        recyclerView.setAdapter(listAdapter);

        onDismiss();

        return rootView;
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Nothing is stored for an item without an id, so a recreated dialog then looks up id 0.
        if (orderItem != null && orderItem.id != null) {
            bundle.putLong("orderId", orderItem.id);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // On phones the dialog spans the full width (-1 is MATCH_PARENT), wraps its height (-2
            // is WRAP_CONTENT) and gets a transparent background.
            if (((BaseHelpActivity) getActivity()).isPhone()) {
                dialog.getWindow().setLayout(-1, -2);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        }
    }
}
