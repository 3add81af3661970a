/*
 * Binds invoice line items to list rows and keeps two parallel lists: items holds the InvoiceItem
 * objects shown, and pendingItems holds InvoiceItemSnapshot copies of their fields. setItems
 * passes the old snapshots and the new list to AppHelpers.updateListAdapter with an ItemHelper(0)
 * comparator, then takes both lists back from the result. onBindViewHolder fills an
 * InvoiceItemViewHolder with name, unit price, quantity, discount, total and note, and marks the
 * row selected when its position matches selectionTracker. When enabled, it also looks up the
 * product and invoice to show a stock warning, caching the last invoice until the next setItems.
 */
package app.bill;

import app.holder.BaseAdapter2;
import app.holder.BaseViewHolder;
import app.holder.TypedHolder2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.room.SelectionState;

import app.config.FiscalConfig;
import app.document.scan.ActionClickListener2;
import app.fiscal2.MoneyAmount;
import app.logic.BusinessHelper;
import app.util.FormatUtils;

import com.bumptech.glide.AppHelpers;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Product;

import org.apache.xml.security.stax.ext.ErrorsAndCallbacks;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import si.a1.blagajna.R;

public final class InvoiceItemAdapter extends BaseAdapter2 {
    public final LayoutInflater inflater;
    public final int layoutRes;
    /**
     * Null leaves rows unclickable; when set, each bind attaches a click handler to the row view.
     */
    public ItemClickListener listener;
    /**
     * Old side of the next update: one InvoiceItemSnapshot per shown item, since ItemHelper(0)
     * casts old entries to that type.
     */
    public ArrayList pendingItems = new ArrayList();
    public final DecimalFormat quantityFormat;
    /**
     * Rows shown, in display order; positions given to binding and selection index into this list.
     */
    public ArrayList items = new ArrayList();
    /**
     * When false, binding skips the product and invoice lookups and the stock indicator stays
     * hidden.
     */
    public final boolean showStockWarning;
    // invoice id of the last looked-up invoice and the invoice itself, cached across rows
    public Long cachedInvoiceId;
    public Invoice cachedInvoice;
    /**
     * A row is drawn selected only when its position equals this tracker's position.
     */
    public final SelectionState selectionTracker = new SelectionState(new ErrorsAndCallbacks(8));

    public InvoiceItemAdapter(Context context, int layoutRes, ArrayList initialItems, boolean showStockWarning) {
        this.quantityFormat = new DecimalFormat("#,###.###");
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
        this.showStockWarning = showStockWarning;
        // Copies the caller's list, so later changes to it do not alter the rows until setItems is
        // called.
        ArrayList itemsCopy = new ArrayList(initialItems);
        this.items = itemsCopy;
        // One snapshot per item keeps both lists the same length and order.
        this.pendingItems = new ArrayList(itemsCopy.size());
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            this.pendingItems.add(new InvoiceItemSnapshot((InvoiceItem) it.next()));
        }
    }

    /**
     * True for the same reference, including both null; false when only one is null; otherwise
     * compareTo decides, so two distinct objects of equal value count as equal.
     */
    public static boolean amountsEqual(MoneyAmount first, MoneyAmount second) {
        if (first == second) {
            return true;
        }
        return first != null && second != null && first.compareTo(second) == 0;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder baseViewHolder, int position) {
        InvoiceItemViewHolder invoiceItemViewHolder = (InvoiceItemViewHolder) baseViewHolder;
        // Out-of-range positions yield null and leave the recycled view unchanged.
        InvoiceItem invoiceItem = getItem(position);
        if (invoiceItem == null) {
            return;
        }
        boolean selected = this.selectionTracker.position == position;
        View view = invoiceItemViewHolder.itemView;
        TextView totalView = invoiceItemViewHolder.totalView;
        TextView discountView = invoiceItemViewHolder.discountView;
        TextView quantityView = invoiceItemViewHolder.quantityView;
        TextView priceView = invoiceItemViewHolder.priceView;
        TextView nameView = invoiceItemViewHolder.nameView;
        View negativeStockView = invoiceItemViewHolder.negativeStockView;
        TextView noteView = invoiceItemViewHolder.noteView;
        View rowView = invoiceItemViewHolder.rowView;
        // Both activated and selected are set so state drawables keyed on either one react; the
        // optional inner row mirrors them.
        view.setActivated(selected);
        view.setSelected(selected);
        if (rowView != null) {
            rowView.setActivated(selected);
            rowView.setSelected(selected);
        }
        // Recycled views keep old listeners, so the handler is cleared and clicks are disabled
        // when no listener is set.
        if (this.listener != null) {
            view.setClickable(true);
            view.setOnClickListener(new ActionClickListener2(this, invoiceItemViewHolder, 13));
        } else {
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        // Hidden first because the view may come from a row that showed the warning; only the
        // stock check below makes it visible again.
        if (negativeStockView != null) {
            negativeStockView.setVisibility(View.INVISIBLE);
        }
        nameView.setText(invoiceItem.product_name);
        // Both branches set the background so a recycled view never keeps the red one. Without-tax
        // input shows original_price; otherwise original_price_with_tax is shown.
        if (FiscalConfig.isInputPriceWithoutTax()) {
            priceView.setBackgroundResource(R.color.pantheon_red);
            priceView.setText(FormatUtils.formatMoney(invoiceItem.original_price));
        } else {
            priceView.setBackgroundResource(android.R.color.transparent);
            priceView.setText(FormatUtils.formatMoney(invoiceItem.original_price_with_tax));
        }
        if (selected) {
            BusinessHelper.setTextColors(true, nameView, quantityView, discountView, totalView);
        } else {
            int color = nameView.getContext().getColor(R.color.list_item_product_item_color);
            nameView.setTextColor(color);
            quantityView.setTextColor(color);
            discountView.setTextColor(color);
            totalView.setTextColor(color);
        }
        // With pattern #,###.###, 1234.5 prints as 1,234.5 and 2 as 2, using the default locale's
        // separators; a discount of 12.5 shows as 12.5%.
        quantityView.setText(this.quantityFormat.format(invoiceItem.quantity));
        discountView.setText(this.quantityFormat.format(invoiceItem.getDiscountPercentage()) + "%");
        totalView.setText(FormatUtils.formatMoney(invoiceItem.total_price_with_tax));
        // Layouts with a note text show the note itself; otherwise a noteNotification marker, if
        // present, only signals that a non-empty note exists.
        if (noteView != null) {
            if (invoiceItem.acNote == null || invoiceItem.acNote.isEmpty()) {
                noteView.setVisibility(View.GONE);
            } else {
                noteView.setText(invoiceItem.acNote);
                noteView.setVisibility(View.VISIBLE);
            }
        } else {
            View noteNotification = view.findViewById(R.id.noteNotification);
            if (noteNotification != null) {
                noteNotification.setVisibility((invoiceItem.acNote == null || invoiceItem.acNote.isEmpty()) ? View.GONE : View.VISIBLE);
            }
        }
        if (negativeStockView == null || !this.showStockWarning) {
            return;
        }
        // product_id is unboxed here, so it must be non-null for rows that reach the stock check.
        Product product = Product.get(invoiceItem.product_id.longValue());
        Invoice invoice = null;
        Long invoiceId = invoiceItem.invoice_id;
        if (invoiceId != null) {
            // Reloads when nothing is cached, the id differs, or the last lookup returned null;
            // rows of one invoice bound in turn reuse a single lookup.
            if (this.cachedInvoiceId == null || !this.cachedInvoiceId.equals(invoiceId) || this.cachedInvoice == null) {
                this.cachedInvoiceId = invoiceId;
                invoice = Invoice.get(invoiceId.longValue());
                this.cachedInvoice = invoice;
            } else {
                invoice = this.cachedInvoice;
            }
        }
        // The warning shows only when both lookups succeed and the warehouse status for a zero
        // amount equals 1.
        if (product == null || invoice == null || BusinessHelper.getProductWarehouseStatus(product, MoneyAmount.ZERO, invoice) != 1) {
            return;
        }
        negativeStockView.setVisibility(View.VISIBLE);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // The parent supplies layout params, but the view is not attached here.
        return new InvoiceItemViewHolder(this.inflater.inflate(this.layoutRes, viewGroup, false));
    }

    public InvoiceItem getItem(int position) {
        if (position < 0 || position >= this.items.size()) {
            return null;
        }
        return (InvoiceItem) this.items.get(position);
    }

    /**
     * Matches by id and returns the first hit; a null item, a null id or no match gives -1, and
     * rows whose own id is null never match.
     */
    public int indexOfItem(InvoiceItem invoiceItem) {
        List list = this.items;
        Long itemId = invoiceItem != null ? invoiceItem.id : null;
        if (itemId != null) {
            for (int i = 0; i < list.size(); i++) {
                if (itemId.equals(((InvoiceItem) list.get(i)).id)) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    public void setItems(List list) {
        // Cleared first so binds after an update reload the invoice rather than reuse one read
        // before it.
        this.cachedInvoiceId = null;
        this.cachedInvoice = null;
        TypedHolder2 diffResult = AppHelpers.updateListAdapter(this, this.pendingItems, list, new ItemHelper(0), new ErrorsAndCallbacks(7));
        // The result's primary list becomes the shown rows and its secondary list the snapshots
        // for the next update; the tracker then reconciles its selection with the new rows.
        this.items = (ArrayList) diffResult.primary;
        this.pendingItems = (ArrayList) diffResult.secondary;
        this.selectionTracker.onItemsChanged(this, this.items);
    }

    public void selectPosition(int position) {
        // The tracker receives the adapter and the current rows along with the position.
        this.selectionTracker.selectAt(position, this, this.items);
    }
}
