/*
 * Lists the ordered items of a table, one TableItemRow each, showing name, unit price with tax,
 * remaining quantity and remaining amount. Rows whose remaining quantity is zero or less stay in
 * the list but are drawn at zero height, which keeps positions stable for the diff and for
 * selectedPosition. A long press marks one row as selected through RowLongClickListener. refresh
 * diffs itemsCopy against items and then redraws the selected row.
 */
package app.tables2;

import androidx.recyclerview.widget.RecyclerView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.fiscal2.MoneyAmount;

import app.fiscal3.CloudUtil;

import app.home.callbacks.ViewActionListener;

import app.protocol.DiffHelper;

import app.util.FormatUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.ArrayList;
import java.util.List;

import si.a1.blagajna.R;

public final class TableItemAdapter extends RecyclerView.Adapter {

    public final List items;
    public final ArrayList itemsCopy;

    /**
     * Position of the highlighted row; -1 means none.
     */
    public int selectedPosition = -1;

    public TableItemAdapter(ArrayList items) {
        this.itemsCopy = new ArrayList();
        this.items = items;
        itemsCopy.addAll(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_table_item, parent, false);

        return new TableItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TableItemViewHolder holder1 = (TableItemViewHolder) holder;

        // select or deselect the row
        holder1.itemView.setSelected(selectedPosition == position);

        holder1.row = (TableItemRow) items.get(position);
        holder1.nameView.setText(holder1.row.getProductName());
        holder1.priceView.setText(FormatUtils.formatMoney(holder1.row.product.price_with_tax));
        // remainingQuantity is recomputed from the table's invoices on each call, so this bind
        // computes it several times.
        holder1.quantityView.setText(holder1.row.remainingQuantity().roundToCurrencyScale().toPlainString());
        holder1.amountView.setText(FormatUtils.formatMoney(holder1.row.product.price_with_tax.multiply(holder1.row.remainingQuantity())));
        holder1.itemView.setOnClickListener(new ViewActionListener(1,this, holder1));
        holder1.itemView.setOnLongClickListener(new RowLongClickListener(this, holder1,0));

        ViewGroup.LayoutParams params = holder1.itemView.getLayoutParams();
        // For example, ordered 4 and invoiced 4 gives 0, so the row collapses; ordered 4 and
        // invoiced 1 gives 3, so the row gets the row_1 height.
        if (!holder1.row.remainingQuantity().isGreaterThan(MoneyAmount.ZERO)) {
            params.height = 0;
        } else {
            params.height = PantheonRAApplication.instance.getResources().getDimensionPixelSize(R.dimen.row_1);
        }
        holder1.itemView.setLayoutParams(params);
    }


    public void refresh() {
        DiffHelper.applyDiff(this, this.itemsCopy, this.items, new CloudUtil(3));
        // The bounds check skips the redraw when nothing is selected (-1) or the list has shrunk
        // below the selection.
        if (this.selectedPosition >= 0 && this.selectedPosition < items.size()) {
            this.notifyItemChanged(this.selectedPosition);
        }
    }
}
