package app.bill;

import app.holder.BaseAdapter2;
import app.holder.BaseViewHolder;
import app.holder.TypedHolder2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.room.z_2;

import app.config.FiscalConfig;
import app.document.scan.ActionClickListener2;
import app.fiscal2.MoneyAmount;
import app.logic.BusinessHelper;
import app.util.FormatUtils;

import com.bumptech.glide.c_2;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Product;

import org.apache.xml.security.stax.ext.a_2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import si.a1.blagajna.R;

/**
 * items is the displayed list. pendingItems holds one snapshot per item at the same position and
 * is the old side of the diff in setItems.
 */
public final class InvoiceItemAdapter extends BaseAdapter2 {
    public final LayoutInflater inflater;
    public final int layoutRes;
    public ItemClickListener listener;
    public ArrayList pendingItems = new ArrayList();
    public final DecimalFormat quantityFormat;
    public ArrayList items = new ArrayList();
    public final boolean showStockWarning;
    // invoice id of the last looked-up invoice and the invoice itself, cached across rows
    public Long selectedItemId;
    public Invoice selectedInvoice;
    public final z_2 selectionTracker = new z_2(new a_2(8));

    public InvoiceItemAdapter(Context context, int i2, ArrayList arrayList, boolean z2) {
        this.quantityFormat = new DecimalFormat("#,###.###");
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = i2;
        this.showStockWarning = z2;
        // The caller's list is copied, so later changes to it do not reach the adapter.
        ArrayList arrayList2 = new ArrayList(arrayList);
        this.items = arrayList2;
        this.pendingItems = new ArrayList(arrayList2.size());
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            this.pendingItems.add(new InvoiceItemSnapshot((InvoiceItem) it.next()));
        }
    }

    /**
     * Equal references, including two nulls, are equal. A single null is unequal. Otherwise
     * compareTo decides.
     */
    public static boolean amountsEqual(MoneyAmount moneyAmount, MoneyAmount moneyAmount2) {
        if (moneyAmount == moneyAmount2) {
            return true;
        }
        return moneyAmount != null && moneyAmount2 != null && moneyAmount.compareTo(moneyAmount2) == 0;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder baseViewHolder, int i2) {
        InvoiceItemViewHolder invoiceItemViewHolder = (InvoiceItemViewHolder) baseViewHolder;
        InvoiceItem invoiceItem = getItem(i2);
        if (invoiceItem == null) {
            return;
        }
        boolean z2 = this.selectionTracker.b == i2;
        View view = invoiceItemViewHolder.itemView;
        TextView textView = invoiceItemViewHolder.totalView;
        TextView textView2 = invoiceItemViewHolder.discountView;
        TextView textView3 = invoiceItemViewHolder.quantityView;
        TextView textView4 = invoiceItemViewHolder.priceView;
        TextView textView5 = invoiceItemViewHolder.nameView;
        View view2 = invoiceItemViewHolder.negativeStockView;
        TextView textView6 = invoiceItemViewHolder.noteView;
        View view3 = invoiceItemViewHolder.rowView;
        view.setActivated(z2);
        view.setSelected(z2);
        if (view3 != null) {
            view3.setActivated(z2);
            view3.setSelected(z2);
        }
        // Handlers are set or cleared on every bind because holders are recycled and would
        // otherwise keep a previous row's handler.
        if (this.listener != null) {
            view.setClickable(true);
            view.setOnClickListener(new ActionClickListener2(this, invoiceItemViewHolder, 13));
        } else {
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        // The marker is hidden first, keeping its space, so a recycled view never shows a stale
        // warning. It is shown again only when every check below passes.
        if (view2 != null) {
            view2.setVisibility(4);
        }
        textView5.setText(invoiceItem.product_name);
        // When prices are entered without tax, the net price is shown on red; otherwise the gross
        // price is shown.
        if (FiscalConfig.isInputPriceWithoutTax()) {
            textView4.setBackgroundResource(R.color.pantheon_red);
            textView4.setText(FormatUtils.formatMoney(invoiceItem.original_price));
        } else {
            textView4.setBackgroundResource(android.R.color.transparent);
            textView4.setText(FormatUtils.formatMoney(invoiceItem.original_price_with_tax));
        }
        if (z2) {
            BusinessHelper.setTextColors(true, textView5, textView3, textView2, textView);
        } else {
            int color = textView5.getContext().getColor(R.color.list_item_product_item_color);
            textView5.setTextColor(color);
            textView3.setTextColor(color);
            textView2.setTextColor(color);
            textView.setTextColor(color);
        }
        // For example, 1234.5 formats as "1,234.5" with English symbols. The separators follow the
        // default locale.
        textView3.setText(this.quantityFormat.format(invoiceItem.quantity));
        textView2.setText(this.quantityFormat.format(invoiceItem.getDiscountPercentage()) + "%");
        textView.setText(FormatUtils.formatMoney(invoiceItem.total_price_with_tax));
        // Layouts with a note text show the note. Layouts without it only toggle a notification
        // view. A null or empty note hides either.
        if (textView6 != null) {
            if (invoiceItem.acNote == null || invoiceItem.acNote.isEmpty()) {
                textView6.setVisibility(8);
            } else {
                textView6.setText(invoiceItem.acNote);
                textView6.setVisibility(0);
            }
        } else {
            View findViewById = view.findViewById(R.id.noteNotification);
            if (findViewById != null) {
                findViewById.setVisibility((invoiceItem.acNote == null || invoiceItem.acNote.isEmpty()) ? 8 : 0);
            }
        }
        // The stock lookup runs on every bind, but only when the layout has the marker and
        // warnings are enabled.
        if (view2 == null || !this.showStockWarning) {
            return;
        }
        // product_id is unboxed here, so it must be non-null when stock warnings are shown.
        Product product = Product.get(invoiceItem.product_id.longValue());
        Invoice invoice = null;
        Long l2 = invoiceItem.invoice_id;
        if (l2 != null) {
            // Rows of the same invoice reuse one lookup. A null result is not kept, so the next
            // bind looks it up again.
            if (this.selectedItemId == null || !this.selectedItemId.equals(l2) || this.selectedInvoice == null) {
                this.selectedItemId = l2;
                invoice = Invoice.get(l2.longValue());
                this.selectedInvoice = invoice;
            } else {
                invoice = this.selectedInvoice;
            }
        }
        if (product == null || invoice == null || BusinessHelper.getProductWarehouseStatus(product, MoneyAmount.ZERO, invoice) != 1) {
            return;
        }
        view2.setVisibility(View.VISIBLE);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        return new InvoiceItemViewHolder(this.inflater.inflate(this.layoutRes, viewGroup, false));
    }

    public InvoiceItem getItem(int i2) {
        // Out-of-range positions yield null, and the bind then leaves the row unchanged.
        if (i2 < 0 || i2 >= this.items.size()) {
            return null;
        }
        return (InvoiceItem) this.items.get(i2);
    }

    /**
     * Matches by id only. A null item or null id gives -1, and rows with null ids never match.
     */
    public int indexOfItem(InvoiceItem invoiceItem) {
        List list = this.items;
        Long l2 = invoiceItem != null ? invoiceItem.id : null;
        if (l2 != null) {
            for (int i2 = 0; i2 < list.size(); i2++) {
                if (l2.equals(((InvoiceItem) list.get(i2)).id)) {
                    return i2;
                }
            }
            return -1;
        }
        return -1;
    }

    public void setItems(List list) {
        // The cached invoice is dropped because the new list may carry changed invoice data.
        this.selectedItemId = null;
        this.selectedInvoice = null;
        // ItemHelper(0) compares the old snapshots with the new InvoiceItems. This only holds
        // while pendingItems stays aligned with items.
        TypedHolder2 iD = c_2.d(this, this.pendingItems, list, new ItemHelper(0), new a_2(7));
        this.items = (ArrayList) iD.primary;
        this.pendingItems = (ArrayList) iD.secondary;
        this.selectionTracker.o(this, this.items);
    }

    public void selectPosition(int i2) {
        this.selectionTracker.q(i2, this, this.items);
    }
}
