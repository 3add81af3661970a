/*
 * Binds one RecyclerView to either a table's invoices (mode 0) or cart lines (any other mode). The
 * list passed to the constructor is kept as items and shared with the caller, while itemsCopy
 * starts as a snapshot of it. Callers change items and then call refresh or DiffHelper.applyDiff,
 * so the view is updated from the difference between the two lists. Product rows get click and
 * long-click listeners tied to this adapter so they can remove lines and trigger a refresh.
 */
package app.tables2;

import androidx.recyclerview.widget.RecyclerView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.cart.CartItemLine;

import app.dialog.ClickDispatcher;

import app.fiscal3.CloudUtil;

import app.home.callbacks.ViewActionListener;

import app.protocol.DiffHelper;

import app.util.FormatUtils;

import eu.ralsaren.pantheonra.entity.Invoice;

import java.util.ArrayList;
import java.util.List;

import si.a1.blagajna.R;

public final class TableAdapter extends RecyclerView.Adapter {

    /**
     * The caller's own list, not a copy; edits made through either reference are seen by both.
     */
    public final List items;
    /**
     * Earlier contents that DiffHelper compares against items.
     */
    public final ArrayList itemsCopy;
    /**
     * 0 selects invoice layout and binding; every other value behaves as 1.
     */
    public final int mode;


    public TableAdapter(int mode,ArrayList items) {
        this.mode=mode;
        // Both branches set the same fields, so mode only changes the layout and binding chosen
        // later.
        switch (mode) {
            case 0:
            {
                this.itemsCopy = new ArrayList();
                this.items = items;
                itemsCopy.addAll(items);
            }
            break;
            default:
            case 1:
            {
                this.itemsCopy = new ArrayList();
                this.items = items;
                itemsCopy.addAll(items);
            }
        }
    }

    @Override
    public int getItemCount() {
       switch (mode) {
           case 0: return items.size();
           default:
           case 1: return items.size();
       }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (mode){
            case 0:{
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_table_invoice,parent,false);
                // Mode 0 rows use the invoice layout; other modes use list_item_table_item, the
                // same layout TableItemAdapter inflates.
                return new InvoiceViewHolder(view);
            }
            default:
            case 1:{
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_table_item, parent, false);
                return new ProductViewHolder(view);
            }
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (mode) {
            case 0:{
                InvoiceViewHolder holder1 = (InvoiceViewHolder) holder;
                holder1.invoice = (Invoice) items.get(position);
                holder1.nameView.setText(holder1.invoice.invoice_ref);
                holder1.dateView.setText(FormatUtils.formatDisplayDateTime(holder1.invoice.invoice_uts));
                holder1.totalView.setText(FormatUtils.formatMoney(holder1.invoice.total_amount_with_tax));
                holder1.itemView.setOnClickListener(new ClickDispatcher(holder1, 12));
            }
            break;
            default:
            case 1:{
                ProductViewHolder holder1 = (ProductViewHolder) holder;
                holder1.product = (CartItemLine) items.get(position);
                holder1.nameView.setText(holder1.product.name);
                holder1.priceView.setText(FormatUtils.formatMoney(holder1.product.price));
                holder1.quantityView.setText(FormatUtils.formatMoney(holder1.product.quantity));
                // The amount is computed at bind time as quantity times price, e.g. 3 × 2.50 shows
                // 7.50, so it stays consistent with the two fields beside it.
                holder1.amountView.setText(FormatUtils.formatMoney(holder1.product.quantity.multiply(holder1.product.price)));
                holder1.itemView.setOnClickListener(new ViewActionListener(2,this, holder1));
                // A new listener on each bind ties the long press to this holder, whose product
                // field was just set above.
                holder1.itemView.setOnLongClickListener(new RowLongClickListener(this, holder1,1));
            }
        }

    }

    public void refresh() {
        // Diffs itemsCopy against the current items and dispatches the changes to this adapter.
        DiffHelper.applyDiff(this, this.itemsCopy, this.items, new CloudUtil(4));
    }

}
