/*
 * Shows the invoices of one order. onCreate takes the order id from the saved state or the launch
 * extras, and loadInvoices hands it, with a new request number, to a BackgroundTask run on the
 * UiTaskRunner's IO path. Later reloads in onResume, onConfirm and onDismiss use the id of the
 * order field. onSaveInstanceState writes that id back under "orderId", so a recreated screen asks
 * for the same order. With no id at all the screen closes.
 */
package eu.ralsaren.pantheonra.view.order.orderinvoice;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import app.asynctask.UiTaskRunner;
import app.document.scan.BackgroundTask;
import app.navigation.ActionCallbacks;
import app.navigation.BaseHelpActivity;
import app.orders.InvoiceListAdapter;

import eu.ralsaren.pantheonra.entity.Order;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

import si.a1.blagajna.R;

public class OrderInvoiceActivity extends BaseHelpActivity implements ActionCallbacks {

    public RecyclerView invoicesList;

    public Order order;

    public InvoiceListAdapter adapter;

    public final UiTaskRunner executor = UiTaskRunner.INSTANCE;

    /**
     * Counter of loads started; only loadInvoices changes it, and it pre-increments, so the first
     * load carries 1.
     */
    public int requestId = 0;
    
    public ArrayList invoices;

    @Override
    public final void onConfirm() {
        onDismiss();
    }

    @Override
    public final void onDismiss() {
        // No reload happens while order or its id is unset, so a callback that arrives before an
        // order is known does nothing.
        if ((order != null) && (order.id != null)) {
            loadInvoices(order.id);
        }
    }

    public final void loadInvoices(Long orderId) {
        // A null id ends the activity, since there is no order to list; onCreate reaches this when
        // neither source holds "orderId".
        if (orderId == null) {
            finish();
            return;
        }

        // Pre-incrementing gives each request a number larger than any earlier one, for example 1
        // at creation and then 2 on the following resume.
        final int currentRequestId = ++requestId;

        BackgroundTask task = new BackgroundTask(currentRequestId, 5, this, orderId);
        executor.executeIo(task);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // The mask limits the change to the title flag and leaves the other display options as
            // they are.
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
        }

        setContentView(R.layout.activity_order_invoices);

        Bundle extras = getIntent().getExtras();
        Long orderId = null;
        // Bundle.getLong gives 0 when the key is absent, so a restored state without "orderId"
        // falls back to the launch extras.
        if (savedInstanceState != null && savedInstanceState.containsKey("orderId")) {
            orderId = savedInstanceState.getLong("orderId");
        } else if (extras != null && extras.containsKey("orderId")) {
            orderId = extras.getLong("orderId");
        }

        loadInvoices(orderId);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if ((order != null) && (order.id != null)) {
            loadInvoices(order.id);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Only a known id is saved; otherwise the key is left out and a recreation falls back to
        // the launch extras.
        if ((order != null) && (order.id != null)) {
            outState.putLong("orderId", order.id);
        }
        super.onSaveInstanceState(outState);
    }
}
