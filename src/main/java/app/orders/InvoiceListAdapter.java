/*
 * Shows a list of invoices, one row per invoice. Each row shows the invoice number, date, gross
 * total and product names, read straight from the Invoice entity when the row is bound. The
 * constructor copies the given list, getItemCount reports its size and onCreateViewHolder inflates
 * a fixed row layout into InvoiceRowViewHolder.
 */
package app.orders;

import app.holder.BaseAdapter2;
import app.holder.BaseViewHolder;

import app.bluetooth.PrinterCommands;

import app.document.scan.ActionClickListener2;
import app.document.scan.DispatchingListener;

import app.util.FormatUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;

import java.util.ArrayList;
import java.util.List;

import si.a1.blagajna.R;

/** RecyclerView adapter for the invoice list (app/orders). */
public final class InvoiceListAdapter extends BaseAdapter2
{
        /**
         * Row clicks are wired only while this is non-null.
         */
        public DispatchingListener listener;
    public ArrayList invoices;
    public final LayoutInflater inflater;
    public final int layoutId;

    public InvoiceListAdapter(Context context, List invoiceList)
    {
        this.invoices = new ArrayList();
        new ArrayList();
    this.inflater = LayoutInflater.from(context);
    this.layoutId = R.layout.list_item_order_invoice_item;
    // A null list leaves the adapter with no rows.
    if (invoiceList != null)
    {
    // The copy means later changes to the caller's list do not change the rows shown.
    this.invoices = new ArrayList(invoiceList);
    ArrayList formatters = new ArrayList(this.invoices.size());
    for (Object obj : this.invoices)
    {
        Invoice invoice = (Invoice) obj;
        PrinterCommands printerCommand = new PrinterCommands(10);
        Long invoiceId = invoice.id;
        String invoiceNumber = invoice.getInvoiceNumber() != null ? invoice.getInvoiceNumber().toString() : "";
        String createdAt = FormatUtils.formatDisplayDate(invoice.invoice_uts);
        String totalString = FormatUtils.formatMoneyWithCurrency(invoice.total_amount_with_tax);

        List invoiceItems = invoice.getInvoiceItems();
        for (int i = 0; i < invoiceItems.size(); i++)
        {
            String productName = ((InvoiceItem) invoiceItems.get(i)).product_name;
            int itemCount = invoiceItems.size();
        }
        formatters.add(printerCommand);
    }
    }
    }

    @Override
    public final int getItemCount()
    {
        return this.invoices.size();
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder viewHolder, int pos)
    {
        Invoice invoice;
        InvoiceRowViewHolder holder = (InvoiceRowViewHolder) viewHolder;
        // A position outside the list binds nothing.
        if (pos >= 0 && pos < this.invoices.size())
        {
            invoice = (Invoice) this.invoices.get(pos);
        }
        else
        {
            invoice = null;
        }
        if (invoice == null) return;
        if (this.listener != null)
        {
            holder.itemView.setOnClickListener(new ActionClickListener2(this, holder, 9));
        }
        // An invoice with no number yet shows the new-invoice label instead.
        if (invoice.getInvoiceNumber() != null)
        {
            holder.nameView.setText(invoice.getInvoiceNumber().toString());
        }
        else
        {
            holder.nameView.setText(R.string.menu_newInvoice);
        }
        holder.dateView.setText(FormatUtils.formatDisplayDate(invoice.invoice_uts));
        holder.priceView.setText(FormatUtils.formatMoneyWithCurrency(invoice.total_amount_with_tax));
        StringBuilder sb = new StringBuilder();
        List invoiceItems = invoice.getInvoiceItems();
        // Product names are joined one per line, with no trailing newline, so items A, B and C
        // read "A\nB\nC".
        for (int i = 0; i < invoiceItems.size(); i++)
        {
            sb.append(((InvoiceItem) invoiceItems.get(i)).product_name);
            if (i != invoiceItems.size() - 1)
            {
                sb.append('\n');
            }
        }
        holder.itemsView.setText(sb.toString());
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup parent)
    {
        int layout = this.layoutId;
        View rootView = this.inflater.inflate(layout, parent, false);
        return new InvoiceRowViewHolder(rootView);
    }
}
