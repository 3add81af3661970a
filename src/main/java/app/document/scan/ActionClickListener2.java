/*
 * Handles row clicks for many RecyclerView adapters through one View.OnClickListener, choosing the
 * behaviour by the kind code given at construction. For most kinds, data is the row's view holder.
 * The click reads the holder's adapter position, stops on -1 or on an index outside the relevant
 * list, and hands the item at that position to a callback or screen reached through one of the
 * adapter's listener fields. Kinds 5, 6 and 17 instead bind the row's entity directly in data, so
 * they do no position lookup. Results go out by starting activities, showing dialogs or fragments,
 * posting EventBus events, updating selection state, or calling listeners supplied by the adapter.
 */
package app.document.scan;


import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.room.SelectionState;

import com.bumptech.glide.QueryHelpers;

import app.adapters.TextItemViewHolder;
import app.background.LicenseDetailFragment;
import app.background.SelectIpDialogFragment;
import app.background.TerminalViewHolder;
import app.bill.InvoiceItemAdapter;
import app.bill.InvoiceItemViewHolder;
import app.config.ConfigStore;
import app.detail.BaseEntityActivity;
import app.detail.EntityAdapter;
import app.detail.EntityClickListener;
import app.detail.EntityViewHolder;
import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;
import app.fiscal3.CloudUtil;
import app.fiscal3.ListAdapter2;
import app.inventory.ui.InventoryAdapter;
import app.invoice.IntSelectListener;
import app.invoice.InvoiceChosenListener;
import app.invoice.InvoiceEditFragment;
import app.invoice.PaymentTypeListener;
import app.invoice.UnfinishedInvoice;
import app.invoice.UnfinishedInvoiceDialogFragment;
import app.navigation.BaseHelpActivity;
import app.navigation.ItemActionListener;
import app.navigation.TextViewHolder;
import app.order.detail.OrderItemDetailsFragment;
import app.order.detail.PartnerPickResultCallback;
import app.orders.ConfigurableListAdapter;
import app.orders.InvoiceListAdapter;
import app.orders.InvoiceNumberViewHolder;
import app.orders.InvoiceRowViewHolder;
import app.orders.OrderItemViewHolder;
import app.orders.OrderViewHolder;
import app.payment.ui.CheckedTextViewHolder;
import app.payment.ui.PaymentTypeViewHolder;
import app.payment.ui.PositionListener;
import app.product.ProductListAdapter;
import app.product.ProductSearchRow;
import app.product.ProductViewHolder;
import app.product3.ItemViewHolder;
import app.product3.ProductSelectionListener;
import app.product3.ResultDispatcher;
import app.ui.settings.CheckedItemHolder;
import app.util.ViewUtil;
import org.greenrobot.eventbus.EventBus;
import fiscal.rs.RsPrinterAdapter;
import licensing.SecurityArea;

import eu.ralsaren.pantheonra.cloud.types.DeviceLicenseInfo;
import eu.ralsaren.pantheonra.entity.Document;
import eu.ralsaren.pantheonra.entity.DocumentItem;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;
import eu.ralsaren.pantheonra.view.journal.JournalActivity;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;
import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;
import eu.ralsaren.pantheonra.view.order.orderinvoice.OrderInvoiceActivity;
import eu.ralsaren.pantheonra.view.order.orders.OrderActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.scan.DocumentScanDetailActivity;
import eu.ralsaren.pantheonra.view.scan.DocumentScanListActivity;
import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryActivity;
import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryDetailActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import si.a1.blagajna.R;

/**
 * The three fields are final and set only in the constructor, so a listener keeps the same
 * adapter, bound object and branch for its whole life.
 */
public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Branch code read by onClick. Values 0 to 18 have their own case, and any other value falls
     * through to the payment-type branch at the end.
     */
    public final int kind;
    /**
     * The adapter whose row was clicked. Each branch casts it to the concrete adapter type that
     * branch expects, so pairing a kind with the wrong adapter fails with ClassCastException at
     * click time.
     */
    public final androidx.recyclerview.widget.RecyclerView.Adapter target;
    /**
     * For most kinds this is the row's view holder, whose current adapter position is read at
     * click time; for kinds 5, 6 and 17 it is the bound Journal, Inventory or UnfinishedInvoice
     * itself.
     */
    public final Object data;

    @Override
    public final void onClick(View caller) {
        // kind selects which adapter and holder pair this listener serves
        switch (kind) {
            case 0: {
                ImageViewHolder holder = (ImageViewHolder) data;
                ItemListAdapter leader = (ItemListAdapter) target;
                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the holder is not
                // tied to a position, for example just after its row was removed, so such a click
                // is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == -1) {
                    return;
                }
                Object item = null;
                int size = leader.source.size();
                // The bounds check guards against a stale position: with three items, position 3
                // leaves item null and the click ends below.
                if (0 <= pos && pos < size) {
                    item = leader.source.get(pos);
                }
                if (item == null) {
                    return;
                }
                // The hosting fragment is reached through the adapter's toIds field; without it
                // there is nowhere to store the selection or to host the dialog.
                FragmentRef ref = (FragmentRef) leader.toIds;
                if (ref == null) {
                    return;
                }
                DocumentScanFragment carrier = ref.fragment;
                // The clicked scan's id is recorded on the fragment, and the same Long is narrowed
                // to int for the image lookup below.
                carrier.scannedItemId = ((DocumentItem) item).id;

                // queryOne returns the stored image location as a string, which Uri.parse turns
                // into the source for the preview ImageView.
                String imgUri = DocumentItem.queryOne(carrier.scannedItemId.intValue());
                FragmentActivity context = carrier.getActivity();

                final Dialog imgPreview = new Dialog(context);
                // requestWindowFeature must run before setContentView, because a window's features
                // cannot change once content has been added; the transparent background leaves
                // only the image visible.
                imgPreview.requestWindowFeature(Window.FEATURE_NO_TITLE);
                imgPreview.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                context = carrier.getActivity();
                ImageView imgWidget = new ImageView(context);
                imgWidget.setImageURI(Uri.parse(imgUri));
                imgWidget.setOnTouchListener(new RepeatTouchListener(imgPreview, 0));

                imgPreview.setContentView(imgWidget);
                // The dialog window otherwise wraps its content, so it is stretched here to fill
                // the screen.
                imgPreview.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imgPreview.show();
                return;
            }
            case 1: {
                DocumentViewHolder holder = (DocumentViewHolder) data;
                RecordListAdapter leader = (RecordListAdapter) target;
                int pos = holder.getAdapterPosition();
                if (pos == -1) {
                    return;
                }
                Object item = null;
                List source = (List) leader.items;
                int size = source.size();
                if (0 <= pos && pos < size) {
                    item = source.get(pos);
                }
                if (item == null) {
                    return;
                }
                // The adapter's extra field holds the dispatcher whose target is the list
                // activity; with no dispatcher the click does nothing.
                DispatchingListener listener = (DispatchingListener) leader.extra;
                if (listener != null) {
                    DocumentScanListActivity target = (DocumentScanListActivity) listener.target;
                    // Opens the detail screen for the clicked document's id, with the list
                    // activity as the launching context.
                    DocumentScanDetailActivity.launch(((Document) item).id, target, false);
                }
                return;
            }
            case 2: {
                ProductViewHolder holder = (ProductViewHolder) data;
                ProductListAdapter leader = (ProductListAdapter) target;
                Product product = holder.item.product;
                // A direct listener takes precedence. The selection is broadcast over EventBus
                // only when no listener is set.
                if (leader.listener != null) {
                    leader.listener.onProductSelected(product);
                } else {
                    // The raw holder item is posted first, then a ProductSearchRow. EventBus
                    // matches subscribers by event type, so each kind of subscriber receives its
                    // own event.
                    EventBus.getDefault().post(holder.item);

                    // Post the product with its default quantity
                    MoneyAmount qty = product.default_quantity;
                    // A product whose default_quantity is null is posted with a row whose detail
                    // is MoneyAmount.ONE.
                    if (qty == null) {
                        qty = MoneyAmount.ONE;
                    }
                    ProductSearchRow result = new ProductSearchRow();
                    result.product = product;
                    result.detail = qty;
                    EventBus.getDefault().post(result);
                }
                return;
            }
            case 3: {
                TextItemViewHolder holder = (TextItemViewHolder) data;
                app.adapters.InvoiceListAdapter leader = (app.adapters.InvoiceListAdapter) target;
                int pos = holder.getAdapterPosition();
                if (pos == -1) {
                    return;
                }
                Object item = null;
                List source = leader.items;
                int size = source.size();
                if (0 <= pos && pos < size) {
                    item = source.get(pos);
                }
                if (item == null) {
                    return;
                }
                // The dispatcher's own kind decides what the clicked string means to its owner.
                DispatchingListener listener = (DispatchingListener) leader.callback;
                if (listener != null) {
                    String _item = (String) item;
                    int itemId = listener.kind;
                    Object owner = listener.target;
                    switch (itemId) {
                        // Any dispatcher kind other than 27 treats the owner as the IP selection
                        // dialog. The chosen string is written into errorMessage before onPositive
                        // fires, so the listener sees the new value, and the dialog is dismissed
                        // afterwards.
                        default: {
                            SelectIpDialogFragment dialog = (SelectIpDialogFragment) owner;
                            dialog.errorMessage = _item;
                            dialog.listener.onPositive(dialog);
                            dialog.dismiss();
                            return;
                        }
                        case 27: {
                            // Kind 27 finishes the device list screen, passing the clicked string
                            // back as a device address.
                            DeviceListActivity.finishWithDeviceAddress((DeviceListActivity) owner, _item);
                            return;
                        }
                    }
                }
                return;
            }
            case 4: {
                CheckedItemHolder holder = (CheckedItemHolder) data;
                RecordListAdapter leader = (RecordListAdapter) target;
                // extra holds the set of selected user ids, which is toggled in place.
                HashSet items = (HashSet) leader.extra;
                List source = (List) leader.items;
                int pos = holder.getAdapterPosition();
                // One combined condition stands in for the separate early returns used in other
                // branches; a stale or out-of-range position does nothing.
                if (pos != -1 && pos >= 0 && pos < source.size()) {
                    User user = (User) source.get(pos);
                    Long id = user.id;
                    // Users without an id cannot be toggled. Example: if the set holds 5, clicking
                    // user 5 removes it, while clicking user 7 adds 7.
                    if (id != null) {
                        boolean containsKey = items.contains(id);
                        Long id_item = user.id;
                        if (containsKey) {
                            items.remove(id_item);
                        } else {
                            items.add(id_item);
                        }
                        // Rebinds only this row so its checked state matches the updated set.
                        leader.notifyItemChanged(pos);
                    }
                }
                return;
            }
            case 5: {
                ListAdapter2 leader = (ListAdapter2) target;
                // Here data is the Journal bound to the row rather than a holder, so no position
                // lookup happens.
                Journal item = (Journal) data;
                Intent intent = null;
                DispatchingListener listener = (DispatchingListener) leader.data;
                // Open the journal close screen
                if (listener != null) {
                    JournalActivity activity = (JournalActivity) listener.target;
                    Boolean bool = Boolean.TRUE;
                    // Without JOURNAL_CLOSE permission the click does nothing and shows no
                    // message. With it, a null journal gets the unknown-register toast instead of
                    // opening the screen.
                    if (ViewUtil.checkPermission(SecurityArea.JOURNAL_CLOSE)) {
                        if (item == null) {
                            ViewUtil.showShortToast(R.string.toast_unknown_register);
                        } else {
                            item.isOpen();
                            Context context = activity.getApplicationContext();
                            intent = new Intent(context, JournalCloseActivity.class);
                            // The close screen receives the journal id and x_report set to TRUE.
                            intent.putExtra("journal_id", item.id);
                            intent.putExtra("x_report", bool);
                            activity.startActivity(intent);
                        }
                    }
                }

                return;
            }
            case 6: {
                InventoryAdapter adapter = (InventoryAdapter) target;
                // data is the bound Inventory; nothing happens if it or the dispatcher is null.
                Inventory item = (Inventory) data;
                Intent intent = null;
                DispatchingListener listener = (DispatchingListener) adapter.listener;
                if (listener != null && item != null) {
                    InventoryActivity activity = (InventoryActivity) listener.target;
                    long id = item.id;
                    intent = new Intent(activity, InventoryDetailActivity.class);
                    // The detail screen receives the help string resource id and the inventory id
                    // as extras.
                    intent.putExtra("helpURL", R.string.help_inventory);
                    intent.putExtra("inventoryId", id);
                    activity.startActivity(intent);
                }
                return;
            }
            case 7: {
                EntityViewHolder holder = (EntityViewHolder) data;
                EntityAdapter leader = (EntityAdapter) target;
                List source = leader.items;
                // The click is forwarded with position and entity; with no listener set, the
                // position is never read.
                EntityClickListener listener = (EntityClickListener) leader.clickListener;
                if (listener != null) {
                    int pos = holder.getAdapterPosition();
                    if (pos != -1 && pos >= 0 && pos < source.size()) {
                        listener.onEntityClick(pos, (Entity) source.get(pos));
                    }
                }
                return;
            }
            case 8: {
                InvoiceNumberViewHolder holder2 = (InvoiceNumberViewHolder) data;
                app.adapters.InvoiceListAdapter adapter = (app.adapters.InvoiceListAdapter) target;
                int position = holder2.getAdapterPosition();
                if (position == -1) {
                    return;
                }
                Invoice item = null;
                // The position comes from the clicked holder, but the invoice is looked up in the
                // adapter held by the fragment that owns the dispatcher.
                OrderItemDetailsFragment leader2 = (OrderItemDetailsFragment) ((DispatchingListener) adapter.callback).target;
                app.adapters.InvoiceListAdapter adapter2 = leader2.adapter;
                if (position >= 0 && position < adapter2.invoices.size()) {
                    item = (Invoice) adapter2.invoices.get(position);
                }
                if (item == null) {
                    return;
                }
                // Editable invoices open by id in the cash register screen; any other invoice
                // opens in the bill review screen.
                boolean editable = item.isEditable();
                BaseHelpActivity helpActivity = leader2.activity;
                Long id = item.id;
                if (editable) {
                    CashRegisterActivity.launchWithInvoice(helpActivity, id);
                } else {
                    BillReviewActivity.openInvoice(id, helpActivity, false);
                }
                return;
            }
            case 9: {
                InvoiceRowViewHolder holder = (InvoiceRowViewHolder) data;
                InvoiceListAdapter adapter = (InvoiceListAdapter) target;
                int pos = holder.getAdapterPosition();
                if (pos == -1) {
                    return;
                }
                Object item = null;
                // The activity is reached through the adapter's listener, and the invoice comes
                // from the activity's own adapter list at the clicked position.
                OrderInvoiceActivity activity = (OrderInvoiceActivity) adapter.listener.target;
                ArrayList source = activity.adapter.invoices;
                int size = source.size();
                if (0 <= pos && pos < size) {
                    item = (Invoice) source.get(pos);
                }
                if (item == null) {
                    return;
                }
                // A new printer adapter is built around the chosen invoice on every click.
                RsPrinterAdapter printer = new RsPrinterAdapter(item, 13);
                try {
                    printer.openInvoice(activity);
                } catch (CloudJsonException ex) {
                    Log.debugWithException("OrderInvoiceActivity", "Unable to open invoice", ex);
                    ViewUtil.showShortToastText(ex.getLocalizedMessage());
                }
                return;
            }
            case 10: {
                OrderItemViewHolder holder = (OrderItemViewHolder) data;
                ConfigurableListAdapter adapter = (ConfigurableListAdapter) target;
                int pos = holder.getAdapterPosition();
                if (pos == -1) {
                    return;
                }
                // The order detail activity is reached through the adapter's pendingAction
                // callback; the activity's current itemAdapter, not the clicked adapter, supplies
                // the item.
                OrderDetailActivity activity = ((PartnerPickResultCallback) adapter.pendingAction).activity;

                // Ends if the activity has no item adapter yet or if the position is outside that
                // adapter's list.
                if (activity.itemAdapter == null || pos < 0 || pos >= activity.itemAdapter.items.size()) {
                    return;
                }
                ConfigurableListAdapter currentAdapter = activity.itemAdapter;
                OrderItem orderItem = null;
                if (pos >= 0 && pos < currentAdapter.items.size()) {
                    orderItem = (OrderItem) currentAdapter.items.get(pos);
                }
                if (orderItem == null) {
                    return;
                }
                // Delivered items show OrderItemDetailsFragment; every other item goes to the
                // editor path below.
                if (orderItem.isDelivered()) {
                    Long id = orderItem.id;
                    // One static fragment instance is created on first use and then reused. Its
                    // orderItem is reloaded by id on each click before the fragment is shown with
                    // tag invoice.
                    if (OrderItemDetailsFragment.instance == null) {
                        OrderItemDetailsFragment.instance = new OrderItemDetailsFragment();
                    }
                    OrderItemDetailsFragment.instance.orderItem = OrderItem.get(id.longValue());

                    OrderItemDetailsFragment.instance.show(activity.getSupportFragmentManager(), "invoice");
                } else {
                    if ("editState".equals(activity.state)) {
                        // A second click on the selected item closes the editor
                        Long itemId = orderItem.id;
                        // A null id never matches. When the ids match, the selection is cleared,
                        // the fragment now in fragmentContainer is passed to onFragmentSelected,
                        // and the click ends without opening a new editor.
                        if (itemId != null && itemId.equals(activity.selectedOrderId)) {
                            activity.selectItem(null);
                            activity.onFragmentSelected(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
                            return;
                        }
                    }
                    // Otherwise the item is selected, and a new InvoiceEditFragment in order mode
                    // replaces the container's content; the static instance field is pointed at
                    // that fragment.
                    activity.selectItem(orderItem.id);
                    FragmentManager supportFT = activity.getSupportFragmentManager();
                    FragmentTransaction aVar = supportFT.beginTransaction();
                    InvoiceEditFragment f = InvoiceEditFragment.newInstance(orderItem.id, true);
                    InvoiceEditFragment.instance = f;
                    f.orderMode = true;
                    aVar.replace(R.id.fragmentContainer, f, null);
                    // commitAllowingStateLoss lets the replacement go through even after the
                    // activity has saved its state, where commit would throw
                    // IllegalStateException; the change can then be lost on restore.
                    aVar.commitAllowingStateLoss();
                    // The state is set only after the transaction, so the next click on the same
                    // item finds editState and takes the deselect path above. The state container
                    // is then switched to the editState views.
                    activity.state = "editState";
                    ViewGroup container = activity.stateContainer;
                    CloudUtil.showOnlyTag(container, "editState");
                }
                return;
            }
            case 11: {
                OrderViewHolder holder = (OrderViewHolder) data;
                RecordListAdapter leader = (RecordListAdapter) target;
                int pos = holder.getAdapterPosition();
                if (pos == -1) {
                    return;
                }
                Order item = null;
                // The order list activity comes from the dispatcher in extra, and the order is
                // read from that activity's adapter sourceList at the clicked position.
                OrderActivity activity = (OrderActivity) ((DispatchingListener) leader.extra).target;
                RecordListAdapter adapter = activity.adapter;
                if (pos >= 0 && pos < ((ArrayList) adapter.sourceList).size()) {
                    item = (Order) ((ArrayList) adapter.sourceList).get(pos);
                }
                if (item == null) {
                    return;
                }
                Long id = item.id;
                OrderDetailActivity.open(activity, id);
                return;
            }
            case 12: {
                TextViewHolder holder = (TextViewHolder) data;
                InventoryAdapter leader = (InventoryAdapter) target;
                int pos = holder.getAdapterPosition();
                if (pos == -1) {
                    return;
                }
                // getItem does the lookup here, and a null result ends the click.
                Object item = leader.getItem(pos);
                if (item == null) {
                    return;
                }
                ((SelectionState) leader.differ).selectAt(pos, leader, leader.items);
                // The selection held in the adapter's differ field is updated before the item
                // action listener, if any, receives the position and item.
                ItemActionListener listener = (ItemActionListener) leader.listener;
                if (listener != null) {
                    listener.onItemAction(pos, item);
                }
                return;
            }
            case 13: {
                InvoiceItemViewHolder holder = (InvoiceItemViewHolder) data;
                InvoiceItemAdapter leader = (InvoiceItemAdapter) target;
                int pos = holder.getAdapterPosition();
                if (pos == -1) {
                    return;
                }
                // Only the clicked position is passed to the adapter's listener.
                leader.listener.onItemSelected(pos);
                return;
            }
            case 14: {
                TerminalViewHolder holder = (TerminalViewHolder) data;
                RecordListAdapter leader = (RecordListAdapter) target;
                int pos = holder.getAdapterPosition();
                if (pos == -1) {
                    return;
                }
                DeviceLicenseInfo info = null;
                List source = (List) leader.items;
                int size = source.size();
                if (0 <= pos && pos < size) {
                    info = (DeviceLicenseInfo) source.get(pos);
                }
                if (info == null) {
                    return;
                }
                DispatchingListener listener = (DispatchingListener) leader.extra;
                if (listener != null) {
                    Fragment fragment = (LicenseDetailFragment) listener.target;
                    // When QueryHelpers.H reports is_master_device, a long toast shows the tax
                    // number from the company_oib config entry and this license's password as the
                    // device code; otherwise a warning toast is shown.
                    if (QueryHelpers.H("is_master_device")) {
                        String taxLabel = fragment.getString(R.string.label_tax_number);
                        ViewUtil.showLongToastMessage(taxLabel + ": " + ConfigStore.getString("company_oib") + "\n"
                                + fragment.getString(R.string.label_device_code) + ": " + info.password);
                    } else {
                        ViewUtil.showLongToast(R.string.toast_registration_info_warning);
                    }
                }
                return;
            }
            case 15: {
                ItemViewHolder holder = (ItemViewHolder) data;
                ConfigurableListAdapter leader = (ConfigurableListAdapter) target;
                List source = (List) leader.source;
                // Same pattern as kind 7: the product selection listener gets position and product
                // only when it is set and the position is in range.
                ProductSelectionListener listener = (ProductSelectionListener) leader.extra;
                if (listener != null) {
                    int pos = holder.getAdapterPosition();
                    if (pos != -1 && pos >= 0 && pos < source.size()) {
                        listener.onProductSelected(pos, (Product) source.get(pos));
                    }
                }
                return;
            }
            case 16: {
                app.invoice.TextViewHolder holder = (app.invoice.TextViewHolder) data;
                InventoryAdapter leader = (InventoryAdapter) target;
                int pos = holder.getAdapterPosition();
                if (pos == -1) {
                    return;
                }
                // The adapter marks the row as selected before the IntSelectListener in its
                // listener field is told the position.
                leader.selectItem(pos);
                ((IntSelectListener) leader.listener).onItemSelected(pos);
                return;
            }
            case 17: {
                // data is the UnfinishedInvoice bound to the row, so the chosen invoice is fixed
                // when this listener is created.
                UnfinishedInvoice item = (UnfinishedInvoice) data;
                RecordListAdapter leader = (RecordListAdapter) target;
                ResultDispatcher listener = (ResultDispatcher) leader.extra;
                if (listener != null) {
                    UnfinishedInvoiceDialogFragment fragment = (UnfinishedInvoiceDialogFragment) listener.owner;
                    InvoiceChosenListener fragmentListener = fragment.listener;
                    // The dialog is dismissed only after its listener has received the invoice id;
                    // with no listener set, the dialog stays open.
                    if (fragmentListener != null) {
                        fragmentListener.onInvoiceChosen(item.invoiceId);
                        fragment.dismiss();
                    }
                }
                return;
            }
            case 18: {
                CheckedTextViewHolder holder = (CheckedTextViewHolder) data;
                RecordListAdapter leader = (RecordListAdapter) target;
                List source = (List) leader.items;
                int pos = holder.getAdapterPosition();
                if (pos == -1) {
                    return;
                }
                User item = null;
                int size = source.size();
                if (0 <= pos && pos < size) {
                    item = (User) source.get(pos);
                }
                if (item == null) {
                    return;
                }
                ((SelectionState) leader.sourceList).selectAt(pos, leader, source);
                // The selection in sourceList is updated first. The payment activity's view model
                // then receives the chosen user, with true as the second argument.
                PaymentTypeListener listener = (PaymentTypeListener) leader.extra;
                if (listener != null) {
                    listener.activity.viewModel.setUser(item, true);
                }
                return;
            }
            default: {
                // Any kind not matched above lands here and is treated as a payment-type row; only
                // the position is forwarded, and no item is read.
                PaymentTypeViewHolder holder = (PaymentTypeViewHolder) data;
                ConfigurableListAdapter leader = (ConfigurableListAdapter) target;
                PositionListener listener = (PositionListener) leader.pendingAction;
                if (listener != null) {
                    int pos = holder.getAdapterPosition();
                    if (pos == -1) {
                        return;
                    }
                    listener.onPositionSelected(pos);
                }
                return;
            }
        }

    }

    /**
     * Parameters come in the order adapter, bound object, kind, which differs from the field
     * order.
     */
    public ActionClickListener2(androidx.recyclerview.widget.RecyclerView.Adapter target, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }
}
