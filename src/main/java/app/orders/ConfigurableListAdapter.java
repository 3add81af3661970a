/*
 * Runs one RecyclerView adapter in four modes, fixed by which constructor is used: 0 for order
 * items, 1 for bill rows held as maps, 2 for products and 3 for payment types. The fields are
 * shared slots whose types change with the mode; for example, state is a Handler for products, a
 * column-name array for bill rows and a list of row models for the other two. Each method
 * therefore casts the fields according to mode. In product mode, refreshItems compares a snapshot
 * list against the live source list and tells the adapter only what changed. In that mode
 * scheduleUpdate posts a TaskRunner to the main thread, and runPendingAction runs at most one
 * stored callback after each refresh.
 */
package app.orders;

import app.holder.BaseAdapter2;
import app.holder.BaseViewHolder;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.holder.TypedHolder2;

import app.bill.InvoiceItemClickListener;

import app.config.FiscalConfig;

import app.document.scan.ActionClickListener2;

import app.detail.EntityDiffCallback;

import app.graphics.ColorUtils;

import app.logic.BusinessHelper;

import app.navigation.BaseHelpActivity;

import app.order.detail.PartnerPickResultCallback;

import app.payment.ui.PaymentTypeListener;
import app.payment.ui.PaymentTypeModel;
import app.payment.ui.PaymentTypeViewHolder;

import app.product3.ItemViewHolder;
import app.product3.ProductSelectionListener;
import app.product3.ResultDispatcher;

import app.fiscal2.MoneyAmount;

import app.task.TaskRunner;

import app.tax.SelectionChangeListener;

import app.util.FormatUtils;
import app.util.ViewUtil;

import ui.TaggedAction;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.room.SelectionState;

import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.view.bill.BillActivity;
import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import si.a1.blagajna.R;

/**
 * List adapter (app/orders) whose behaviour depends on its mode:
 * 0 order items, 1 bill rows, 2 products, 3 payment types.
 */
public final class ConfigurableListAdapter extends BaseAdapter2
{
    /**
     * Chosen by the constructor and never changed; every switch in this class branches on it.
     */
    public final int mode;
    /**
     * Holds a LayoutInflater in modes 0 and 3, the BillActivity in mode 1, and the caller's live
     * product list in mode 2.
     */
    public final Object source;
    /**
     * Holds the TaskRunner in product mode. In order mode no constructor sets it, so it stays null
     * until assigned from outside.
     */
    public Object pendingAction;
    /**
     * Holds the main-thread Handler in product mode, the source column names in bill mode, and the
     * per-row model list in order and payment-type modes.
     */
    public Object state;
    /**
     * Holds the pending-callback holder in product mode, the target view ids in bill mode, the
     * selected payment-type ids in payment mode, and a SelectionState whose position marks the
     * selected order row.
     */
    public final Object selectionState;
    /**
     * Holds the number format in order mode, the row list in bill mode, and the selection or
     * payment listener in the other two modes.
     */
    public final Object extra;
    /**
     * Bound snapshot of the rows. In product mode it can lag behind the source list until
     * refreshItems copies the source again.
     */
    public ArrayList items;
    /**
     * Holds a layout resource in modes 0, 1 and 3, but in product mode it is the selected row
     * index, with -1 meaning no selection.
     */
    public int layoutId;

    /**
     * Two references to the same object (including two nulls) are equal; a single null is unequal;
     * otherwise compareTo decides, so values that order the same count as equal.
     */
    public static boolean amountsEqual(MoneyAmount a, MoneyAmount b)
    {
        return a == b || (a != null && b != null && a.compareTo(b) == 0);
    }

    /**
     * Adds a vertical divider between rows, using the app's divider drawable when it resolves.
     */
    public static void addDivider(RecyclerView recyclerView)
    {
        Context context = recyclerView.getContext();
        DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = context.getDrawable(R.drawable.s1_master_list_divider);
        // When the drawable is missing, the decoration keeps its own default divider instead of
        // being given null.
        if (dividerDrawable != null)
        {
            decoration.setDrawable(dividerDrawable);
        }
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Product mode. The caller's list is kept by reference as the live source, while items starts
     * as a copy of it, so refreshItems can later find what was added or changed.
     */
    public ConfigurableListAdapter(ArrayList items, ProductSelectionListener selectionListener)
    {
        mode = 2;
        // Starts with no product selected.
        layoutId = -1;
        state = new Handler(Looper.getMainLooper());
        selectionState = new AtomicReference();
        pendingAction = new TaskRunner(this, 25);
        source = items;
        extra = selectionListener;
        this.items = new ArrayList(items);
    }

    /**
     * Payment-type mode. It collects the non-null payment types, marks the ids found in
     * selectedPayments as selected, and builds one PaymentTypeModel per type.
     */
    public ConfigurableListAdapter(BaseHelpActivity activity, ArrayList paymentTypes, ArrayList selectedPayments, PaymentTypeListener paymentTypeListener)
    {
        mode = 3;
        items = new ArrayList();
        selectionState = new HashSet();
        state = new ArrayList();
        source = LayoutInflater.from(activity);
        layoutId = R.layout.list_item_payment_method;
        extra = paymentTypeListener;
        // A null paymentTypes list leaves an empty item list rather than failing.
        if (paymentTypes != null)
        {
            items = new ArrayList(paymentTypes.size());
            for (Object item : paymentTypes)
            {
                PaymentType paymentType = (PaymentType) item;
                if (paymentType != null)
                {
                    items.add(paymentType);
                }
            }
        }
        // Must run after selectionState is set to the HashSet above, because it casts and fills
        // that set.
        loadSelectedPaymentIds(selectedPayments);
        ArrayList paymentTypeList = items;
        HashSet selectedSet = (HashSet) selectionState;
        ArrayList itemModels = new ArrayList(paymentTypeList.size());
        for (Object item : paymentTypeList)
        {
            PaymentType paymentType = (PaymentType) item;
            if (paymentType != null)
            {
                itemModels.add(new PaymentTypeModel(paymentType, selectedSet));
            }
        }
        // Replaces the empty placeholder list assigned earlier. The models are built in the same
        // order as items.
        state = itemModels;
    }

    /**
     * Bill mode. Column i of each row map is shown in the view whose id is toViewIds[i]; rows are
     * read from the list passed in, not from the copy in items.
     */
    public ConfigurableListAdapter(BillActivity activity, ArrayList rows, int layoutResId, String[] fromColumns, int[] toViewIds)
    {
        mode = 1;
        items = new ArrayList();
        source = activity;
        extra = rows;
        layoutId = layoutResId;
        state = fromColumns;
        selectionState = toViewIds;
        items.addAll(rows);
    }

    /**
     * Order mode. The pattern adds digit grouping and shows up to three decimals with no trailing
     * zeros, so 1234.5 is shown as 1,234.5 under a locale that groups with commas.
     */
    public ConfigurableListAdapter(OrderDetailActivity activity, ArrayList orderItems)
    {
        mode = 0;
        extra = new DecimalFormat("#,###.###");
        items = new ArrayList();
        state = new ArrayList();
        selectionState = new SelectionState(new org.apache.xml.security.stax.ext.ErrorsAndCallbacks(4));
        source = LayoutInflater.from(activity);
        layoutId = R.layout.list_item_order_item;
        items = new ArrayList(orderItems);
        // Builds one OrderItemSummary per item, in the same order as items.
        ArrayList rows = new ArrayList(items.size());
        for (Object item : items)
        {
            OrderItem orderItem = (OrderItem) item;
            rows.add(new OrderItemSummary(orderItem));
        }
        state = rows;
    }

    /**
     * Bill mode counts the original row list and product mode counts the live source, so both can
     * differ from the size of items.
     */
    @Override
    public final int getItemCount()
    {
        int count;
        switch (mode)
        {
            case 1:
                count = ((List) extra).size();
                break;
            case 2:
                count = ((List) source).size();
                break;
            default:
                count = items.size();
                break;
        }
        return count;
    }

    /**
     * Binds the row at position i according to mode. Each branch sets or clears every click
     * listener and state it uses, because holders are reused for other rows.
     */
    @Override
    public final void onBindViewHolder(BaseViewHolder viewHolder, int i)
    {
        int backgroundColorId;
        int mode = this.mode;
        Object extra = this.extra;
        Object obj = this.selectionState;
        // Stays 0 unless the bill row carries a parsable scan flag.
        int scannedFlag = 0;
        switch (mode)
        {
            case 0:
                OrderItemViewHolder orderItemViewHolder = (OrderItemViewHolder) viewHolder;
                Format decimalFormat = (DecimalFormat) extra;
                OrderItem orderItem = null;
                // A position outside items leaves orderItem null, and the branch then binds
                // nothing.
                if (i >= 0 && i < items.size())
                {
                    orderItem = (OrderItem) items.get(i);
                }
                if (orderItem != null)
                {
                    // The row counts as selected only when i matches the SelectionState's
                    // position.
                    int i4 = i == ((SelectionState) obj).position ? 1 : 0;
                    View view = orderItemViewHolder.itemView;
                    TextView quantityView = orderItemViewHolder.quantityView;
                    View innerRowView = orderItemViewHolder.rowView;
                    view.setActivated(i4 != 0);
                    view.setSelected(i4 != 0);
                    if (innerRowView != null)
                    {
                        innerRowView.setActivated(i4 != 0);
                        innerRowView.setSelected(i4 != 0);
                    }
                    // The click handler is attached only when pendingAction has been set, since no
                    // constructor sets it in this mode.
                    if ((PartnerPickResultCallback) this.pendingAction != null)
                    {
                        view.setOnClickListener(new ActionClickListener2(this, orderItemViewHolder, 10));
                    }
                    orderItemViewHolder.nameView.setText(orderItem.product_name);
                    TextView unitPriceView = orderItemViewHolder.pricePerItemView;
                    // When prices are entered without tax, the net original price is shown on a
                    // red background; otherwise the gross original price is shown on a transparent
                    // background.
                    if (FiscalConfig.isInputPriceWithoutTax())
                    {
                        unitPriceView.setBackgroundResource(R.color.pantheon_red);
                        unitPriceView.setText(FormatUtils.formatMoney(orderItem.original_price));
                    }
                    else
                    {
                        unitPriceView.setBackgroundResource(android.R.color.transparent);
                        unitPriceView.setText(FormatUtils.formatMoney(orderItem.original_price_with_tax));
                    }
                    orderItemViewHolder.priceWithTaxView.setText(FormatUtils.formatMoney(orderItem.total_price_with_tax));
                    StringBuilder discountText = new StringBuilder();
                    // The discount is formatted and suffixed, so 12.5 becomes "12.5%".
                    discountText.append(decimalFormat.format(orderItem.getDiscountPercentage()));
                    discountText.append("%");
                    orderItemViewHolder.discountView.setText(discountText.toString());
                    quantityView.setText(decimalFormat.format(orderItem.quantity));
                    orderItemViewHolder.quantityDeliverView.setText(decimalFormat.format(orderItem.quantityToDeliver));
                    // Text colours follow the same selected flag as the row's activated state.
                    BusinessHelper.setTextColors(i4 != 0, orderItemViewHolder.nameView, orderItemViewHolder.pricePerItemView, orderItemViewHolder.quantityView, orderItemViewHolder.discountView, orderItemViewHolder.priceWithTaxView, orderItemViewHolder.quantityDeliverView);
                    TextView deliveredQuantityView = orderItemViewHolder.deliveredQtyView;
                    MoneyAmount quantityDelivered = orderItem.quantity_delivered;
                    // Layouts without a separate delivered-quantity view overwrite the quantity
                    // text set above with delivered over ordered, so 2 delivered of 5 reads "2/5".
                    if (deliveredQuantityView != null)
                    {
                        deliveredQuantityView.setText(decimalFormat.format(quantityDelivered));
                    }
                    else
                    {
                        StringBuilder deliveredOverOrdered = new StringBuilder();
                        deliveredOverOrdered.append(decimalFormat.format(quantityDelivered));
                        deliveredOverOrdered.append("/");
                        deliveredOverOrdered.append(decimalFormat.format(orderItem.quantity));
                        quantityView.setText(deliveredOverOrdered.toString());
                    }
                    boolean isDelivered = orderItem.isDelivered();
                    // A hidden badge is INVISIBLE, so it still keeps its space.
                    ViewUtil.setViewVisibility(view, R.id.delivered, isDelivered ? View.VISIBLE : View.INVISIBLE);
                    // Partial delivery gets its own badge, which is also kept INVISIBLE when
                    // hidden.
                    ViewUtil.setViewVisibility(view, R.id.delivered_partial, orderItem.isPartiallyDelivered() ? View.VISIBLE : View.INVISIBLE);
                    return;
                }
                break;
            case 1:
                // Each row is a map from column name to string value.
                HashMap row = (HashMap) ((List) extra).get(i);
                String[] fromColumns = (String[]) state;
                int[] toViewIds = (int[]) obj;
                View itemView = viewHolder.itemView;
                if (row != null)
                {
                    int length = fromColumns.length;
                    // Stops at the shorter of the two arrays, so extra column names or extra view
                    // ids are ignored.
                    for (int column = 0; column < length && column < toViewIds.length; column++)
                    {
                        View targetView = itemView.findViewById(toViewIds[column]);
                        String value = (String) row.get(fromColumns[column]);
                        if (targetView instanceof TextView)
                        {
                            ((TextView) targetView).setText(value);
                        }
                        else if (targetView instanceof ImageView)
                        {
                            // The string is read as a drawable resource id. A null or non-numeric
                            // value stays 0, and 0 clears the image instead of setting it.
                            int resourceId = 0;
                            if (value != null)
                            {
                                try
                                {
                                    resourceId = Integer.parseInt(value);
                                }
                                catch (NumberFormatException e)
                                {
                                }
                            }
                            ImageView imageView = (ImageView) targetView;
                            if (resourceId == 0)
                            {
                                imageView.setImageDrawable(null);
                            }
                            else
                            {
                                imageView.setImageResource(resourceId);
                            }
                        }
                    }
                }
                // Code 0 is passed for a click on the whole row, and 1 for a click on the scanned
                // icon below.
                itemView.setOnClickListener(new InvoiceItemClickListener(this, row, 0));
                View scannedIcon = (ImageView) itemView.findViewById(R.id.is_scanned);
                if (scannedIcon != null)
                {
                    // The scan flag is kept in the column11 entry of the row map. A non-numeric
                    // value is treated as 0.
                    String scannedFlagText = (String) row.get("column11");
                    if (scannedFlagText != null)
                    {
                        try
                        {
                            scannedFlag = Integer.parseInt(scannedFlagText);
                        }
                        catch (NumberFormatException e)
                        {
                            scannedFlag = 0;
                        }
                    }
                    if (scannedFlag != 0)
                    {
                        scannedIcon.setOnClickListener(new InvoiceItemClickListener(this, row, 1));
                    }
                    else
                    {
                        // Clears a listener left by a previous binding of this recycled view.
                        scannedIcon.setOnClickListener(null);
                    }
                }
                return;
            case 2:
                ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
                TextView labelView = itemViewHolder.labelView;
                Product product = (Product) ((List) source).get(i);
                // The selected product index is kept in layoutId.
                boolean selected = i == this.layoutId;
                View productItemView = itemViewHolder.itemView;
                labelView.setText(product.toString());
                labelView.setActivated(selected);
                // Selection takes precedence over the active/inactive styling.
                if (selected)
                {
                    productItemView.setBackgroundColor(productItemView.getContext().getColor(R.color.pantheon_dark_grey));
                }
                else if (product.is_active)
                {
                    productItemView.setBackgroundResource(R.drawable.s1_left_list_item_style);
                }
                else
                {
                    productItemView.setBackgroundResource(R.drawable.s1_left_list_item_inactive_style);
                }
                productItemView.setOnClickListener(new ActionClickListener2(this, itemViewHolder, 15));
                return;
            default:
                // Payment-type mode, the only remaining mode value.
                PaymentTypeViewHolder paymentTypeViewHolder = (PaymentTypeViewHolder) viewHolder;
                PaymentType paymentType = getPaymentType(i);
                if (paymentType != null)
                {
                    TextView nameView = paymentTypeViewHolder.nameView;
                    CheckBox checkBox = paymentTypeViewHolder.checkBox;
                    nameView.setText(paymentType.name);
                    // The checkbox shows whether this type's id is in the selected-id set.
                    boolean contains = ((HashSet) obj).contains(paymentType.id);
                    // The old listener is detached before setChecked, so restoring the checked
                    // state does not fire a listener left from the holder's previous row.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(contains);
                    View nameContainer = paymentTypeViewHolder.nameContainer;
                    if (nameContainer != null)
                    {
                        // Selected types get the darker blue background and unselected ones the
                        // light blue.
                        if (contains)
                        {
                            backgroundColorId = R.color.telekom_blue;
                        }
                        else
                        {
                            backgroundColorId = R.color.telekom_light_blue;
                        }
                        nameContainer.setBackgroundColor(nameContainer.getContext().getColor(backgroundColorId));
                    }
                    paymentTypeViewHolder.itemView.setOnClickListener(new ActionClickListener2(this, paymentTypeViewHolder, 19));
                    // The checkbox tag carries the bound PaymentType, and the new listener is
                    // attached only after the checked state is set.
                    checkBox.setTag(paymentType);
                    checkBox.setOnCheckedChangeListener(new SelectionChangeListener(1, this, paymentTypeViewHolder));
                    return;
                }
                return;
        }
    }

    /**
     * Modes 0 and 3 inflate their stored layout with the stored inflater. Mode 1 inflates its
     * stored layout from the parent's context. Mode 2 uses a fixed layout because its layoutId
     * holds the selection.
     */
    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup viewGroup)
    {
        View view;
        switch (mode)
        {
            case 0:
                return new OrderItemViewHolder(((LayoutInflater) source).inflate(layoutId, viewGroup, false));
            case 1:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
                return new BaseViewHolder(view);
            case 2:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.s1_left_list_item, viewGroup, false);
                return new ItemViewHolder(view);
            default:
                return new PaymentTypeViewHolder(((LayoutInflater) source).inflate(layoutId, viewGroup, false));
        }
    }

    /**
     * Copies the live source and tells RecyclerView how items changed, then runs any pending
     * callback. The adapter's items are swapped before each notify call so that the notify calls
     * see the new list.
     */
    public void refreshItems()
    {
        ArrayList oldItems = items;
        ArrayList newItems = new ArrayList((List) source);
        // This branch is taken unless the old snapshot is empty while the new one has rows; that
        // case goes to the whole-range insert at the end.
        if (!oldItems.isEmpty() || newItems.isEmpty())
        {
            if (ColorUtils.isAppendOnly(oldItems, newItems))
            {
                // When the old rows are kept and only added to, only the tail is announced; for
                // example, old 3 and new 5 inserts 2 rows starting at index 3.
                int startIndex = oldItems.size();
                int count = newItems.size() - startIndex;
                items = newItems;
                notifyItemRangeInserted(startIndex, count);
                runPendingAction();
                return;
            }
            items = newItems;
            // A false result from dispatchDiff falls back to a full rebind.
            if (!ColorUtils.dispatchDiff(this, new EntityDiffCallback(oldItems, newItems, 1)))
            {
                // Falls back to a full rebind when dispatchDiff returns false.
                notifyDataSetChanged();
            }
            runPendingAction();
            return;
        }
        items = newItems;
        notifyItemRangeInserted(0, newItems.size());
        runPendingAction();
    }

    /**
     * Must follow each refresh. It drops a selection that now points past the end of the source;
     * for example, with 4 products a selected index of 4 becomes -1.
     */
    public void runPendingAction()
    {
        int size = ((List) source).size();
        int selectedPosition = this.layoutId;
        if (selectedPosition != -1 && selectedPosition >= size)
        {
            this.layoutId = -1;
        }
        // getAndSet(null) takes the callback out before running it, so each stored callback runs
        // at most once.
        Runnable runnable = (Runnable) ((AtomicReference) selectionState).getAndSet(null);
        if (runnable != null)
        {
            runnable.run();
        }
    }

    public PaymentType getPaymentType(int position)
    {
        if (position < 0 || position >= items.size()) return null;
        return (PaymentType) items.get(position);
    }

    /**
     * Only in product mode. Removing the TaskRunner before posting it again means several calls
     * before the main thread runs leave only one queued run.
     */
    public void scheduleUpdate(Runnable runnable)
    {
        TaskRunner taskRunner = (TaskRunner) pendingAction;
        Handler handler = (Handler) state;
        // A null runnable keeps the callback already stored, while a non-null one replaces it.
        if (runnable != null)
        {
            ((AtomicReference) selectionState).set(runnable);
        }
        handler.removeCallbacks(taskRunner);
        handler.post(taskRunner);
    }

    /**
     * Only in payment-type mode. The argument is read as selected InvoicePaymentType records and
     * reloads the selected ids. The helper's result then provides the new item list and the new
     * model list.
     */
    public void setItems(ArrayList items)
    {
        loadSelectedPaymentIds(items);
        Object result = com.bumptech.glide.AppHelpers.updateListAdapter(this, (ArrayList) state, this.items, new TaggedAction(this, 9), new ResultDispatcher(this, 6));
        this.items = (ArrayList) ((TypedHolder2) result).primary;
        this.state = (ArrayList) ((TypedHolder2) result).secondary;
    }

    /**
     * Needs selectionState to be a HashSet, which only the payment-type constructor sets up. Null
     * records and null ids are skipped, duplicates collapse, and a null list leaves the set empty.
     */
    public void loadSelectedPaymentIds(List selections)
    {
        HashSet selectedIds = (HashSet) selectionState;
        selectedIds.clear();
        if (selections != null)
        {
            for (InvoicePaymentType invoicePaymentType : (List<InvoicePaymentType>) selections)
            {
                if (invoicePaymentType != null && invoicePaymentType.payment_type_id != null)
                {
                    selectedIds.add(invoicePaymentType.payment_type_id);
                }
            }
        }
    }
}
