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

/**
 * viewType 0 shows users as text rows, 1 shows invoice list items, and any other value shows
 * journal shifts.
 */
public final class ListAdapter2 extends BaseAdapter2 {
    public final int viewType;
    public final ArrayList<Object> items;
    public final Object inflater;
    public Object data;

    /**
     * All branches do the same work: items gets a copy while data keeps the caller's list. Types 0
     * and 1 read data, so later changes to that list show there; other types read the copy.
     */
    public ListAdapter2(LayoutInflater inflater, ArrayList data, int viewType) {
        this.viewType = viewType;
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

    /**
     * data stays null here; the journal path reads only items and inflates from the parent's
     * context, so inflater is not cast.
     */
    public ListAdapter2() {
        this.viewType = 2;
        this.items = new ArrayList<>();
        this.inflater = new ArrayList<>();
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup parent) {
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
                InvoiceViewHolder holder2 = (InvoiceViewHolder) holder;
                InvoiceListItem invoiceItem = (InvoiceListItem) ((List) data).get(position);
                Invoice invoice = invoiceItem.invoice;
                InvoiceNumbering invoiceNumber = invoice.getInvoiceNumber();
                TextView numberView = holder2.numberView;
                ImageView fiskalizedImage = holder2.fiskalizedImage;
                ImageView notFiskalizedImage = holder2.notFiskalizedImage;
                ImageView errorImage = holder2.errorImage;
                TextView messageView = holder2.messageView;
                // Falls back to invoice_ref, then to an empty string, so the view never shows
                // "null".
                numberView.setText(invoiceNumber != null
                        ? invoiceNumber.toString()
                        : (invoice.invoice_ref != null
                        ? invoice.invoice_ref
                        : ""));
                holder2.dateView.setText(
                        FormatUtils.formatDisplayDate(invoice.invoice_uts));
                messageView.setText(invoiceItem.message);
                // Holders are reused, so every status view is reset before one is shown again. A
                // classify result other than 0, 1 or 2 leaves all three hidden.
                messageView.setVisibility(View.GONE);
                errorImage.setVisibility(8);
                notFiskalizedImage.setVisibility(8);
                fiskalizedImage.setVisibility(8);
                switch (invoiceItem.status.ordinal()) {
                    case 0:
                        fiskalizedImage.setVisibility(0);
                        break;
                    case 1:
                        notFiskalizedImage.setVisibility(0);
                        break;
                    case 2:
                        errorImage.setVisibility(0);
                        break;
                }
                holder2.itemView.setOnClickListener(
                        new UsersClickListener(holder2, 1));
                return;
            default:
                ShiftViewHolder journalViewHolder = (ShiftViewHolder) holder;
                // Read from items, which matches the source getItemCount uses for this type.
                Journal item2 = (Journal) this.items.get(position);
                TextView textView = journalViewHolder.startTimeView;
                String str = "";
                textView.setText(
                        item2 != null && item2.start_uts != null
                                ? FormatUtils.formatDisplayDateTime(item2.start_uts)
                                : "");
                journalViewHolder.endTimeView.setText(
                        item2 != null && item2.end_uts != null
                                ? FormatUtils.formatDisplayDateTime(item2.end_uts)
                                : "");
                journalViewHolder.shiftView.setText(
                        item2 != null && item2.shift != null
                                ? String.valueOf(item2.shift.toString().charAt(0))
                                : "");
                journalViewHolder.initialAmountView.setText(
                        item2 != null && item2.initial_amount != null
                                ? FormatUtils.formatMoney(item2.initial_amount)
                                : "");
                journalViewHolder.cashRevenueView.setText(
                        item2 != null && item2.cash_revenue != null
                                ? FormatUtils.formatMoney(item2.cash_revenue)
                                : "");
                TextView textView2 = journalViewHolder.totalRevenueView;
                if (item2 != null && item2.total_revenue != null) {
                    str = FormatUtils.formatMoney(item2.total_revenue);
                }
                textView2.setText(str);
                journalViewHolder.itemView.setOnClickListener(new ActionClickListener2(this, item2, 5));
                break;
        }
    }

    @Override
    public final int getItemCount() {
        // Each type counts the same list its bind step reads from.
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
