/*
 * Adapts one scrollable list whose row type is fixed at construction by kind: scanned documents
 * (0), checked users (1), inventory items (2), orders (3), device licenses (4), unfinished
 * invoices (5) and a single-choice user list (the default branch, built with kind 6). The untyped
 * fields items, sourceList and extra change meaning per kind. Usually items is the caller's live
 * row list and sourceList a snapshot copy, but kind 5 keeps a Context in items and its rows in
 * sourceList, and kind 6 keeps a SelectionState in sourceList. getItemCount, onCreateViewHolder
 * and both onBindViewHolder methods switch on kind, so each branch must read the field its
 * constructor filled. Row clicks go through ActionClickListener2 or InventoryItemClickListener,
 * with a numeric code per row type.
 */
package app.document.scan;

import app.holder.BaseAdapter2;
import app.holder.BaseViewHolder;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.room.SelectionState;

import app.background.TerminalViewHolder;
import app.config.FiscalConfig;
import app.detail.EntityDiffCallback;
import app.dialog.NumpadDialogFragment;
import app.graphics.ColorUtils;
import app.enums.DocumentStatus;
import app.fiscal2.MoneyAmount;
import app.fiscal2.NumberLabel;
import app.inventory.ui.InventoryItemClickListener;
import app.inventory.ui.InventoryItemViewHolder;
import app.invoice.InvoiceViewHolder;
import app.invoice.UnfinishedInvoice;
import app.orders.OrderViewHolder;
import app.payment.ui.CheckedTextViewHolder;
import app.print.PrinterSession;
import app.ui.settings.CheckedItemHolder;
import app.util.FormatUtils;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.cloud.types.DeviceLicenseInfo;
import eu.ralsaren.pantheonra.entity.Document;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.InventoryItem;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.view.order.orders.OrderActivity;
import eu.ralsaren.pantheonra.view.scan.DocumentScanListActivity;
import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryDetailActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import si.a1.blagajna.R;

public final class RecordListAdapter extends BaseAdapter2 {

    /**
     * Row type, fixed by the constructor; every switch below branches on it, and values without
     * their own case fall to the single-choice branch.
     */
    public final int kind;
    public final LayoutInflater inflater;
    /**
     * Usually the caller's row list, kept by reference so later changes to it show on the next
     * bind or refreshItems; kind 5 keeps its Context here instead, for date formatting.
     */
    public Object items;
    /**
     * Snapshot that refreshItems diffs against; kinds 3 and 5 count and bind from it, while kind 6
     * stores its SelectionState here.
     */
    public Object sourceList;
    /**
     * Per-kind helper: the HashSet of checked user ids from the generic constructor, or a
     * DispatchingListener that inventory and order rows read; no other constructor assigns it.
     */
    public Object extra;

    /**
     * Scanned-document list; the snapshot starts as a copy of rows, so the first refreshItems
     * diffs against these rows rather than an empty list.
     */
    public RecordListAdapter(DocumentScanListActivity ctx, ArrayList rows) {
        this.kind = 0;
        ArrayList<Object> sourceItems = new ArrayList<>();
        this.sourceList = sourceItems;
        this.inflater = LayoutInflater.from(ctx);
        this.items = rows;
        sourceItems.addAll(rows);
    }

    public RecordListAdapter(InventoryDetailActivity ctx, ArrayList rows) {
        this.kind = 2;
        ArrayList<Object> sourceItems = new ArrayList<>();
        this.sourceList = sourceItems;
        this.items = rows;
        this.inflater = LayoutInflater.from(ctx);
        sourceItems.addAll(rows);
    }

    /**
     * Order list starts with both lists empty; rows appear only after items gets rows and
     * refreshItems copies them into sourceList, which getItemCount counts for this kind.
     */
    public RecordListAdapter(OrderActivity ctx) {
        this.kind = 3;
        this.sourceList = new ArrayList();
        this.items = new ArrayList();
        this.inflater = LayoutInflater.from(ctx);
    }

    /**
     * Generic constructor for the user lists: kind 6 gets a SelectionState in sourceList and no id
     * set, any other kind gets a snapshot copy and an empty HashSet of checked ids in extra.
     */
    public RecordListAdapter(LayoutInflater inflater, List rows, int kind) {
        this.kind = kind;
        ArrayList<Object> sourceItems = new ArrayList<>();
        if (kind == 6) {
            // Single-choice list: the checked position is read from the holder's b field
            this.sourceList = new SelectionState(new org.apache.xml.security.stax.ext.ErrorsAndCallbacks(15));
        } else {
            this.sourceList = sourceItems;
            this.extra = new HashSet();
        }
        this.inflater = inflater;
        this.items = rows;
        sourceItems.addAll(rows);
    }

    public RecordListAdapter(FragmentActivity ctx, ArrayList rows) {
        this.kind = 4;
        ArrayList<Object> sourceItems = new ArrayList<>();
        this.sourceList = sourceItems;
        this.inflater = LayoutInflater.from(ctx);
        this.items = rows;
        sourceItems.addAll(rows);
    }

    /**
     * Unfinished-invoice list: the rows list itself goes into sourceList, and the Context is kept
     * in items for DateFormat.
     */
    public RecordListAdapter(Context ctx, ArrayList rows) {
        this.kind = 5;
        this.items = ctx;
        this.inflater = LayoutInflater.from(ctx);
        this.sourceList = rows;
    }

    /**
     * True when both are null, or when left is non-null and its isEqualTo accepts right; a null
     * left with a non-null right gives false.
     */
    public static boolean decimalEquals(MoneyAmount left, MoneyAmount right) {
        return (left == null && right == null) || (left != null && left.isEqualTo(right));
    }

    /**
     * Null gives an empty string, so binding a missing amount clears the cell instead of leaving
     * the previous row's text.
     */
    public static String formatDecimal(MoneyAmount value) {
        return value != null ? value.stripTrailingZeros().toPlainString() : "";
    }

    /**
     * Linear scan of items comparing ids with Objects.equals and returning the first match; a null
     * user, or no match, gives -1, and null rows are skipped. Items must hold User rows, or the
     * cast fails.
     */
    public int indexOfUser(User user) {
        List sourceItems = (List) this.items;
        if (user == null) {
            return -1;
        }
        for (int i = 0; i < sourceItems.size(); i++) {
            Entity current = (User) sourceItems.get(i);
            if (current != null && Objects.equals(current.id, user.id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Requires sourceList to be an ArrayList and items a List. Both are copied first so the diff
     * callback sees stable old and new lists while sourceList is overwritten. Going from empty to,
     * say, 3 rows sends one insert for positions 0 to 2; every other case, emptying included, goes
     * through the EntityDiffCallback diff.
     */
    public void refreshItems() {
        ArrayList current = (ArrayList) this.sourceList;
        ArrayList oldItems = new ArrayList(current);
        ArrayList newItems = new ArrayList((List) this.items);
        if (oldItems.isEmpty() && !newItems.isEmpty()) {
            current.clear();
            current.addAll(newItems);
            notifyItemRangeInserted(0, newItems.size());
        } else {
            current.clear();
            current.addAll(newItems);
            if (!ColorUtils.dispatchDiff(this, new EntityDiffCallback(oldItems, newItems))) {
                notifyDataSetChanged();
            }
            // The rows are changed in place, so the diff sees the old and new rows alike: rebind them.
            notifyItemRangeChanged(0, newItems.size());
        }
    }

    /**
     * Only sends change notices: a row is marked changed when its id is in exactly one of
     * selectedIds and the current extra set. For example, extra {1,2} and selectedIds {2,3} notify
     * the rows for ids 1 and 3. extra is not altered here and rows rebind from it, so it must hold
     * the new selection before they rebind. Rows must be non-null Users.
     */
    public void updateSelection(HashSet selectedIds) {
        List sourceItems = (List) this.items;
        for (int i = 0; i < sourceItems.size(); i++) {
            Entity user = (User) sourceItems.get(i);
            if (user.id != null && selectedIds.contains(user.id) != ((HashSet) this.extra).contains(user.id)) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Reads extra as a DispatchingListener whose target is the InventoryDetailActivity; with no
     * listener or no item nothing happens. The dialog opens only while inventory_date_confirm is
     * null, and the item is stored in selectedItem first because the dialog receives just its
     * quantity and name.
     */
    public void showQuantityDialog(InventoryItem item) {
        DispatchingListener listener = (DispatchingListener) this.extra;
        if (listener != null && item != null) {
            InventoryDetailActivity activity = (InventoryDetailActivity) listener.target;
            if (activity.inventory.inventory_date_confirm == null) {
                activity.selectedItem = item;
                NumpadDialogFragment.newInstance(item.quantity, true, item.product_name, null).show(activity.getSupportFragmentManager(), "product_quantity");
            }
        }
    }

    /**
     * Full bind of one inventory row, taken from items.
     */
    public void bindInventoryItem(InventoryItemViewHolder holder, int position) {
        InventoryItem item = (InventoryItem) ((List) this.items).get(position);
        TextView quantityView = holder.quantityView;
        TextView unitView = holder.unitView;
        TextView nameView = holder.nameView;
        // A null row clears name, unit and quantity; the number, stock, surplus and deficit views
        // keep their text.
        if (item == null) {
            nameView.setText("");
            unitView.setText("");
            if (quantityView != null) {
                quantityView.setText("");
            }
        } else {
            nameView.setText(item.product_name);
            unitView.setText(item.measure_name);
            TextView numberView = holder.numberView;
            // Shows a 1-based row number, so position 0 reads 1.
            if (numberView != null) {
                numberView.setText(String.valueOf(position + 1));
            }
            TextView stockView = holder.stockView;
            if (stockView != null) {
                stockView.setText(formatDecimal(item.quantity_stock));
            }
            if (quantityView != null) {
                quantityView.setText(formatDecimal(item.quantity));
            }
            TextView surplusView = holder.surplusView;
            if (surplusView != null) {
                surplusView.setText(formatDecimal(item.surplus));
            }
            TextView deficitView = holder.deficitView;
            if (deficitView != null) {
                deficitView.setText(formatDecimal(item.deficit));
            }
        }
        // The click listener is set even for a null row and carries mode 1; the partial bind path
        // uses 0.
        holder.itemView.setOnClickListener(new InventoryItemClickListener(this, item, 1));
    }

    @Override
    public final int getItemCount() {
        // Kinds 3 and 5 count sourceList, since kind 3 shows the refreshed snapshot and kind 5
        // keeps its rows there; all others count items.
        return switch (this.kind) {
            case 0 -> ((List) this.items).size();
            case 1 -> ((List) this.items).size();
            case 2 -> ((List) this.items).size();
            case 3 -> ((ArrayList) this.sourceList).size();
            case 4 -> ((List) this.items).size();
            case 5 -> ((ArrayList) this.sourceList).size();
            default -> ((List) this.items).size();
        };
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup parent) {
        // Holder type and layout per kind; the default single-choice holder serves kind 6.
        return switch (this.kind) {
            case 0 -> new DocumentViewHolder(this.inflater.inflate(R.layout.list_scanned_documents, parent, false));
            case 1 -> new CheckedItemHolder(this.inflater.inflate(android.R.layout.simple_list_item_checked, parent, false));
            case 2 -> new InventoryItemViewHolder(this.inflater.inflate(R.layout.list_inventory_items, parent, false));
            case 3 -> new OrderViewHolder(this.inflater.inflate(R.layout.list_item_orders, parent, false));
            case 4 -> new TerminalViewHolder(this.inflater.inflate(R.layout.list_item_license, parent, false));
            case 5 -> new InvoiceViewHolder(this.inflater.inflate(R.layout.list_item_unfinished_invoice, parent, false));
            default -> new CheckedTextViewHolder(this.inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        };
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, List list) {
        if (this.kind == 2) {
            InventoryItemViewHolder itemVh = (InventoryItemViewHolder) holder;
            if (list.isEmpty()) {
                bindInventoryItem(itemVh, position);
            } else {
                InventoryItem inventoryItem = (InventoryItem) ((List) this.items).get(position);
                // Payload bits: 1 stock, 2 quantity, 4 surplus, 8 deficit
                int flags = 0;
                // Integer payloads are ORed together and other payloads ignored; e.g. payloads 2
                // and 8 give flags 10, so only quantity and deficit are rewritten while name, unit
                // and number keep their text.
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Object payload = it.next();
                    if (payload instanceof Integer) {
                        flags |= ((Integer) payload).intValue();
                    }
                }
                if (inventoryItem != null) {
                    if ((flags & 1) != 0 && itemVh.stockView != null) {
                        itemVh.stockView.setText(formatDecimal(inventoryItem.quantity_stock));
                    }
                    if ((flags & 2) != 0 && itemVh.quantityView != null) {
                        itemVh.quantityView.setText(formatDecimal(inventoryItem.quantity));
                    }
                    if ((flags & 4) != 0 && itemVh.surplusView != null) {
                        itemVh.surplusView.setText(formatDecimal(inventoryItem.surplus));
                    }
                    if ((flags & 8) != 0 && itemVh.deficitView != null) {
                        itemVh.deficitView.setText(formatDecimal(inventoryItem.deficit));
                    }
                }
                // Rebinds the click listener so it holds the current item, here with mode 0.
                itemVh.itemView.setOnClickListener(new InventoryItemClickListener(this, inventoryItem, 0));
            }
        } else {
            super.onBindViewHolder(holder, position, list);
        }
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        // Shared checked flag for kind 1 and the default branch; it starts false so a row with no
        // match is unchecked rather than keeping a recycled view's state.
        boolean reviewed = false;
        switch (this.kind) {
            case 0:
                DocumentViewHolder documentVh = (DocumentViewHolder) holder;
                Document document = (Document) ((List) this.items).get(position);
                documentVh.nameView.setText(document.document_ref);
                documentVh.noteView.setText(FormatUtils.formatDisplayDateTime(document.creation_time));
                View view = documentVh.itemView;
                // The status mark is hidden for WORK
                // documents but keeps its space, so rows stay aligned.
                ViewUtil.setViewVisibility(view, R.id.status, document.status() == DocumentStatus.WORK ? View.INVISIBLE : View.VISIBLE);
                view.setOnClickListener(new ActionClickListener2(this, documentVh, 1));
                return;
            case 1:
                CheckedItemHolder userVh = (CheckedItemHolder) holder;
                CheckedTextView checkedText = userVh.checkedText;
                // Without a CheckedTextView nothing is bound and no click listener is set.
                if (checkedText != null) {
                    User user = (User) ((List) this.items).get(position);
                    checkedText.setText(user.toString());
                    // Checked when the user's id is in the extra id set; a null id is never
                    // checked.
                    if (user.id != null && ((HashSet) this.extra).contains(user.id)) {
                        reviewed = true;
                    }
                    checkedText.setChecked(reviewed);
                    userVh.itemView.setOnClickListener(new ActionClickListener2(this, userVh, 4));
                    return;
                }
                return;
            case 2:
                bindInventoryItem((InventoryItemViewHolder) holder, position);
                return;
            case 3:
                OrderViewHolder orderVh = (OrderViewHolder) holder;
                View orderView = orderVh.itemView;
                // Reads the snapshot with a bounds check; an out-of-range position or null row
                // binds nothing, leaving the recycled view's content.
                Order order = position >= 0 && position < ((ArrayList) this.sourceList).size() ? (Order) ((ArrayList) this.sourceList).get(position) : null;
                if (order != null) {
                    // Orders become clickable only once extra holds a DispatchingListener.
                    if (((DispatchingListener) this.extra) != null) {
                        orderView.setOnClickListener(new ActionClickListener2(this, orderVh, 11));
                    }
                    TextView deliveryView = orderVh.dateView;
                    TextView partnerView = orderVh.subjectView;
                    // Missing delivery or order timestamps show empty text; the clerk name is
                    // shown only when getClerkUser is non-null.
                    deliveryView.setText(order.delivery_uts != null ? FormatUtils.formatDisplayDate(order.delivery_uts) : "");
                    TextView orderDateView = orderVh.creationDateView;
                    orderDateView.setText(order.order_uts != null ? FormatUtils.formatDisplayDate(order.order_uts) : "");
                    TextView clerkView = orderVh.clerkView;
                    if (clerkView != null) {
                        clerkView.setText(order.getClerkUser() != null ? order.getClerkName() : "");
                    }
                    if (partnerView != null) {
                        partnerView.setText(order.getPartnerName());
                    }
                    NumberLabel orderNumber = order.getOrderNumber();
                    // A null order number leaves orderNumView's previous text in place.
                    if (orderNumber != null) {
                        orderVh.orderNumView.setText(orderNumber.toString());
                    }
                    boolean isDelivered = order.isDelivered();
                    boolean isPartiallyDelivered = order.isPartiallyDelivered();
                    // The pending mark shows only when the order is neither delivered nor
                    // partially delivered.
                    ViewUtil.setViewVisible(orderView, R.id.partially_delivered, isPartiallyDelivered);
                    ViewUtil.setViewVisible(orderView, R.id.delivered, isDelivered);
                    ViewUtil.setViewVisible(orderView, R.id.pending, !isDelivered && !isPartiallyDelivered);
                    // The partner name is masked only when the order has a partner, the current
                    // user's is_gdpr flag is false, a subject view exists and the partner's
                    // checkGDPRPermission returns true; otherwise it stays as set above.
                    if (order.partner_id == null) {
                        return;
                    }
                    if (PrinterSession.getOrLoadUser().is_gdpr || partnerView == null) {
                        return;
                    }
                    Partner partner = Partner.get(order.partner_id.longValue());
                    if (partner.checkGDPRPermission()) {
                        ViewUtil.maskText(orderView, R.id.subject);
                        return;
                    }
                    return;
                }
                return;
            case 4:
                TerminalViewHolder deviceVh = (TerminalViewHolder) holder;
                DeviceLicenseInfo item = (DeviceLicenseInfo) ((List) this.items).get(position);
                TextView titleView = deviceVh.titleView;
                ImageView iconView = deviceVh.posIconView;
                titleView.setText(item.description);
                // Enabled and activated states appear as an end-side presence drawable, online
                // when true and offline when false.
                deviceVh.enabledView.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.is_enabled ? android.R.drawable.presence_online : android.R.drawable.presence_offline, 0);
                deviceVh.activatedView.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.is_activated ? android.R.drawable.presence_online : android.R.drawable.presence_offline, 0);
                deviceVh.passwordView.setText(item.password);
                PosDevice activePos = FiscalConfig.getPosDevice();
                // The row whose device_uid equals the configured POS device gets the active icon;
                // both branches set an icon so recycled rows do not keep the wrong one.
                if (activePos != null && Objects.equals(item.device_uid, activePos.device_uid)) {
                    iconView.setImageResource(R.drawable.ic_pos_active);
                } else {
                    iconView.setImageResource(R.drawable.ic_pos_blue);
                }
                deviceVh.itemView.setOnClickListener(new ActionClickListener2(this, deviceVh, 14));
                return;
            case 5:
                InvoiceViewHolder invoiceVh = (InvoiceViewHolder) holder;
                // Rows come from sourceList here, since items holds the Context.
                UnfinishedInvoice invoice = (UnfinishedInvoice) ((ArrayList) this.sourceList).get(position);
                // Null fields clear whatever text the recycled view already held.
                if (invoice.invoiceDate != null) {
                    // DateFormat.getDateFormat gives the device's short date format for the
                    // Context kept in items.
                    invoiceVh.dateView.setText(DateFormat.getDateFormat((Context) this.items).format(invoice.invoiceDate));
                } else {
                    invoiceVh.dateView.setText("");
                }
                if (invoice.invoiceNum != null) {
                    invoiceVh.numberView.setText(String.valueOf(invoice.invoiceNum));
                } else {
                    invoiceVh.numberView.setText("");
                }
                if (invoice.partnerName != null) {
                    invoiceVh.partnerView.setText(invoice.partnerName);
                } else {
                    invoiceVh.partnerView.setText("");
                }
                if (invoice.totalAmount != null) {
                    invoiceVh.amountView.setText(FormatUtils.formatMoney(invoice.totalAmount));
                } else {
                    invoiceVh.amountView.setText("");
                }
                // Unlike the other kinds, the listener receives the invoice itself rather than the
                // holder.
                invoiceVh.itemView.setOnClickListener(new ActionClickListener2(this, invoice, 17));
                return;
            default:
                CheckedTextViewHolder personVh = (CheckedTextViewHolder) holder;
                // The row is checked only when its position equals the position stored in the
                // SelectionState.
                User person = (User) ((List) this.items).get(position);
                CheckedTextView textView = personVh.checkedText;
                textView.setText(person.toString());
                if (((SelectionState) this.sourceList).position == position) {
                    reviewed = true;
                }
                textView.setChecked(reviewed);
                personVh.itemView.setOnClickListener(new ActionClickListener2(this, personVh, 18));
                return;
        }
    }
}
