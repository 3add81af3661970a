/*
 * Shows the invoices linked to one table and lets the user close the screen or open an invoice.
 * onCreate loads the table named by the "table_id" argument and keeps three things in a
 * PrinterSession: the table, its invoice list, and a mode-0 TableAdapter over that same list.
 * onStart refills the list from the table, diffs it into the adapter, and then registers for
 * InvoiceOpenEvent until onStop. Opening an invoice runs an InvoiceTask and reports a
 * CloudJsonException with a toast.
 */
package app.tables2;


import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ClickDispatcher;

import app.divider.ListDividerDecoration;

import events.InvoiceOpenEvent;

import app.fiscal2.CloudJsonException;

import app.fiscal3.CloudUtil;

import app.invoice.InvoiceTask;

import app.print.PrinterSession;

import app.protocol.DiffHelper;

import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

public class TableInvoiceFragment extends Fragment {

    public PrinterSession state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with a "table_id" argument.
        long id = getArguments().getLong("table_id");

        PrinterSession session = new PrinterSession(9, false);
        Table table = Table.get(id);
        session.primary = table;
        ArrayList<Invoice> relatedInvoices = table.getRelatedInvoices();
        session.secondary = relatedInvoices;
        // The adapter wraps the same list stored in secondary, so refilling secondary in onStart
        // changes the adapter's items directly.
        session.tertiary = new TableAdapter(0, relatedInvoices);
        state = session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_table_invoice, container, false);

        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Reuses the adapter built in onCreate, so a recreated view shows the existing list
        // without reloading it.
        list.setAdapter((TableAdapter) state.tertiary);
        list.addItemDecoration(new ListDividerDecoration(getActivity()));

        Button close = view.findViewById(R.id.closeButton);
        close.setOnClickListener(new ClickDispatcher(this, 11));

        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInvoiceOpenEvent(InvoiceOpenEvent event) {
        InvoiceTask task = new InvoiceTask(event.invoice, 13);
        // A failure to build the invoice is logged and shown as a toast instead of propagating out
        // of the EventBus handler.
        try {
            task.execute(getContext());
        } catch (CloudJsonException e) {
            Log.d("TableInvoiceFragment", "Error creating invoice from table order", e);

            ViewUtil.showShortToastResource(R.string.toast_error_creating_invoice_from_table);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        PrinterSession state = this.state;
        ArrayList invoices = (ArrayList) state.secondary;
        // Cleared and refilled in place rather than replaced, because the adapter holds this exact
        // list instance.
        invoices.clear();
        invoices.addAll(((Table) state.primary).getRelatedInvoices());
        TableAdapter adapter = (TableAdapter) state.tertiary;
        // Compares the adapter's earlier snapshot with the reloaded list so only the differences
        // are dispatched.
        DiffHelper.applyDiff(adapter, adapter.itemsCopy, adapter.items, new CloudUtil(2));

        // Registered only between onStart and onStop, so invoice open events are handled only
        // while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

}
