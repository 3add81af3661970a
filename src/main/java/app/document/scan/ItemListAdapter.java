/*
 * Backs three different lists, chosen by constructor through viewType: 0 shows DocumentItem images
 * in square cells, 1 binds map rows to text views by key and view id, and 2 shows cash deposit
 * rows. The Object fields context, fromKeys and toIds carry a different type in each mode and are
 * cast at use. source is the caller's list and drives every count and bind, while items is a copy
 * taken at construction that a diff can compare against.
 */
package app.document.scan;

import app.holder.BaseAdapter2;
import app.holder.BaseViewHolder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.asynctask.UiTaskRunner;
import app.fiscal2.MoneyAmount;
import app.invoice.InvoiceViewHolder2;
import app.home.callbacks.ViewActionListener;
import app.product3.ActionClickListener;
import app.util.FormatUtils;
import app.warehouse.WarehouseViewHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.DocumentItem;
import eu.ralsaren.pantheonra.view.register.CashDepositActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import si.a1.blagajna.R;

public final class ItemListAdapter extends BaseAdapter2 {

    /**
     * Holds a Context in mode 0, a LayoutInflater in mode 1 and the cash deposit activity in mode
     * 2.
     */
    public final Object context;

    /**
     * In mode 1 the map keys to read; in mode 0 a FragmentRef or null; in mode 2 the cash deposit
     * activity.
     */
    public Object fromKeys;

    /**
     * In mode 1 the view ids that receive values, matched to fromKeys by index; in mode 0 a
     * FragmentRef or null; in mode 2 a UiTaskRunner.
     */
    public Object toIds;

    /**
     * The list passed in, not a copy, so changes the caller makes are seen here once the view is
     * notified or diffed.
     */
    public final List source;

    /**
     * In mode 0 this is not a layout resource but the cell side length in pixels, used for the
     * ImageView size and the Glide override.
     */
    public final int layoutRes;

    public final int viewType;

    public final ArrayList items;

    public ItemListAdapter(Context context, ArrayList source, int layoutRes) {
        this.viewType = 0;
        this.items = new ArrayList();
        this.context = context;

        this.source = source;
        this.layoutRes = layoutRes;
        this.items.addAll(source);
    }

    public ItemListAdapter(LayoutInflater layoutInflater, ArrayList arrayList, int n, String[] fromKeys, int[] toIds) {
        this.viewType = 1;
        this.items = new ArrayList();
        this.context = layoutInflater;

        this.source = arrayList;
        this.layoutRes = n;
        this.fromKeys = fromKeys;
        this.toIds = toIds;
        this.items.addAll(arrayList);
    }

    public ItemListAdapter(ArrayList source, CashDepositActivity context, CashDepositActivity fromKeys, UiTaskRunner toIds) {
        this.viewType = 2;
        this.items = new ArrayList();
        this.source = source;
        this.items.addAll(source);
        this.layoutRes = R.layout.list_item_cash_deposite;
        this.context = context;
        this.fromKeys = fromKeys;
        this.toIds = toIds;
    }

    @Override
    public final int getItemCount() {
        // Each mode counts the live source list, not the items snapshot.
        switch (this.viewType) {
        case 0:
            return this.source.size();
        case 1:
            return this.source.size();
        default:
            return this.source.size();
        }
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup parent) {
        switch (this.viewType) {
        case 0:
            // Image cells are built in code as squares of layoutRes pixels, e.g. 200 gives 200 by
            // 200, with 8 pixels of padding around the cropped image.
            ImageView v = new ImageView((Context) this.context);
            v.setLayoutParams(new ViewGroup.LayoutParams(this.layoutRes, this.layoutRes));
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setPadding(8, 8, 8, 8);
            return new ImageViewHolder(v);
        case 1:
            return new WarehouseViewHolder(((LayoutInflater) this.context).inflate(this.layoutRes, parent, false));
        default:
            return new InvoiceViewHolder2(
                    LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
        }
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder baseViewHolder, int index) {
        switch (this.viewType) {
        case 0:
            ImageViewHolder holder = (ImageViewHolder) baseViewHolder;
            DocumentItem item = (DocumentItem) this.source.get(index);

            ImageView imageView = holder.imageView;
            String url = item.url;
            File file = (url != null) ? new File(url) : null;

            // A null url or a missing file clears any pending load and the drawable, so a reused
            // cell never shows the previous item's image.
            if (file != null  &&  file.exists()) {
                int n = this.layoutRes;
                // Decoding at n by n pixels keeps memory at the cell size instead of the full
                // photo size.
                Glide.with(imageView).load(file).apply(new RequestOptions().override(n, n).transform(new CenterCrop())).into(imageView);
            }
            else {
                Glide.with(imageView).clear(imageView);
                imageView.setImageDrawable(null);
            }

            imageView.setOnClickListener(new ActionClickListener2(this, holder, 0));
            imageView.setOnLongClickListener(new ItemLongClickListener(this, holder));
            break;
        case 1:
            WarehouseViewHolder wh = (WarehouseViewHolder) baseViewHolder;
            final Map bindData = (Map) source.get(index);
            String[] fromKeys = (String[]) this.fromKeys;
            int[] toIds = (int[]) this.toIds;
            View rowView = wh.itemView;
            if (bindData != null) {
                View view;
                String value;
                // Binds pairwise up to the shorter array: keys {"name","qty"} with a single id
                // bind only "name". Each bound value is cast to String, so it must be a String or
                // null.
                for (int i = 0, n = fromKeys.length; i < n && i < toIds.length; i++) {
                    view = rowView.findViewById(toIds[i]);
                    value = (String) bindData.get(fromKeys[i]);
                    // Ids that resolve to no view or to a non-text view are skipped.
                    if (view instanceof TextView) {
                        ((TextView) view).setText(value);
                    }
                }
            }
            break;
        default:
            InvoiceViewHolder2 depositHolder = (InvoiceViewHolder2) baseViewHolder;
            final ImageView registeredIcon = depositHolder.registeredIcon;

            CashDeposit cashDeposit = (CashDeposit) source.get(index);
            Date dateTime = cashDeposit.adDateTime;
            TextView dateView = depositHolder.dateView;
            // Null fields are written as empty text so a reused row never keeps the previous
            // deposit's values.
            if (dateTime != null) {
                dateView.setText(FormatUtils.formatDisplayDateTime(dateTime));
            }
            else {
                dateView.setText("");
            }
            MoneyAmount amount = cashDeposit.anAmount;
            TextView amountView = depositHolder.amountView;
            if (amount != null) {
                amountView.setText(FormatUtils.formatMoney(amount));
            }
            else {
                amountView.setText("");
            }
            String operation = cashDeposit.acOperation;
            TextView operationView = depositHolder.operationView;
            if (operation != null) {
                operationView.setText(operation);
            }
            else {
                operationView.setText("");
            }

            String acFCDC = cashDeposit.acFCDC;
            // A non-blank acFCDC shows a check with no click action; a blank one shows the red
            // upload icon with an action bound to this deposit.
            if (!FormatUtils.isBlank(acFCDC)) {
                registeredIcon.setImageResource(R.drawable.ic_check);
                // The listener has to be cleared because holders are reused, and a row shown
                // earlier as unregistered would otherwise keep its upload action.
                registeredIcon.setOnClickListener(null);
            }
            else {
                registeredIcon.setImageResource(R.drawable.ic_menu_upload_red);
                registeredIcon.setOnClickListener(new ViewActionListener(3, this, cashDeposit));
            }

            depositHolder.itemView.setOnClickListener(new ActionClickListener(cashDeposit, 1));
            break;
        }
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        // Only image cells start Glide requests; clearing them on recycle stops a late load from
        // landing in a reused view.
        if (this.viewType != 0) {
            return;
        }
        ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
        RequestManager glide = Glide.with(imageViewHolder.imageView);

        ImageView imageView = imageViewHolder.imageView;
        glide.clear(imageView);
    }
}
