/*
 * Edits one unfinished document of a DocumentType2 kind. It takes the type and invoice id from the
 * launch intent or saved state, loads or creates the Invoice, lists its items with a total, and
 * swaps a header editor, an item editor and a product browser into two containers. Product picks
 * and item edits change mInvoice and then call refreshTotal, which reloads the items, the total
 * and the menu. Delete and deliver are confirmed through tagged YesNoDialogFragments whose
 * callbacks dispatch by tag. Delivery runs in one database transaction, then either opens the
 * document or restarts the activity with a fresh one. The static starters check the type, the
 * permission and, for cash receipts, an open journal.
 */
package eu.ralsaren.pantheonra.view.register;

import app.holder.ErrorReporter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.emoji2.text.Quadruple;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.YesNoDialogFragment;
import app.dialog.YesNoDialogListener;

import app.invoice.InvoiceChosenListener;
import app.invoice.InvoiceDataFragment;
import app.invoice.InvoiceEditFragment;
import app.invoice.InvoiceEditListener;
import app.invoice.ProductBrowseFragment;
import app.invoice.ProductSelectionListener;
import app.invoice.UnfinishedInvoiceDialogFragment;

import app.logic.BusinessHelper;
import app.bill.InvoiceItemAdapter;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.database.DbSession;
import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;
import licensing.SecurityArea;
import app.navigation.ActionCallbacks;
import app.navigation.DefaultHelpActivity;
import app.navigation.FragmentListener;
import fiscal.rs.RsPrinterAdapter;
import app.product3.ActionClickListener;
import app.product3.ResultDispatcher;
import app.enums.DocumentType2;
import app.util.FormatUtils;
import app.util.ViewUtil;
import registry.DismissListener;
import org.greenrobot.eventbus.EventBus;
import app.print.PrinterSession;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.OrderItemLink;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import si.a1.blagajna.R;

public class IncomingInvoiceActivity extends DefaultHelpActivity implements InvoiceEditListener,
        ProductSelectionListener, InvoiceChosenListener,YesNoDialogListener,FragmentListener,ActionCallbacks {
    /**
     * Static, so it is shared by every instance. startNewInvoice sets it when it launches, and
     * this activity reuses it when it restarts itself after a delivery or a delete.
     */
    public static String helpUrl2;


    public DocumentType2 mInvoiceType;
    /**
     * Index of the selected item row, or INVALID_POSITION when no row is selected; change it only
     * through setActivatedPosition so the adapter highlight stays in step.
     */
    public int mActivatedPosition = AdapterView.INVALID_POSITION;
    /**
     * Stays -1 when neither the intent, the saved state nor a single unfinished invoice supplies
     * an id. onCreate passes it to Invoice.get and creates a new invoice when that returns null.
     */
    public long mInvoiceId = -1;
    public Invoice mInvoice;
    public InvoiceItemAdapter mInvoiceItemAdapter;
    /**
     * Counts the unfinished invoices of this type, plus one when the activity was launched with
     * "new_invoice"; it is saved and restored with the instance state.
     */
    public int mInvoiceCount = 0;
    public TextView mTotal;
    public View mInvoiceInfoEditFragment;
    public View mInvoiceBrowseFragment;
    public RecyclerView recyclerView;
    public EditText saveDevice;


    public final void showHeaderEditor() {

        // Reuses the tagged header fragment when one is attached, so a header already being edited
        // keeps its state instead of being rebuilt.
        InvoiceDataFragment listInputDataFragment
                = (InvoiceDataFragment) this.getSupportFragmentManager().findFragmentByTag("IncomingInvoiceData");
        if (listInputDataFragment == null) {
            listInputDataFragment = new InvoiceDataFragment();
        }

        FragmentManager fragmentTransaction = this.getSupportFragmentManager();

        FragmentTransaction backStackRecord;
        backStackRecord= fragmentTransaction.beginTransaction();
        backStackRecord.replace(R.id.invoiceInfoEditFragment, listInputDataFragment, "IncomingInvoiceData");
        backStackRecord.commit();

        // commit is asynchronous, so the fragment has a view only if it was already attached; the
        // invoice is assigned either way, and views are bound at once only when they exist.
        listInputDataFragment.invoice = mInvoice;
        if (listInputDataFragment.getView() != null) {
            listInputDataFragment.bindViews(listInputDataFragment.getView());
        }
    }

    public final void updateLinkedOrders(Invoice invoice) {
        // Only internal documents are tied to order items here; the check reads mInvoice, and the
        // one caller passes mInvoice itself.
        if (mInvoice.invoice_type == DocumentType2.INTERNAL) {

            Order updOrder = null;
            for (InvoiceItem invItem : invoice.getInvoiceItems()) {

                OrderItemLink orderItemLink = OrderItemLink.queryByInvoiceItemId(invItem.id);
                if (orderItemLink != null) {
                    // The order is resolved from the first item that has a link, so at most one
                    // order is recalculated even when later links point at other order items.
                    if (updOrder==null) {
                        OrderItem updOrderItem = OrderItem.get(orderItemLink.order_item_id);
                        updOrder =Order.get(updOrderItem.order_id);
                    }
                    orderItemLink.save();
                }

            }
            if (updOrder!=null) {
                // Delivered quantities are recalculated once, after every link has been saved,
                // rather than once per item.
                updOrder.recalculateDeliveredForAllItems();

            }

        }
    }

    public final void deliverInvoice() {
        // Records whether the transaction reached setTransactionSuccessful2, because only then may
        // the activity move on after endTransaction.
        boolean transactionCommited = false;
        // Marking the invoice delivered, numbering and dating it, saving it, updating the order
        // links and updating the warehouse all share one database transaction; endTransaction runs
        // in finally on both the success and the error path.
        DbSession.beginTransaction2();
        try {
            try {
                mInvoice.is_delivered = true;
                // The number is assigned before save, so the stored row carries it.
                mInvoice.makeInvoiceNumber();
                mInvoice.invoice_uts = new Date();
                // When no delivery date was entered, it defaults to the new invoice timestamp.
                if (mInvoice.delivery_uts==null) {
                    mInvoice.delivery_uts = mInvoice.invoice_uts;
                }
                mInvoice.save();
                updateLinkedOrders(mInvoice);
                // Cash receipts skip the warehouse update. Postable types update stock from the
                // invoice object, and the other types go through the incoming-invoice path by id.
                if (mInvoice.invoice_type != DocumentType2.CASH_RECEIPT) {
                    if (DocumentType2.isPostable(mInvoiceType)) {
                        BusinessHelper.updateWarehouseByInvoice(mInvoice);
                    }
                    else { // incoming invoice
                        BusinessHelper.updateWarehouseByInputInvoice(mInvoice.id);
                    }
                }
                DbSession.setTransactionSuccessful2();
                transactionCommited = true;
            }
            catch (CloudJsonException eDB) {
                Log.errorWithException("IncomingInvoiceActivity", "Error delivering and saving incoming invoice",eDB);
                ViewUtil.showLongToastText(eDB.getLocalizedMessage());
                // Only the in-memory delivered flag is reset; the number and timestamps set above
                // stay on mInvoice. Exceptions other than CloudJsonException propagate after the
                // finally block.
                mInvoice.is_delivered = false;
            }

        } finally {
            DbSession.endTransaction();
        }
        if (transactionCommited) {

            mInvoiceId = mInvoice.id;
            // Internal documents and cash receipts are opened through RsPrinterAdapter before the
            // activity closes. Every other type is replaced by a new blank document of the same
            // type.
            if ((mInvoiceType == DocumentType2.INTERNAL || mInvoiceType == DocumentType2.CASH_RECEIPT)) {
                try {
                    new RsPrinterAdapter(mInvoice, 13).openInvoice(this);
                } catch (CloudJsonException eDB) {
                    Log.debugWithException("IncomingInvoiceActivity", "Error opening just created internal document", eDB);
                    ViewUtil.showLongToastText(eDB.getLocalizedMessage());
                }
                finish();
            } else {
                startNewInvoice(this,mInvoiceType, helpUrl2);
                finish();
            }
        }

    }

    public final void showBrowseFragment() {

        // The selection is cleared first, so no item row stays highlighted while the browser
        // covers the item editor.
        setActivatedPosition(AdapterView.INVALID_POSITION);
        mInvoiceBrowseFragment.setVisibility(View.VISIBLE);
        mInvoiceInfoEditFragment.setVisibility(View.GONE);

        FragmentManager fragmentTransaction = this.getSupportFragmentManager();

        FragmentTransaction backStackRecord= fragmentTransaction.beginTransaction();


        int tabPosition;
        DocumentType2 invoiceType = mInvoice.invoice_type;
        // Cash receipts open the browser on tab 2 and every other type on tab 0; a new untagged
        // fragment is created on every call.
        if (invoiceType==DocumentType2.CASH_RECEIPT) {
            tabPosition=2;
            ProductBrowseFragment browseFragment = ProductBrowseFragment.newInstance(tabPosition);

            backStackRecord.replace(R.id.invoiceBrowseFragment, browseFragment, null);
        }
        else {
            tabPosition=0;
            ProductBrowseFragment browseFragment = ProductBrowseFragment.newInstance(tabPosition);
            backStackRecord.replace(R.id.invoiceBrowseFragment, browseFragment, null);
        }
        // Allowing state loss lets this run from menu or dialog callbacks after the state has been
        // saved, without throwing.
        backStackRecord.commitAllowingStateLoss();
        mActivatedPosition = AdapterView.INVALID_POSITION;
        setActivatedPosition(mActivatedPosition);
    }

    /**
     * The switch uses ordinals, so reordering DocumentType2 constants changes these titles. Ordinal
     * 5, or any ordinal above 6, keeps the current title.
     */
    public final void updateTitle() {
        // With no type from the intent or saved state, the incoming-invoice title is used.
        if (mInvoiceType == null) {
            setTitle(R.string.title_incoming_invoice);
        } else {
            switch (mInvoiceType.ordinal()) {
                case 0:
                    setTitle(R.string.title_bill);
                    break;
                case 1:
                    setTitle(R.string.title_incoming_invoice);
                    break;
                case 2:
                    setTitle(R.string.title_return_to_sender);
                    break;
                case 6:
                    setTitle(R.string.title_cash_receipt);
                    break;
                case 3:
                    setTitle(R.string.title_internal_document);
                    break;
                case 4:
                    setTitle(R.string.title_internal_document);
                    break;
            }
        }
    }

    /**
     * Rules: with no adapter it does nothing. INVALID_POSITION clears the highlight only when a
     * row is selected, and otherwise returns early. Out-of-range positions are stored as -1; for
     * example, position 7 with 5 items selects -1.
     */
    public final void setActivatedPosition(int position) {
        if (mInvoiceItemAdapter == null) {
            return;
        }
        if (position == AdapterView.INVALID_POSITION) {
            if (mActivatedPosition != AdapterView.INVALID_POSITION) {
                this.mInvoiceItemAdapter.selectPosition(position);
            } else {
                return;
            }
        } else  if (position <0 || position >=  mInvoiceItemAdapter.items.size() ) {
            // position out of range
            this.mInvoiceItemAdapter.selectPosition(-1);
            position=-1;
        } else {
            this.mInvoiceItemAdapter.selectPosition(position);

        }

        mActivatedPosition = position;
    }


    private void createNewInvoice() {
        // Falls back to INCOMING_INVOICE when no type was resolved.
        DocumentType2 typeOfNewInvoice=DocumentType2.INCOMING_INVOICE;
        if (mInvoiceType!=null) {
            typeOfNewInvoice =mInvoiceType;
        }
        Log.log(3, "IncomingInvoiceActivity", "createNewInvoice mInvoiceType="+mInvoiceType);
        Invoice emptyInvoice=null;
        try {
            emptyInvoice= com.bumptech.glide.QueryHelpers.newInvoice(typeOfNewInvoice);
        }
        catch (CloudJsonException eDB) {
            Log.errorWithException("IncomingInvoiceActivity", "createNewInvoice failed mInvoiceType=" + mInvoiceType,
                    eDB);


        }
        // mInvoice is left null when newInvoice threw, since emptyInvoice keeps its initial null.
        mInvoice=emptyInvoice;
    }

    public static void showItemEditor(IncomingInvoiceActivity activity, int position1) {

        // Nothing happens unless the adapter exists, returns an item for the position, and an
        // invoice is loaded.
        Entity itemToEdit = null;
        if (activity.mInvoiceItemAdapter != null) {
            itemToEdit = (Entity)  activity.mInvoiceItemAdapter.getItem(position1);
        }
        if (itemToEdit != null && activity.mInvoice!=null) {
            activity.mInvoiceBrowseFragment.setVisibility(View.GONE);
            activity.mInvoiceInfoEditFragment.setVisibility(View.VISIBLE);
            Fragment existingFragment =  activity.getSupportFragmentManager().findFragmentByTag("IncomingInvoiceData");
            // The existing IncomingInvoiceData fragment is removed in its own transaction, run at
            // once, before the item editor is added.
            if (existingFragment != null) {
                FragmentManager fragmentTransaction = activity.getSupportFragmentManager();

                FragmentTransaction backStackRecord;
                backStackRecord= fragmentTransaction.beginTransaction();
                backStackRecord.remove(existingFragment);
                backStackRecord.commitNowAllowingStateLoss();
            }

            FragmentManager fragmentTransaction = activity.getSupportFragmentManager();

            FragmentTransaction backStackRecord;
            backStackRecord= fragmentTransaction.beginTransaction();
            InvoiceEditFragment listInputStockFragment;
            // The per-item discount mode of the editor is enabled only for INCOMING_RETURN
            // documents.
            boolean isPerItemDiscount = activity.mInvoiceType==DocumentType2.INCOMING_RETURN;
            listInputStockFragment = InvoiceEditFragment.newInstance(itemToEdit.id, isPerItemDiscount);
            // Stored in a static field, so other code can reach the editor that is currently open.
            InvoiceEditFragment.instance = listInputStockFragment;
            listInputStockFragment.orderMode=false;


            // Added without a tag, so the next showHeaderEditor call finds no
            // "IncomingInvoiceData" fragment and creates a new header editor.
            backStackRecord.replace(R.id.invoiceInfoEditFragment, listInputStockFragment, null);
            backStackRecord.commitAllowingStateLoss();
            activity.setActivatedPosition(AdapterView.INVALID_POSITION);

        }
    }

    public static boolean startOpenInvoice(Context sender,Invoice invoice) {
        DocumentType2 invoiceType=invoice.invoice_type;

        // Non-postable types, plus INTERNAL and INCOMING_RETURN, open here and return true. Any
        // other postable type returns false so the caller can use a different screen.
        if (!DocumentType2.isPostable(invoiceType) || invoiceType == DocumentType2.INTERNAL || invoiceType==DocumentType2.INCOMING_RETURN) {
            Intent invoiceEditorActivity = new Intent(sender.getApplicationContext(), IncomingInvoiceActivity.class);
            // The type travels as its code string and is read back with DocumentType2.fromCode in
            // onCreate; "OpenInvoiceId" makes onCreate skip the search for unfinished invoices.
            invoiceEditorActivity.putExtra("INVOICE_TYPE", invoice.invoice_type.code);
            invoiceEditorActivity.putExtra("OpenInvoiceId", invoice.id);
            sender.startActivity(invoiceEditorActivity);
            return true;
        }
        return false;
    }


    public static void startNewInvoice(Context sender,final DocumentType2 invoiceType, String helpUrl) {

        // Same type filter as startOpenInvoice, inverted: postable types other than INTERNAL and
        // INCOMING_RETURN are not started here.
        if (DocumentType2.isPostable(invoiceType)&&invoiceType!=DocumentType2.INTERNAL&&invoiceType!=DocumentType2.INCOMING_RETURN) {
            return;
        }
        SecurityArea teadId=null;
        if (invoiceType!=null) {
            teadId=SecurityArea.INVOICE;
        }


        // With no permission the method returns without launching anything and without changing
        // helpUrl2.
        if (!ViewUtil.checkPermission(teadId)) {
            return;
        }

        Intent invoiceEditorActivity = new Intent(sender.getApplicationContext(), IncomingInvoiceActivity.class);
        invoiceEditorActivity.putExtra("INVOICE_TYPE", invoiceType.code);
        // "new_invoice" tells onCreate to leave mInvoiceId at -1 so that a new invoice is created.
        invoiceEditorActivity.putExtra("new_invoice", true);

        invoiceEditorActivity.putExtra("helpURL", helpUrl);

        boolean isRegisterOpen=true;
        // A cash receipt needs an open journal; without one a toast is shown instead of the
        // launch.
        if (invoiceType==DocumentType2.CASH_RECEIPT) {
            Journal journal=Journal.getOpenJournal();
            if (journal==null) {
                isRegisterOpen=false;
            }
        }
        if (isRegisterOpen) {
            sender.startActivity(invoiceEditorActivity);
            // helpUrl2 is updated only when the activity is actually launched.
            helpUrl2 = helpUrl;
        }
        else {
            ViewUtil.showShortToast(R.string.toast_open_register_first);
        }
    }

    public final void refreshTotal() {
        if (mInvoiceItemAdapter != null && mInvoice != null) {
            // Items are reloaded from the invoice, so edits made through fragments on the same
            // Invoice object show up.
            mInvoiceItemAdapter.setItems(mInvoice.getInvoiceItems());
        }

        // A null total is shown as zero; the amount is rounded to cents and printed without
        // exponent notation.
        mTotal.setText((mInvoice.total_amount_with_tax==null?MoneyAmount.ZERO:mInvoice.total_amount_with_tax).roundToCents().toPlainString());
        // Rebuilds the options menu, so the deliver item's visibility is recomputed from the
        // current item count.
        invalidateOptionsMenu();
    }

    @Override
    public final void onInvoiceChanged() {

    }

    @Override
    public final void onInvoiceChosen(Long invoiceId) {
        // The chosen invoice opens in a new activity through startOpenInvoice; this one finishes
        // even when the id has no invoice or its type is not handled here.
        Invoice invoice = Invoice.get(invoiceId);
        if (invoice != null) {
            startOpenInvoice(this, invoice);
        }
        finish();
    }

    @Override
    public final Invoice getInvoice() {
        return mInvoice;
    }

    @Override
    public final void onFragmentSelected(Fragment fragment) {
        // Hides both containers before removing the given fragment.
        mInvoiceInfoEditFragment.setVisibility(View.GONE);
        mInvoiceBrowseFragment.setVisibility(View.GONE);
        if (fragment != null) {

            FragmentManager fragmentTransaction = this.getSupportFragmentManager();

            FragmentTransaction backStackRecord;
            backStackRecord= fragmentTransaction.beginTransaction();
            backStackRecord.remove(fragment);
            backStackRecord.commitAllowingStateLoss();
        }
    }



    /**
     * Called when the activity is first created.
     * @param savedInstanceState
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type is reset, then taken from the launch intent on a fresh start or from the saved
        // state on re-creation.
        mInvoiceType = null;
        if (savedInstanceState == null) {

            if (this.getIntent().getExtras() != null) {
                Bundle bundle = this.getIntent().getExtras();
                if (bundle.containsKey("INVOICE_TYPE")) {
                    String invoiceTypeCode = this.getIntent().getExtras().getString("INVOICE_TYPE");
                    mInvoiceType = DocumentType2.fromCode(invoiceTypeCode);
                }
            }
        } else {
            if (savedInstanceState.containsKey("INVOICE_TYPE")) {
                String invoiceTypeCode = savedInstanceState.getString("INVOICE_TYPE");
                mInvoiceType = DocumentType2.fromCode(invoiceTypeCode);
            }

        }
        String typeName="null";
        if (mInvoiceType!=null) {
            typeName= mInvoiceType.toString();
        }
        Log.log(3, "IncomingInvoiceActivity", "DocumentType2 "+typeName);
        setContentView(R.layout.activity_incoming_invoice);
        mInvoiceInfoEditFragment = findViewById(R.id.invoiceInfoEditFragment);
        mInvoiceBrowseFragment = findViewById(R.id.invoiceBrowseFragment);
        // The title is set from the launch type here, and set again further down because a loaded
        // invoice can change the type.
        updateTitle();
        ArrayList<Invoice> inputInvoiceList = null;
        if (savedInstanceState == null) {
            // The header editor is attached only on a fresh start; after re-creation the
            // FragmentManager restores it.
            showHeaderEditor();
            // Choosing the invoice: "new_invoice" creates one, "OpenInvoiceId" opens that id, and
            // otherwise exactly one unfinished invoice is opened, several raise a non-cancelable
            // chooser whose pick arrives in onInvoiceChosen, and none closes the activity.
            inputInvoiceList = Invoice.queryUnfinishedInvoicesByType(mInvoiceType);
            mInvoiceCount = inputInvoiceList == null ? 0 : inputInvoiceList.size();
            if (this.getIntent().getExtras() != null &&
                    this.getIntent().getExtras().containsKey("new_invoice")) {
                ++mInvoiceCount;
            }
            else if (this.getIntent().getExtras() != null &&
                    this.getIntent().getExtras().containsKey("OpenInvoiceId")) {
                this.mInvoiceId= this.getIntent().getExtras().getLong("OpenInvoiceId");
            }
            else {
                if (inputInvoiceList != null && inputInvoiceList.size() == 1) {
                    this.mInvoiceId = inputInvoiceList.get(0).id;
                } else if (inputInvoiceList != null && inputInvoiceList.size() > 1) {
                    // show dialog and ask user to pick one
                    DialogFragment newFragment = UnfinishedInvoiceDialogFragment.newInstance(mInvoiceType);
                    newFragment.setCancelable(false);
                    // The chooser is shown asynchronously, so onCreate keeps going with mInvoiceId
                    // still at -1 while the dialog is up.
                    newFragment.show(getSupportFragmentManager(), "getUnfinishedInvoices");
                } else {
                    finish(); // nothing to do here
                    return;
                }
            }
        }
        else {
            if (savedInstanceState.containsKey("activated_position")) {
                setActivatedPosition(savedInstanceState.getInt("activated_position"));
            }
            if (savedInstanceState.containsKey("invoiceId")) {
                this.mInvoiceId = savedInstanceState.getLong("invoiceId");
            }
            if (savedInstanceState.containsKey("invoice_count")) {
                this.mInvoiceCount = savedInstanceState.getInt("invoice_count");
            }
        }


        recyclerView = (RecyclerView) findViewById(R.id.listViewItems);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts empty and is filled once the invoice is loaded below.
        mInvoiceItemAdapter = new InvoiceItemAdapter(this
                , R.layout.list_item_invoice_item
                , new ArrayList<InvoiceItem>()
                , false);
        mInvoiceItemAdapter.listener = new ResultDispatcher(this, 1) ;
        recyclerView.setAdapter(mInvoiceItemAdapter);
        mTotal= findViewById(R.id.total);
        // Shows zero until the loaded invoice provides its own total.
        mTotal.setText(FormatUtils.moneyFormat.format(0.0d));

        mInvoice = Invoice.get(mInvoiceId);


        if (mInvoice ==null) {
            createNewInvoice();
        }
        else {
            // The stored type of a loaded invoice overrides the type from the intent or saved
            // state.
            mInvoiceType = mInvoice.invoice_type;
        }
        if (mInvoice.total_amount_with_tax!=null) {
            mTotal.setText(mInvoice.total_amount_with_tax.roundToCents().toPlainString());
        }
        if (mInvoiceItemAdapter == null) {
            this.recyclerView = (RecyclerView) findViewById(R.id.listViewItems);
            mLayoutManager = new LinearLayoutManager(this);
            this.recyclerView.setLayoutManager(mLayoutManager);
            mInvoiceItemAdapter = new InvoiceItemAdapter(this
                    , R.layout.list_item_invoice_item
                    , new ArrayList<InvoiceItem>()
                    , false);
            mInvoiceItemAdapter.listener = new ResultDispatcher(this, 1) ;

            recyclerView.setAdapter(mInvoiceItemAdapter);
        }
        this.mInvoiceItemAdapter.setItems(mInvoice.getInvoiceItems());
        setActivatedPosition(mActivatedPosition);
        // in any case set title
        updateTitle();

        // After re-creation, the restored header fragment is given the newly loaded invoice
        // object, because it still references none from this instance.
        Fragment headerFragment = this.getSupportFragmentManager().findFragmentByTag("IncomingInvoiceData");
        if (headerFragment != null) {
            ((InvoiceDataFragment) headerFragment).invoice = mInvoice;
            if (headerFragment.getView() != null) {
                ((InvoiceDataFragment) headerFragment).bindViews(headerFragment.getView());
            }
        }


        // The save panel shows only for a super-admin user and a stored invoice id of 1 or more;
        // new invoices keep mInvoiceId at -1 and hide it.
        boolean isSave=  PrinterSession.getOrLoadUser().isSuperAdmin() && this.mInvoiceId>=1;
        if (isSave) {

            ViewUtil.setActivityVisibility(this,R.id.saveLayout, View.VISIBLE);
            // The number field is made editable only while the invoice has no reference yet.
            if (TextUtils.isEmpty(mInvoice.invoice_ref)) {
                saveDevice = (EditText) findViewById(R .id.number);
                saveDevice.setFocusable(true);
                saveDevice.setFocusableInTouchMode(true);
            }

            Button header = (Button) findViewById(R .id.save);
            header.setOnClickListener(new ActionClickListener(this, 2));
        }
        else{
            ViewUtil.setActivityVisibility(this, R.id.saveLayout, View.INVISIBLE);
        }

        // Cash receipts open straight into the product browser.
        if (mInvoiceType==DocumentType2.CASH_RECEIPT) {
            showBrowseFragment();
        }

    }

    @Override
    public final void onConfirm() {
        // Called when an editor confirms: the list and total are reloaded and both containers are
        // hidden.
        refreshTotal();
        mInvoiceInfoEditFragment.setVisibility(View.GONE);
        mInvoiceBrowseFragment.setVisibility(View.GONE);
    }

    @Override
    public final void onDismiss() {
        refreshTotal();
    }

    /**
     * Creates the options menu.
     * @param menu a menu description
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_incoming_invoice, menu);
        super.onCreateOptionsMenu(menu);
        // Deliver is offered only when the invoice has at least one item; refreshTotal makes this
        // run again after every change.
        menu.findItem(R.id.menu_deliver).setVisible(mInvoice.getInvoiceItems() != null && mInvoice.getInvoiceItems().size() > 0);
        return true;

    }

    /**
     * Called when a menu item is selected
     * @param item a menu item that was selected.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            showBrowseFragment();
            return true;
        } else if (id == R.id.menu_delete) {
            // The confirmation is tagged "delete_dialog", and its positive answer is handled by
            // tag in onDateRangeConfirmed.
            final YesNoDialogFragment verifyDeleteInvoice = YesNoDialogFragment.newInstance(null, this.getString(R.string.question_delete_invoice));
            verifyDeleteInvoice.show(getSupportFragmentManager(), "delete_dialog");
            return true;

        } else if (id == R.id.menu_deliver) { // menu deliver
            if (mInvoice.getInvoiceItems() != null && mInvoice.getInvoiceItems().size() > 0) {
                int invoiceStatus = BusinessHelper.getInvoiceWarehouseStatus(mInvoice);
                // A warehouse status of 1 is treated as not enough stock for at least one item.
                boolean stockBelowZero =invoiceStatus == 1;
                if (stockBelowZero) {
                    Date configLoadedAt = FiscalConfig.croatiaDeadline;
                    // When negative stock is blocked, only a toast listing the products appears.
                    // Otherwise the same list goes into a "deliver_dialog" that lets the user
                    // deliver anyway.
                    if (ConfigStore.getBoolean("warehouse_block_negative")) {
                        String message = getString(R.string.toast_not_enough_stock_items) + "\n" + getInvoiceItemsBelowZero(mInvoice);
                        ViewUtil.showShortToastText(message);
                    }
                    else {
                        String message = getString(R.string.toast_not_enough_stock_items) + "\n"
                                + getInvoiceItemsBelowZero(mInvoice)+ "\n"+getString(R.string.question_deliver_invoice_anyway);
                        final YesNoDialogFragment confirmDeliverDialog = YesNoDialogFragment.newInstance(null, message);
                        confirmDeliverDialog.show(getSupportFragmentManager(), "deliver_dialog");
                    }
                }
                else {
                    String queryString = null;
                    // Without a partner, the title and message ask the user to check the partner;
                    // answering no then posts "setPartner" from onNegative.
                    if (mInvoice.partner_id == null) {
                        queryString=getString(R.string.question_check_partner_title_invoice);
                    }

                    String message = mInvoice.partner_id == null ? this
                            .getString(R.string.question_check_partner_invoice) :
                            (mInvoice.invoice_type!=DocumentType2.CASH_RECEIPT? getString(R.string.question_deliver_invoice):  getString(R.string.question_deliver_cash_receipt) );

                    final YesNoDialogFragment confirmDeliveryDialog = YesNoDialogFragment.newInstance(queryString, message);
                    confirmDeliveryDialog.show(getSupportFragmentManager(), "deliver_dialog");
                }
            }
            return true;
        } else if (id == R.id.menu_header) {
            // Clears the selection and shows the header container in place of the browser.
            setActivatedPosition(AdapterView.INVALID_POSITION);
            mInvoiceInfoEditFragment.setVisibility(View.VISIBLE);
            mInvoiceBrowseFragment.setVisibility(View.GONE);

            showHeaderEditor();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Product names of the invoice items without enough stock, one per line, or null if there are none.
     */
    private static String getInvoiceItemsBelowZero(Invoice invoice) {
        ArrayList<String> productNames = new ArrayList<>();
        // Only outgoing document types are checked, so incoming ones always produce null.
        if (invoice != null && BusinessHelper.isOutgoingType(invoice.invoice_type)) {
            for (InvoiceItem invoiceItem : invoice.getInvoiceItems()) {
                if (BusinessHelper.getProductWarehouseStatus(Product.get(invoiceItem.product_id), MoneyAmount.ZERO, invoice) == 1) {
                    productNames.add(invoiceItem.product_name);
                }
            }
        }
        return productNames.size() > 0 ? TextUtils.join("\n", productNames) : null;
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        if (mInvoice != null && mInvoice.id != null) {
            // Copies the id of an invoice created in this session, so re-creation reloads it
            // instead of creating another.
            mInvoiceId = mInvoice.id;
        }

        bundle.putLong("invoiceId", mInvoiceId);
        // The type code is saved under the same key that onCreate reads.
        bundle.putString("INVOICE_TYPE", mInvoiceType.code);
        // A position is saved only when a row is selected; onCreate checks for the key before
        // restoring it.
        if (mActivatedPosition != AdapterView.INVALID_POSITION) {
            bundle.putInt("activated_position", mActivatedPosition);
        }
        bundle.putInt("invoice_count", mInvoiceCount);
        super.onSaveInstanceState(bundle);

    }

    @Override
    public final void addItem(final InvoiceItem item) {
        mInvoice.updateItemData(item, true);
        refreshTotal();
    }

    @Override
    public final void onProductChosen(final Product product) {
        // The product's default quantity is used when it is above zero; otherwise the quantity is
        // one.
        MoneyAmount initialQuantity = product.default_quantity != null && product.default_quantity.isGreaterThan(0)?product.default_quantity:MoneyAmount.ONE;
        // The warehouse status is converted through StringUtil.ordinal, and only a result of 0
        // counts as a failed stock check.
        boolean stockCheckPassed = app.solver.StringUtil.ordinal(BusinessHelper.getProductWarehouseStatus(product, initialQuantity, mInvoice)) != 0 ;
        if (!stockCheckPassed) {
            Date configLoadedAt = FiscalConfig.croatiaDeadline;
            // A failed check blocks the product only when negative stock is configured as blocked;
            // otherwise the product is added anyway.
            if (ConfigStore.getBoolean("warehouse_block_negative") ) {
                ViewUtil.showShortToastText(this.getString(R.string.toast_not_enough_stock));
                return;
            }
        }


        try {
            // On failure the error is logged and shown, and the total is still refreshed below.
            mInvoice.addOrMergeProduct(product, initialQuantity, true);
        } catch (CloudJsonException eDB) {
            Log.errorWithException("IncomingInvoiceActivity", "Error changing invoice item qty", eDB);
            ViewUtil.showLongToastText(eDB.getLocalizedMessage());
        }

        refreshTotal();
        // The displayed total is read back with commas and dots removed. For example, "10000.00"
        // becomes "1000000", which is above 999999.99 and shows the dialog, while "9999.99"
        // becomes "999999" and does not.
        String nameOfTheDevice = ((TextView) findViewById(R .id.total)) .getText() .toString();
        if (!TextUtils.isEmpty(nameOfTheDevice)) {
            String onlyNumb = nameOfTheDevice.replace(",", "");
            String mobilePhone = onlyNumb.replace(".", "");

            if ((new MoneyAmount(mobilePhone)).isGreaterThan(new MoneyAmount("999999.99"))) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(R.string.label_number_is_correct);
                adb.setNegativeButton(R.string.dialog_ok, new DismissListener(3));
                AlertDialog alertDialog = adb.create();
                alertDialog.show();
                ViewUtil.tintDialogButtons(alertDialog, this, R.color.black);
            }
        }
    }

    @Override
    public final void onResultReady(Quadruple result) {

    }

    @Override
    public final void onCancelled(DialogFragment dialog) {

    }

    @Override
    public final void onNegative(DialogFragment dialog) {
        if (dialog==null) {
            return;
        }
        // Answering no on a delivery confirmation for an invoice without a partner posts
        // "setPartner" on the default EventBus; nothing else is done.
        if ("deliver_dialog".equals(dialog.getTag())) {
            if (mInvoice.partner_id == null) {
                EventBus.getDefault() .post("setPartner");
            }
        }
    }

    @Override
    public final void onDateRangeConfirmed(DialogFragment dialog) {
        if (dialog==null) {
            return;
        }
        // The cascade delete runs only for an invoice stored with a positive id. Either way the
        // activity restarts with a new document of the same type.
        if ("delete_dialog".equals(dialog.getTag())) {
            // delete all
            if (this.mInvoice != null && this.mInvoice.id != null && this.mInvoice.id > 0) {
                this.mInvoice.deleteCascade(true);
            }
            mInvoiceId = -1;
            startNewInvoice(this,mInvoiceType, helpUrl2);
            finish();
        }

        else if ("deliver_dialog".equals(dialog.getTag())) {
            if (this.mInvoice.invoice_type==DocumentType2.CASH_RECEIPT) {
                // For cash receipts "setPaymentType" is posted first. Delivery then proceeds only
                // when at least one payment type is set; otherwise the header editor is opened.
                EventBus.getDefault() .post("setPaymentType");
                if (mInvoice.getPaymentTypes().size()==0) {
                    ViewUtil.showShortToast(R.string.label_no_payment_method);
                    setActivatedPosition(AdapterView.INVALID_POSITION);
                    this.mInvoiceInfoEditFragment.setVisibility(View.VISIBLE);
                    mInvoiceBrowseFragment.setVisibility(View.GONE);
                    showHeaderEditor();
                }
                else {
                    deliverInvoice();
                }
            }
            else {
                // Every type other than a cash receipt is delivered directly after confirmation.
                deliverInvoice();
            }

        }
    }
}
