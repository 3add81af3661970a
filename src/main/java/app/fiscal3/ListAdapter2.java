/*
 * List adapter that shows one of three row kinds, chosen by viewType: 0 shows users as text rows,
 * 1 shows invoices with a fiscalisation status icon, and any other value shows shift journal rows
 * with times and amounts. The three-argument constructor copies the given list into items and also
 * keeps the list itself as data. Types 0 and 1 count and bind from data, while the journal type
 * uses items. The no-argument constructor gives an empty journal adapter.
 */
package app.fiscal3;

import eu.ralsaren.pantheonra.entity.Invoice.InvoiceListItem;
import app.bill.InvoiceViewHolder;
import app.document.scan.ActionClickListener2;
import app.fiscal2.InvoiceNumbering;
import app.holder.BaseAdapter2;
import app.holder.BaseViewHolder;
import app.solver.StringUtil;
import app.util.FormatUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.User;

import journal.ShiftViewHolder;

import java.util.ArrayList;
import java.util.List;

import si.a1.blagajna.R;

public final class ListAdapter2 extends BaseAdapter2 {
    public final int viewType;
    public final ArrayList<Object> items;
    /**
     * Holds a LayoutInflater when built through the three-argument constructor; the journal type
     * never reads it and inflates from the parent's context.
     */
    public final Object inflater;
    /**
     * The caller's list itself, read by types 0 and 1; items is a separate copy taken at
     * construction.
     */
    public Object data;

    public ListAdapter2(LayoutInflater inflater, ArrayList data, int viewType) {
        this.viewType = viewType;
        // All three branches do the same work; viewType matters only in the later methods.
        switch (viewType) {
            case 0:
                this.items = new ArrayList<>();
                this.inflater = inflater;
                this.data = data;
                this.items.addAll(data);
                return;
            case 1:
                this.items = new ArrayList<>();
                this.inflater = inflater;
                this.data = data;
                this.items.addAll(data);
                return;
            default:
                this.items = new ArrayList<>();
                this.inflater = inflater;
                this.data = data;
                this.items.addAll(data);
        }

    }

    public ListAdapter2() {
        this.viewType = 2;
        this.items = new ArrayList<>();
        // This instance has no data and no LayoutInflater, which works because view type 2 uses
        // neither.
        this.inflater = new ArrayList<>();
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup parent) {
        // Types 0 and 1 inflate through the stored inflater; the journal type inflates from the
        // parent's context.
        switch (viewType) {
            case 0:
                return new TextHolder(((LayoutInflater) inflater).inflate(
                        R.layout.s1_left_list_item, parent, false));
            case 1:
                return new InvoiceViewHolder(((LayoutInflater) inflater).inflate(R.layout.list_item_invoice_fiskal, parent, false));
            default:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_journal, parent, false);
                return new ShiftViewHolder(view);
        }
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        switch (viewType) {
            case 0:
                User item = (User) ((List) data).get(position);
                ((TextHolder) holder).textView.setText(item.toString());
                return;
            case 1:
                InvoiceViewHolder invoiceHolder = (InvoiceViewHolder) holder;
                InvoiceListItem invoiceItem = (InvoiceListItem) ((List) data).get(position);
                Invoice invoice = invoiceItem.invoice;
                InvoiceNumbering invoiceNumber = invoice.getInvoiceNumber();
                TextView numberView = invoiceHolder.numberView;
                ImageView fiskalizedImage = invoiceHolder.fiskalizedImage;
                ImageView notFiskalizedImage = invoiceHolder.notFiskalizedImage;
                ImageView errorImage = invoiceHolder.errorImage;
                TextView messageView = invoiceHolder.messageView;
                // Shows the structured invoice number first, then invoice_ref, and otherwise empty
                // text.
                numberView.setText(invoiceNumber != null
                        ? invoiceNumber.toString()
                        : (invoice.invoice_ref != null
                        ? invoice.invoice_ref
                        : ""));
                invoiceHolder.dateView.setText(
                        FormatUtils.formatDisplayDate(invoice.invoice_uts));
                messageView.setText(invoiceItem.message);
                // The message is set but kept hidden. All status icons are reset before one is
                // shown, because a recycled holder still carries the visibility of the item it
                // showed before.
                messageView.setVisibility(View.GONE);
                errorImage.setVisibility(View.GONE);
                notFiskalizedImage.setVisibility(View.GONE);
                fiskalizedImage.setVisibility(View.GONE);
                // Status ordinals 0, 1 and 2 show the fiscalised, not-fiscalised and error icons;
                // any other status leaves all three hidden.
                switch (invoiceItem.status.ordinal()) {
                    case 0:
                        fiskalizedImage.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        notFiskalizedImage.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        errorImage.setVisibility(View.VISIBLE);
                        break;
                }
                // A UsersClickListener of kind 1 is attached to the holder for taps on the invoice
                // row.
                invoiceHolder.itemView.setOnClickListener(
                        new UsersClickListener(invoiceHolder, 1));
                return;
            default:
                ShiftViewHolder journalViewHolder = (ShiftViewHolder) holder;
                // Journal rows come from items, and each field shows empty text when the journal
                // or that field is null.
                Journal journal = (Journal) this.items.get(position);
                TextView startTimeView = journalViewHolder.startTimeView;
                String totalRevenue = "";
                startTimeView.setText(
                        journal != null && journal.start_uts != null
                                ? FormatUtils.formatDisplayDateTime(journal.start_uts)
                                : "");
                journalViewHolder.endTimeView.setText(
                        journal != null && journal.end_uts != null
                                ? FormatUtils.formatDisplayDateTime(journal.end_uts)
                                : "");
                journalViewHolder.shiftView.setText(
                        journal != null && journal.shift != null
                                ? String.valueOf(journal.shift.toString().charAt(0))
                                : "");
                journalViewHolder.initialAmountView.setText(
                        journal != null && journal.initial_amount != null
                                ? FormatUtils.formatMoney(journal.initial_amount)
                                : "");
                journalViewHolder.cashRevenueView.setText(
                        journal != null && journal.cash_revenue != null
                                ? FormatUtils.formatMoney(journal.cash_revenue)
                                : "");
                TextView totalRevenueView = journalViewHolder.totalRevenueView;
                if (journal != null && journal.total_revenue != null) {
                    totalRevenue = FormatUtils.formatMoney(journal.total_revenue);
                }
                totalRevenueView.setText(totalRevenue);
                // Taps go to an ActionClickListener2 of kind 5, which receives this adapter and
                // the row's journal.
                journalViewHolder.itemView.setOnClickListener(new ActionClickListener2(this, journal, 5));
                break;
        }
    }

    @Override
    public final int getItemCount() {
        // Counts come from the same list each type binds from.
        switch (viewType) {
            case 0:
                return ((List) data).size();
            case 1:
                return ((List) data).size();
            default:
                return this.items.size();
        }
    }
}
