/*
 * Edits one order. It opens an existing order by id or creates and saves a new customer order,
 * lists its items and lets products be added from a browse fragment. The string field state names
 * which container view is shown, "defaultState" or "browseState". Every change to it is followed
 * by CloudUtil.showOnlyTag so the field and the screen stay in step, and it survives recreation
 * through the saved bundle. Delivery, printing and PDF export each start an OrderDeliveryTask on
 * the IO runner with their own increasing request number. Confirmation dialogs are routed back by
 * their fragment tags in onDateRangeConfirmed.
 */
package eu.ralsaren.pantheonra.view.order.orderdetail;

import androidx.appcompat.app.ActionBar;

import androidx.activity.result.contract.ActivityResultContracts;

import app.adapters.IdProvider;
import app.asynctask.UiTaskRunner;
import app.fiscal3.CloudUtil;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.dialog.DialogShowListener;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.dialog.YesNoDialogListener;
import app.enums.DocumentType2;
import app.enums.OrderType;
import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;
import app.invoice.InvoiceEditListener;
import app.invoice.ProductBrowseFragment;
import app.invoice.ProductSelectionListener;
import app.logic.BusinessHelper;
import app.navigation.ActionCallbacks;
import app.navigation.BaseHelpActivity;
import app.navigation.FragmentListener;
import app.order.detail.ConfirmClickListener;
import app.order.detail.OrderDeliveryTask;
import app.order.detail.OrderPropertiesFragment;
import app.order.detail.PartnerPickResultCallback;
import app.orders.ConfigurableListAdapter;
import app.solver.StringUtil;
import app.task.TaskRunner;
import app.util.ViewUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductPart;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.order.orderinvoice.OrderInvoiceActivity;

import licensing.SecurityArea;

import registry.DismissListener;

import si.a1.blagajna.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class OrderDetailActivity extends BaseHelpActivity implements ActionCallbacks, ProductSelectionListener, FragmentListener, InvoiceEditListener, YesNoDialogListener {
    /**
     * Item selection for the adapter. Holds the id of the selected order item, which can also be
     * stored while that item is not yet in the list.
     */
    public static final int REQUEST_CODE = 0;
    public ConfigurableListAdapter itemAdapter;
    public RecyclerView itemList;
    public Order order;
    public Long selectedOrderId;
    public TextView totalView;
    public final CloudUtil stateManager = CloudUtil.getInstance();
    public ViewGroup stateContainer;
    public String state = "defaultState";
    public final UiTaskRunner taskRunner = UiTaskRunner.INSTANCE;
    /**
     * These three counters give each print, PDF or delivery request a number that goes up by one
     * per call, starting at 1. The number is passed to the OrderDeliveryTask for that request.
     */
    public int printRequestCount = 0;
    public int pdfRequestCount = 0;
    public int deliveryRequestCount = 0;
    /**
     * Set when a print export starts, and blocks further print requests while true. It is volatile
     * so a write from another thread is visible here.
     */
    public volatile boolean exportPending;

    public OrderDetailActivity() {

        // AndroidX needs activity-result registration before the activity is started, so it is
        // done at construction.
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PartnerPickResultCallback(this));
    }

    public static void open(Context activity, Long orderId) {
        if (!ViewUtil.checkPermission(SecurityArea.ORDER)) {
            return;
        }
        Intent showOrderDetailsActivity = new Intent(activity.getApplicationContext(), OrderDetailActivity.class);
        // helpURL carries a string resource id, not text. orderId is added only when known; with
        // no orderId, onCreate creates a new order.
        showOrderDetailsActivity.putExtra("helpURL", R.string.help_order_detail);
        if (orderId != null) {
            showOrderDetailsActivity.putExtra("orderId", orderId);
        }
        activity.startActivity(showOrderDetailsActivity);
    }

    @Override
    public final Invoice getInvoice() {
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            // Mask 8 is ActionBar.DISPLAY_SHOW_TITLE with value 0, so only the title display is
            // switched off.
            actionbar.setDisplayOptions(0, 8);
        }
        setContentView(R.layout.activity_order_detail);
        this.stateContainer = findViewById(R.id.statecontainer);
        Long orderId = null;
        if (savedInstanceState != null) {
            // getLong returns 0 when the key is absent. onSaveInstanceState writes orderId only
            // for an order that has an id, so a restored activity can look up id 0.
            orderId = Long.valueOf(savedInstanceState.getLong("orderId"));
            this.state = savedInstanceState.getString("state");
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("orderId")) {
                    orderId = Long.valueOf(extras.getLong("orderId"));
                }
            }
        }
        FragmentManager fragmentTransaction = getSupportFragmentManager();
        fragmentTransaction.getClass();
        FragmentTransaction fragTransaction = fragmentTransaction.beginTransaction();
        fragTransaction.replace(R.id.invoiceBrowseFragment, ProductBrowseFragment.newInstance(0), null);
        // commitAllowingStateLoss lets this run even after state was saved, but the transaction
        // may then be lost on recreation.
        fragTransaction.commitAllowingStateLoss();
        if (orderId != null) {
            Order order = Order.get(orderId.longValue());
            this.order = order;
        } else {
            try {
                OrderType orderType = OrderType.ORDER_CUSTOMER;
                // A new order is saved at once so it has an id, which delivery, export and saving
                // state all need. If saving fails, a toast is shown and the activity finishes.
                this.order = QueryHelpers.newCustomerOrder();
                this.order.saveAndCommit();
            } catch (CloudJsonException e) {
                e.printStackTrace();
                ViewUtil.showShortToastMessage("ERROR CREATING NEW ORDER");
                finish();
            }
        }
        this.stateManager.getClass();
        CloudUtil.showOnlyTag(this.stateContainer, this.state);
        this.itemList = findViewById(R.id.listViewItems);
        this.itemList.setLayoutManager(new LinearLayoutManager(this.itemList.getContext()));
        // The adapter gets a copy of the order's items, so later changes to the order are not seen
        // until the view is refreshed.
        this.itemAdapter = new ConfigurableListAdapter(this, new ArrayList<>(this.order.getOrderItems()));
        this.itemAdapter.pendingAction = new PartnerPickResultCallback(this);
        this.itemList.setAdapter(this.itemAdapter);
        // On a fresh start selectedOrderId is still null here, so this clears any selection.
        selectItem(this.selectedOrderId);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.getClass();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.invoiceBrowseFragment, ProductBrowseFragment.newInstance(0), null);
        transaction.commitAllowingStateLoss();
        this.totalView = findViewById(R.id.total);
        refreshView();
    }

    public final void deliverOrder(DocumentType2 documentType) {
        // A partially deliverable order gets a two-button dialog: positive (-1) for partial
        // delivery and negative (-2) for the whole order, with the same document type passed to
        // both listeners. Any other order gets a yes/no dialog. Its tag must match one of the tags
        // checked in onDateRangeConfirmed for confirmation to start delivery.
        if (this.order.isPreparedForPartialDelivery()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(R.string.label_partial_delivery);
            alertDialog.setMessage(getString(documentType == DocumentType2.INVOICE ? R.string.label_partial_delivery_question : R.string.label_partial_delivery_internal_question));
            alertDialog.setButton(-1, getString(R.string.label_partial_delivery), new ConfirmClickListener(this, documentType, 0));
            alertDialog.setButton(-2, getString(R.string.label_whole_order), new ConfirmClickListener(this, documentType, 1));
            alertDialog.setOnShowListener(new DialogShowListener(this, alertDialog, 1));
            alertDialog.show();
            return;
        }
        YesNoDialogFragment.newInstance(null, getString(documentType == DocumentType2.INVOICE ? R.string.toast_order_invoiced : R.string.toast_order_invoiced_internal_document)).show(getSupportFragmentManager(), documentType == DocumentType2.INVOICE ? "order_delivered_dialog" : "order_delivered_internal_dialog");
    }

    public final void selectItem(Long invoiceItemId) {
        this.selectedOrderId = invoiceItemId;
        ConfigurableListAdapter adapter = this.itemAdapter;
        if (adapter != null) {
            // The selection state holds the IdProvider in first, the pending id in second and the
            // selected index in position.
            androidx.room.SelectionState selection = (androidx.room.SelectionState) adapter.selectionState;
            List items = adapter.items;
            if (invoiceItemId == null) {
                selection.select(-1, null, adapter);
                return;
            }
            long targetId = invoiceItemId.longValue();
            IdProvider provider = (IdProvider) selection.first;

            int selectedPosition = -1;
            int i = 0;
            while (true) {
                if (i >= items.size()) {
                    break;
                } else if (Long.valueOf(targetId).equals(provider.getItemId(items.get(i)))) {
                    selectedPosition = i;
                    break;
                } else {
                    i++;
                }
            }

            // Item not in the list yet: remember the id so it can be selected later
            if (selectedPosition == -1) {
                selection.second = Long.valueOf(targetId);
                selection.position = -1;
            } else {
                selection.select(selectedPosition, Long.valueOf(targetId), adapter);
            }
        }
    }

    @Override
    public final void onConfirm() {
        // Clears the selection and switches to the browse view. onDismiss first rebuilds the menu
        // and refreshes the list.
        onDismiss();
        selectItem(null);
        this.state = "browseState";
        ViewGroup viewGroup = this.stateContainer;
        this.stateManager.getClass();
        CloudUtil.showOnlyTag(viewGroup, "browseState");
    }

    @Override
    public final void onInvoiceChanged() {

    }

    @Override
    public final void onResultReady(androidx.emoji2.text.Quadruple emojiCompatInfo) {

    }

    @Override
    public final void addItem(InvoiceItem invoiceItem) {
        // Copies an invoice item into an order item field by field. invoice_id becomes order_id,
        // invoice_item_uid becomes order_item_uid, and quantityToBeDelivered becomes
        // quantityToDeliver. The view is refreshed after the order is updated.
        OrderItem orderItem = new OrderItem();
        orderItem.id = invoiceItem.id;
        orderItem.order_id = invoiceItem.invoice_id;
        orderItem.order_item_uid = invoiceItem.invoice_item_uid;
        orderItem.product_id = invoiceItem.product_id;
        orderItem.tax_group_id = invoiceItem.tax_group_id;
        orderItem.product_name = invoiceItem.product_name;
        orderItem.quantity = invoiceItem.quantity;
        orderItem.original_price = invoiceItem.original_price;
        orderItem.original_price_fee = invoiceItem.original_price_fee;
        orderItem.original_price_with_tax = invoiceItem.original_price_with_tax;
        orderItem.original_price_commission = invoiceItem.original_price_commission;
        orderItem.price = invoiceItem.price;
        orderItem.price_with_tax = invoiceItem.price_with_tax;
        orderItem.discount_factor = invoiceItem.discount_factor;
        orderItem.total_price_with_tax = invoiceItem.total_price_with_tax;
        orderItem.tax_factor = invoiceItem.tax_factor;
        orderItem.measure_ref = invoiceItem.measure_ref;
        orderItem.anPrice = invoiceItem.anPrice;
        orderItem.acNote = invoiceItem.acNote;
        orderItem.quantity_delivered = invoiceItem.quantity_delivered;
        orderItem.quantityToDeliver = invoiceItem.quantityToBeDelivered;
        this.order.updateOrderItem(orderItem);
        refreshView();
    }

    @Override
    public final void onDismiss() {
        // invalidateOptionsMenu re-runs onCreateOptionsMenu, so menu visibility follows the
        // order's current delivery status.
        invalidateOptionsMenu();
        refreshView();
    }

    @Override
    public final void onDateRangeConfirmed(DialogFragment dialogFragment) {
        // Dispatch is by fragment tag. "delete_dialog" deletes the order with its dependants and
        // closes the screen. The two delivery tags start delivery without a PDF, as an invoice or
        // as an internal document.
        if (dialogFragment.getTag().equals("delete_dialog")) {
            this.order.deleteCascade();
            finish();
        } else if (dialogFragment.getTag().equals("order_delivered_dialog")) {
            deliver(false, DocumentType2.INVOICE);
        } else if (dialogFragment.getTag().equals("order_delivered_internal_dialog")) {
            deliver(false, DocumentType2.INTERNAL);
        }
    }

    @Override
    public final void onNegative(DialogFragment dialogFragment) {

    }

    @Override
    public final void onCancelled(DialogFragment dialogFragment) {

    }

    @Override
    public final void onFragmentSelected(Fragment fragment) {
        // The given fragment is removed if there is one. In every case the screen goes back to
        // defaultState.
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.getClass();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }
        this.state = "defaultState";
        ViewGroup container = this.stateContainer;
        this.stateManager.getClass();
        CloudUtil.showOnlyTag(container, "defaultState");
    }

    public final void deliver(boolean printPdf, DocumentType2 documentType) {
        // Needs a saved order with an id, or nothing happens. Example: the first delivery sets
        // deliveryRequestCount to 1 and passes 1 to the task. A progress dialog tagged
        // "order_delivery_progress" is shown before the IO task starts.
        if (this.order != null && this.order.id != null) {
            this.state = "defaultState";
            ViewGroup viewGroup = this.stateContainer;
            this.stateManager.getClass();
            CloudUtil.showOnlyTag(viewGroup, "defaultState");
            int requestNumber = this.deliveryRequestCount + 1;
            this.deliveryRequestCount = requestNumber;
            Long orderId = this.order.id;
            ProgressDialogFragment progress = ProgressDialogFragment.newInstance(null, getString(R.string.label_loading), false);
            progress.show(getSupportFragmentManager(), "order_delivery_progress");
            this.taskRunner.executeIo(new OrderDeliveryTask(this, orderId, printPdf, documentType, requestNumber));
        }

    }

    public final void exportDocument(boolean generatePdf) {
        // PDF requests always run. A print request runs only when exportPending is false, and it
        // then sets the flag, so a second print is dropped while the first is pending. Example:
        // print, print, pdf gives printRequestCount 1 and pdfRequestCount 1.
        if (this.order != null && this.order.id != null && (generatePdf || !this.exportPending)) {
            int requestNumber;
            if (generatePdf) {
                int i = this.pdfRequestCount + 1;
                this.pdfRequestCount = i;
                requestNumber = i;
            } else {
                this.exportPending = true;
                int i2 = this.printRequestCount + 1;
                this.printRequestCount = i2;
                requestNumber = i2;
            }
            this.taskRunner.executeIo(new OrderDeliveryTask(this, generatePdf, this.order.id, this.order.partner_id, requestNumber));
        }

    }

    public final void refreshView() {
        // runOnUiThread runs the refresh at once when called on the UI thread; from any other
        // thread it is posted to the UI thread.
        runOnUiThread(new TaskRunner(this, 14));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_order_detail, menu);
        MenuItem deliver = menu.findItem(R.id.menu_deliver);
        MenuItem deliverInternal = menu.findItem(R.id.menu_deliver_internal);
        MenuItem delete = menu.findItem(R.id.menu_delete);
        MenuItem browse = menu.findItem(R.id.menu_browse);
        MenuItem invoice = menu.findItem(R.id.menu_invoices);
        // Example: a partially delivered order still shows deliver, internal deliver and browse,
        // hides delete and shows invoices. A fully delivered order shows only invoices among these
        // five. The menu resource must contain all five ids.
        deliver.setVisible(!this.order.isDelivered());
        deliverInternal.setVisible(!this.order.isDelivered());
        delete.setVisible(!this.order.isDelivered() && !this.order.isPartiallyDelivered());
        browse.setVisible(!this.order.isDelivered());
        invoice.setVisible(this.order.isDelivered() || this.order.isPartiallyDelivered());
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_browse) {
            selectItem(null);
            this.state = "browseState";
            ViewGroup container = this.stateContainer;
            this.stateManager.getClass();
            CloudUtil.showOnlyTag(container, "browseState");
            return true;
        } else if (itemId == R.id.menu_delete) {
            YesNoDialogFragment.newInstance(null, getString(R.string.question_delete_order)).show(getSupportFragmentManager(), "delete_dialog");
            return true;
        } else if (itemId == R.id.menu_orderInfo) {
            Long orderId = this.order.id;
            // One static OrderPropertiesFragment is reused across openings. The order is reloaded
            // by id each time, so it shows the stored state rather than this activity's copy.
            if (OrderPropertiesFragment.current == null) {
                OrderPropertiesFragment.current = new OrderPropertiesFragment();
            }
            OrderPropertiesFragment.current.order = Order.get(orderId.longValue());
            OrderPropertiesFragment.current.show(getSupportFragmentManager(), "properties");
            return true;
        } else if (itemId == R.id.menu_print) {
            exportDocument(false);
            return true;
        } else if (itemId == R.id.menu_pdf) {
            exportDocument(true);
            return true;
        } else if (itemId == R.id.menu_invoices) {
            Long orderId = this.order.id;
            // When the INVOICE permission is denied, the event is still reported as handled and
            // nothing opens.
            if (!ViewUtil.checkPermission(SecurityArea.INVOICE)) {
                return true;
            }
            Intent showOrderInvoicesActivity = new Intent(getApplicationContext(), OrderInvoiceActivity.class);
            showOrderInvoicesActivity.putExtra("helpURL", R.string.help_order_invoices);
            if (orderId != null) {
                showOrderInvoicesActivity.putExtra("orderId", orderId);
            }
            startActivity(showOrderInvoicesActivity);
            return true;
        } else if (itemId == R.id.menu_deliver_internal) {
            deliverOrder(DocumentType2.INTERNAL);
            return true;
        } else if (itemId == R.id.menu_deliver) {
            deliverOrder(DocumentType2.INVOICE);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Returning to this screen refreshes both the menu and the item list.
        onDismiss();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Written before super, so these values are saved with the rest of the instance state.
        outState.putString("state", this.state);
        if (this.order != null && this.order.id != null) {
            outState.putLong("orderId", this.order.id);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onProductChosen(Product newProduct) {
        MoneyAmount tempQty = newProduct.default_quantity;
        // A missing default quantity, or one that is not above zero, becomes 1.
        if (tempQty == null || !tempQty.isGreaterThan(0)) {
            tempQty = MoneyAmount.ONE;
        }
        Date maxdate = FiscalConfig.croatiaDeadline;
        Order currentOrder = this.order;
        // Stays 3 when there is no order, or when the product is neither warehouse-tracked nor
        // composite, so no stock check applies.
        int stockStatus = 3;
        if (currentOrder != null) {
            Long defWarehouse = Partner.getMainWarehouseId();
            if (!newProduct.is_track_warehouse) {
                if (newProduct.is_composite) {
                    // A composite product is limited by the worst stock status of its tracked parts
                    Iterator it = newProduct.getProductParts().iterator();
                    while (true) {
                        if (it.hasNext()) {
                            Product subProduct = Product.get(((ProductPart) it.next()).child_product_id.longValue());
                            if (!subProduct.is_track_warehouse) {
                                continue;
                            } else {
                                // Each tracked part is checked against the requested quantity plus
                                // what this order already holds of it. Status 1 ends the loop at
                                // once. Status 2 is kept, but later parts are still checked and
                                // can still set 1.
                                int subStatus = BusinessHelper.getStockStatus(subProduct, tempQty.add(BusinessHelper.getOrderedQuantity(subProduct, currentOrder)), WarehouseItem.getWarehouseItem(defWarehouse, subProduct.id));
                                if (subStatus == 1) {
                                    stockStatus = subStatus;
                                    break;
                                } else if (subStatus == 2) {
                                    stockStatus = subStatus;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else {
                // A tracked product is checked against the requested quantity plus the quantity of
                // it already in this order, in the main warehouse.
                stockStatus = BusinessHelper.getStockStatus(newProduct, tempQty.add(BusinessHelper.getOrderedQuantity(newProduct, currentOrder)), WarehouseItem.getWarehouseItem(defWarehouse, newProduct.id));
            }
        }
        // The product is added unless the status's ordinal is 0 and the "warehouse_block_negative"
        // setting is on; in that case the not-enough-stock toast is shown. A failed add is logged
        // and shown as a toast, and the view is still refreshed.
        if (StringUtil.ordinal(stockStatus) != 0 || !ConfigStore.getBoolean("warehouse_block_negative")) {
            try {
                this.order.addOrMergeProduct(newProduct, tempQty, true);
            } catch (CloudJsonException e) {
                Log.d("OrderDetailController", "Error changing order item qty", e);
                ViewUtil.showShortToastMessage(e.getLocalizedMessage());
            }
            refreshView();
            TextView view = findViewById(R.id.total);
            String total = view.getText().toString();
            if (!TextUtils.isEmpty(total)) {
                // Ask the user to double-check an unusually large total
                String plainTotal = total.replace(",", "");
                // The total is read from the view's displayed text, with commas and the euro sign
                // removed. Example: "1,250,000.00 €" becomes "1250000.00", which is above
                // 999999.99, so the dialog is shown.
                if (new MoneyAmount(plainTotal.replace("\u20ac", "").trim()).isGreaterThan(new MoneyAmount("999999.99"))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.label_number_is_correct);
                    builder.setNegativeButton(R.string.dialog_ok, new DismissListener(1));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Dialog buttons exist only after show(), so they are tinted afterwards.
                    ViewUtil.tintDialogButtons(dialog, this, R.color.black);
                    return;
                }
                return;
            }
            return;
        }
        ViewUtil.showShortToastText(getString(R.string.toast_not_enough_stock));
    }
}
