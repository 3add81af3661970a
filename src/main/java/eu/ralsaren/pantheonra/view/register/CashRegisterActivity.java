/*
 * Runs the cash register screen. It loads or creates an invoice, lets the cashier add products
 * from a browse panel and edit the selected item, then validates and saves the invoice and hands
 * it to the payment or obvimex screen. Three panels share one layout: product list, item edit and
 * dynamic product item. showPanel switches them, using selectedPosition and the adapter built in
 * initViews. currentInvoice is the shared state; most handlers reload it and pass it through
 * ensureEditable before changing it. onCreate either starts a background loader or restores state
 * and calls initViews, and onResume then runs resumeInvoice.
 */
package eu.ralsaren.pantheonra.view.register;

import androidx.activity.result.contract.ActivityResultContracts;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.emoji2.text.Quadruple;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ScreenBackPressCallback;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.asynctask.AsyncTask;
import app.asynctask.UiTaskRunner;
import app.background.TaskRunnable;
import app.bill.InvoiceItemAdapter;
import app.bill.ServiceConnectionHandler;
import app.billing.InvoiceCalculator;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.database.DbSession;
import app.syratra.CursorUtils;
import app.syratra.SyraTraHelper;
import app.device2.CodeResponse;
import app.print.PrinterSession;
import app.dialog.DialogClickListener;
import app.dialog.NoteDialogFragment;
import app.dialog.NumpadDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.dialog.YesNoDialogListener;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.fiscal2.CloudJsonException;
import app.fiscal2.InvoiceNumbering;
import app.fiscal2.MaintenanceTask;
import app.fiscal2.MoneyAmount;
import app.fiscal2.TodaysDepositAutoFiscalizer;
import app.graphics.ColorUtils;
import app.holder.ErrorReporter;
import app.home.callbacks.InvoiceObvimexTask;
import app.invoice.SelectionListener;
import app.invoice.CashRegisterIndexRunnable;
import app.invoice.CashRegisterUpdater;
import app.invoice.DialogDismissListener;
import app.invoice.InvoiceAddDynamicProductFragment;
import app.invoice.InvoiceChosenListener;
import app.invoice.InvoiceEditFragment;
import app.invoice.InvoiceEditListener;
import app.invoice.InvoiceItemRunnable;
import app.invoice.InvoiceLoader;
import app.invoice.ProductBrowseFragment;
import app.invoice.ProductSelectionListener;
import app.invoice.RegisterButtonClickListener;
import app.invoice.CashRegisterResultHandler;
import app.invoice.SessionHolder;
import app.invoice.UnfinishedInvoiceDialogFragment;
import app.logic.BusinessHelper;
import app.navigation.ActionCallbacks;
import app.navigation.DefaultHelpActivity;
import app.navigation.FragmentListener;
import app.popup.CashWithdrawClickListener;
import fiscal.rs.RsPrinterAdapter;
import app.printer.CommandBuilder;
import app.protocol.DiffHelper;
import app.solver.StringUtil;
import app.undo.DetailListener;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.ViewUtil;

import com.bumptech.glide.QueryHelpers;

import prirazo.CrashReporter;

import eu.ralsaren.integrationlibrary.PantheonRequests;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.cloud.check.CompanyVatCheckWorker;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.bill.BillFiscalizeActivity;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;

import licensing.SecurityArea;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import si.a1.blagajna.R;

import ui.TaggedAction;

/**
 * Handles orders from customers and hands the invoice over to payment upon confirmation.
 */
public class CashRegisterActivity extends DefaultHelpActivity implements
        InvoiceEditListener, ProductSelectionListener, InvoiceChosenListener,
        YesNoDialogListener, ActionCallbacks, FragmentListener,
        DetailListener, SelectionListener {

    public static final int initialRequestCode = 0;

    /**
     * The invoice being edited. It is null when none could be loaded or created, after deletion
     * and after closeInvoice. reloadCurrentInvoice swaps it for a fresh database copy, so other
     * code must not keep its own reference across calls.
     */
    public Invoice currentInvoice;

    /**
     * Created in initViews and null until then. setSelectedPosition, scrollToItem and the item
     * lookup in showPanel treat a null adapter as nothing to do.
     */
    public InvoiceItemAdapter invoiceAdapter;
    public RecyclerView itemsList;

    /**
     * Bound in initViews to a RegisterButtonClickListener built with 0; onItemCanceled disables
     * it.
     */
    public Button finishButton;
    /**
     * Looked up twice in initViews, once to show unfinishedCount and once to attach its click
     * listener.
     */
    public Button unfinishedButton;

    /**
     * Used only when non-null. onProductChosen sends scale products' prices to it, and
     * showPanel(1) hands it to the edit fragment and makes that fragment its listener.
     */
    public ScaleService scaleService;

    // selected item position in the invoice item list
    public int selectedPosition = -1;
    /**
     * Saved and restored under "invoice_count". initViews disables the unfinished button when this
     * is zero or below and otherwise may show the number on it.
     */
    public int unfinishedCount = 0;

    /**
     * Either this flag or scaleBound makes onPause unbind scaleConnection and stop ScaleService;
     * onPause resets only this flag.
     */
    public boolean scaleUnbindPending = false;
    /**
     * Set by resumeInvoice right after bindService, so the next onPause unbinds.
     */
    public boolean scaleBound = false;
    /**
     * Product waiting for a quantity from the "product_quantity" numpad. showQuantityDialog sets
     * it, onDateRangeConfirmed consumes and clears it, and it survives recreation by id under
     * "product_add".
     */
    public Product pendingProduct = null;

    /**
     * Checked only for null in onCreate, where it decides whether the help link is set.
     */
    public final CommandBuilder settings = FiscalConfig.createFiscalConnection();
    // Opened for a single invoice only
    public boolean exclusiveMode = false;

    // Runs the background tasks of this screen
    public final UiTaskRunner taskRunner = UiTaskRunner.INSTANCE;
    // set while the invoice is being loaded in the background
    public boolean initializing = false;

    // when set, no invoice is created automatically
    public boolean noAutoInvoice = false;

    /**
     * Request read from the "PantheonRequest" extra. When present, initViews adds its product at
     * the requested price and discount and calls finishInvoice, the options menu gets no items of
     * its own, and deleting just finishes the screen.
     */
    public PantheonRequests externalRequest = null;
    /**
     * Switched to TRUE in onCreate together with externalRequest, after the main view tree has
     * been disabled.
     */
    public Boolean externalRequestMode = Boolean.FALSE;

    // Tracks the pending background sync task so it can be cancelled if the user navigates away.
    public AsyncTask pendingSyncTask;

    // Fragment editing the selected invoice item
    public InvoiceEditFragment editFragment;
    // Fragment containing the list of products to select from
    public Fragment browseFragment;
    /**
     * Container of the browse panel; showPanel makes exactly one of the three containers visible,
     * while onFragmentSelected hides all three.
     */
    public View browseFragmentView;
    /**
     * Container of the item edit panel, shown by showPanel(1).
     */
    public View editFragmentView;
    /**
     * Container of the dynamic product panel, shown by showPanel(2).
     */
    public View addProductFragmentView;
    // Fragment for the selected dynamic product item
    public InvoiceAddDynamicProductFragment addProductFragment;

    public CashDeposit cashDeposit;

    /**
     * Launched by finishInvoice for ordinary invoices. A launcher must be registered before the
     * activity reaches STARTED, which a field initializer guarantees. Its result goes to a
     * CashRegisterResultHandler built with 1.
     */
    public final ActivityResultLauncher<Intent> finishInvoiceLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CashRegisterResultHandler(this, 1));

    /**
     * Launched by finishInvoice for Montenegro error-corrective invoices that need obvimex first.
     * Its result goes to a CashRegisterResultHandler built with 2.
     */
    public final ActivityResultLauncher<Intent> fiscalizeLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CashRegisterResultHandler(this, 2));

    // Connection to the scale service
    public final ServiceConnectionHandler scaleConnection;

    /**
     * scaleConnection is built once per instance, so the object bound in resumeInvoice is the same
     * one unbound in onPause.
     */
    public CashRegisterActivity() {
        super();
        scaleConnection = new ServiceConnectionHandler(this, 2);
    }

    /**
     * Handles a tap on an invoice row. Tapping the row that is already open in the edit panel
     * closes it and returns to the product list. Tapping any other valid row selects it and opens
     * the edit panel. Taps are ignored while initializing, without an invoice or adapter, or when
     * the position is outside the adapter's items.
     */
    public static void onItemClicked(CashRegisterActivity activity, int position) {
        if (!activity.initializing && activity.currentInvoice != null) {
            InvoiceItemAdapter adapter = activity.invoiceAdapter;
            if (adapter != null && position >= 0 && position < adapter.items.size()) {
                // The edit panel must currently hold an InvoiceEditFragment and the same row must
                // be selected; only then is this a second tap that toggles the panel off.
                if (activity.getSupportFragmentManager().findFragmentById(R.id.invoiceEditFragment) instanceof InvoiceEditFragment
                        && activity.selectedPosition == position) {
                    activity.setSelectedPosition(-1);
                    activity.showPanel(0);
                    activity.setSelectedPosition(-1);
                    return;
                }
                // The selection is recorded even when the panel switch below is skipped.
                activity.setSelectedPosition(position);
                // No fragment transaction is started once state is saved or the activity is going
                // away.
                if (!activity.isFinishing() && !activity.isDestroyed() && !activity.getSupportFragmentManager().isStateSaved()) {
                    activity.showPanel(1);
                }
            }
        }
    }

    /**
     * Marks every item of the invoice as scale_locked. For a Montenegro invoice opened by id that
     * is corrective or error-corrective, the item cache is invalidated first, before the loop asks
     * for the items.
     */
    public static void lockScaleItems(Invoice inv, boolean hasInvoiceExtra) {
        if (hasInvoiceExtra && FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            if (inv.corrective_of_invoice_id != null || inv.is_error_corrective) {
                inv.invalidateInvoiceItemsCache();
            }
        }
        for (InvoiceItem item : inv.getInvoiceItems()) {
            item.scale_locked = true;
        }
    }

    /**
     * Opens the register in exclusive mode for one invoice id. Returns false without a toast when
     * the user lacks cash register permission, and with a toast when no journal is open or no main
     * warehouse is set. Returns true once startActivity has been called.
     */
    public static boolean launchWithInvoice(Context context, Long invoiceId) {
        if (!ViewUtil.checkPermission(SecurityArea.CASH_REGISTER)) {
            return false;
        }
        if (Journal.getOpenJournal() == null) {
            ViewUtil.showShortToast(R.string.toast_open_register_first);
            return false;
        }
        if (Partner.getMainWarehouseId() == null) {
            ViewUtil.showShortToast(R.string.toast_no_stock_sync_question);
            return false;
        }
        // The intent is built with the application context, while the passed context starts it.
        Intent intent = new Intent(context.getApplicationContext(), CashRegisterActivity.class);
        intent.putExtra("OpenInvoiceId", invoiceId);
        intent.putExtra("ExclusiveMode", true);
        context.startActivity(intent);
        return true;
    }

    /**
     * Receives the outcome of a cash deposit or withdrawal and first dismisses the progress
     * dialog. A throwable in invoiceData is fatal and only shown as a toast. Otherwise the problem
     * dialog collects these entries: the messages of the throwables in productData and settings,
     * the first item name of a response that has items, or a fixed error when the response is
     * missing. Only with no problems is the deposit committed.
     */
    @Override
    public final void onSelectionMade(SessionHolder result) {
        CodeResponse response = result.client;
        DialogFragment progressDialog = getProgressDialog(false);
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
        Throwable error = result.invoiceData;
        if (error == null) {
            // Each warning becomes one line of the dialog list; an empty list means success.
            ArrayList<CharSequence> problems = new ArrayList<>();
            Throwable warning = result.productData;
            if (warning != null || result.settings != null) {
                if (warning != null) {
                    warning.printStackTrace();
                    problems.add(result.productData.getMessage());
                }
                Throwable otherWarning = result.settings;
                if (otherWarning != null) {
                    otherWarning.printStackTrace();
                    problems.add(result.settings.getMessage());
                }
            }
            // A null response is itself a problem. A response with non-null items also adds its
            // first item's name, so such a response always ends in the dialog.
            if (response != null) {
                if (response.items != null) {
                    problems.add(response.getFirstItem().name);
                }
            } else {
                problems.add(getString(R.string.error_cash_deposite_withdraw));
            }
            if (!problems.isEmpty()) {
                CharSequence[] items = problems.toArray(new CharSequence[problems.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_cash_deposit_created_with_problems);
                builder.setItems(items, null);
                builder.setPositiveButton(R.string.dialog_ok, new DialogClickListener(this, 7));
                builder.create().show();
                return;
            }
            Log.log(3, "CashRegisterActivity", "Cash deposite successfull");
            // Reached only with no fatal error, no warnings and a response whose items are null.
            // The deposit comes from connection.payload and gets the client code in acFCDC before
            // it is marked registered and committed.
            CashDeposit deposit = (CashDeposit) result.connection.payload;
            deposit.acFCDC = result.client.code;
            deposit.is_registered = true;
            deposit.saveAndCommit();
            ViewUtil.showShortToast(R.string.cash_deposit_withdraw_success);
            return;
        }
        ViewUtil.showShortToastMessage(error.getMessage());
    }

    /**
     * Opens the dynamic product panel for the selected item. If the invoice is no longer editable,
     * ensureEditable has already redirected to review and nothing is shown.
     */
    @Override
    public final void onInvoiceChanged() {
        if (!ensureEditable(this.currentInvoice)) {
            return;
        }
        this.showPanel(2);
    }

    /**
     * Adds the product in selection.first to the invoice. selection.third gives the quantity, and
     * selection.fourth is passed on unchanged. Returns without changes when there is no invoice or
     * it is not editable. In Montenegro without company_vat, a product with a VAT rate is refused
     * with a dialog.
     */
    @Override
    public final void onResultReady(Quadruple selection) {
        if (this.currentInvoice == null || !ensureEditable(this.currentInvoice)) {
            return;
        }

        if (FiscalConfig.getCountry() == Country2.MONTENEGRO
                && !ConfigStore.getBoolean("company_vat")
                && Product.hasVatRate((Product) selection.first)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_me_vat_product_not_allowed)
                    .setPositiveButton(R.string.dialog_ok, new DialogDismissListener(0))
                    .create()
                    .show();
            return;
        }

        // Quantity order: explicit third value, else the product's positive default_quantity, else
        // one. Example: third null and default_quantity 0.5 gives 0.5; default_quantity 0 keeps
        // ONE.
        MoneyAmount quantity = MoneyAmount.ONE;
        if (selection.third != null) {
            quantity = (MoneyAmount) selection.third;
        }
        else {
            if (((Product) selection.first).default_quantity.isGreaterThan(0)) {
                quantity = ((Product) selection.first).default_quantity;
            }
        }

        // setProduct can throw CloudJsonException; the view is refreshed only on success, and a
        // failure shows its message as a toast.
        try {
            this.currentInvoice.setProduct((Product) selection.first, quantity, (MoneyAmount) selection.fourth, true);
            this.onDismiss();
        } catch (CloudJsonException cloudJsonException) {
            cloudJsonException.printStackTrace();
            ViewUtil.showShortToastMessage(cloudJsonException.getLocalizedMessage());
        }
    }

    /**
     * Choosing the invoice already shown does nothing. Otherwise this screen finishes and a new
     * one opens the chosen invoice by id, without exclusive mode.
     */
    @Override
    public final void onInvoiceChosen(Long invoiceId) {
        Invoice invoice = this.currentInvoice;
        if (invoice != null && invoiceId.equals(invoice.id)) {
            return;
        }
        finish();
        Intent intent = new Intent(getApplicationContext(), CashRegisterActivity.class);
        intent.putExtra("OpenInvoiceId", invoiceId);
        startActivity(intent);
    }

    /**
     * The product dialog requests to confirm - refresh and return to the product list
     */
    @Override
    public final void onConfirm() {
        // The view is refreshed before the selection is cleared and the product list is shown.
        this.onDismiss();
        this.setSelectedPosition(-1);
        this.showPanel(0);
        // The field is forced to -1 before the second call, so setSelectedPosition takes its -1
        // branch and finds nothing left to deselect.
        this.selectedPosition = -1;
        this.setSelectedPosition(this.selectedPosition);
    }

    /**
     * Runs the invoice view update on the UI thread.
     */
    @Override
    public final void onDismiss() {
        // A CashRegisterUpdater built with 0 refreshes the invoice view.
        CashRegisterUpdater updater = new CashRegisterUpdater(this, 0);
        // On the main thread the update runs at once. Elsewhere it is only posted, so a background
        // caller cannot rely on the view being updated when this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updater.run();
            return;
        }
        Log.log(3, "UpdateMethod", "Running on background thread, switching to UI thread");
        runOnUiThread(updater);
    }

    @Override
    public final void onTextEntered(String text) {
        // Creates the progress dialog if none exists. show() only commits a fragment transaction,
        // so right after creation getDialog() can still be null and the message is then skipped.
        DialogFragment progressDialog = getProgressDialog(true);
        if (progressDialog != null && progressDialog.getDialog() != null) {
            ((ProgressDialog) progressDialog.getDialog()).setMessage(text);
        }
    }

    @Override
    public final void onDateRangeConfirmed(DialogFragment dialogFragment) {
        // Handles the positive answer of this screen's dialogs, chosen by fragment tag: delete,
        // quantity entry, obvimex start, turning sync off, and the Slovenian storno reference.
        if (dialogFragment.getTag().equals("delete_dialog")) {
            this.deleteCurrentInvoice();
        } else if ("product_quantity".equals(dialogFragment.getTag()) && this.pendingProduct != null) {
            NumpadDialogFragment dialog = (NumpadDialogFragment) dialogFragment;
            // An empty entry is passed on as no quantity
            MoneyAmount qty = null;
            if (!TextUtils.isEmpty(dialog.getDisplayText())) {
                // A non-empty numpad text becomes the absolute quantity; changeProductQuantity
                // then ignores a value equal to zero.
                qty = new MoneyAmount(dialog.getDisplayText());
            }
            // With amount set and no delta, changeProductQuantity takes its absolute-quantity
            // path. The pending product is cleared afterwards whatever the outcome.
            changeProductQuantity(this.pendingProduct, qty, null);
            this.pendingProduct = null;
        } else if ("tag_dialog_obvimex".equals(dialogFragment.getTag())) {
            // Starts obvimex with this screen's task runner.
            ColorUtils.startObvimex(CashRegisterActivity.this, taskRunner);
        } else if ("tag_dialog_turn_off_sync".equals(dialogFragment.getTag())) {
            // The flag and the moment sync was turned off are stored together.
            ConfigStore.setBoolean("is_sync_turn_off", true, true);
            ConfigStore.setDate("time_off_turn_off_sync", new Date());
        } else if ("si_storno_ref".equals(dialogFragment.getTag())) {
            NoteDialogFragment noteDialog = (NoteDialogFragment) dialogFragment;
            // The reference must be non-empty, match a paid output invoice, not be canceled, and
            // have at least one item with a returnable quantity above zero; each failed check
            // shows its own toast and stops.
            String refNumber = noteDialog.getNoteText();
            if (TextUtils.isEmpty(refNumber)) {
                ViewUtil.showShortToastResource(R.string.error_si_invoice_ref_empty);
                return;
            }

            // Search for the original invoice by its reference number
            Invoice originalInvoice = Invoice.findPaidOutputInvoiceByRef(refNumber);
            if (originalInvoice == null) {
                ViewUtil.showShortToastResource(R.string.error_invoice_not_found);
                return;
            }
            if (originalInvoice.is_canceled) {
                ViewUtil.showShortToastResource(R.string.error_invoice_already_canceled);
                return;
            }

            // Check that at least one item has a returnable quantity
            List<InvoiceItem> items = originalInvoice.getInvoiceItems();
            // One item with a returnable quantity above zero is enough, so the loop stops at the
            // first match.
            boolean hasReturnable = false;
            for (InvoiceItem item : items) {
                if (item.getReturnableQuantity().isGreaterThan(MoneyAmount.ZERO)) {
                    hasReturnable = true;
                    break;
                }
            }
            if (!hasReturnable) {
                ViewUtil.showShortToastResource(R.string.error_si_nothing_to_return);
                return;
            }

            // Launch the partial storno activity
            long idInv = originalInvoice.id;
            // The partial storno screen gets the original invoice id under the same
            // "OpenInvoiceId" key this screen uses.
            Intent si_storno_intent = new Intent(getApplicationContext(), SiPartialStornoActivity.class);
            si_storno_intent.putExtra("OpenInvoiceId", idInv);
            startActivity(si_storno_intent);
        }
    }

    @Override
    public final void addItem(InvoiceItem item) {
        // Writes an edited item back into the invoice and refreshes the view. Nothing happens
        // while initializing, without an invoice, for a null item or one without id, or when
        // ensureEditable redirected. Runtime failures are reported and shown as a generic error
        // toast instead of being thrown on.
        if (!this.initializing) {
            Invoice invoice = this.currentInvoice;
            if (invoice != null && item != null && item.id != null && ensureEditable(invoice)) {
                try {
                    this.currentInvoice.updateItemData(item, true);
                    onDismiss();
                    // Kosovo non-B2B also sends the item's product line to the display.
                    if (FiscalConfig.isKosovoNonB2b()) {
                        showProductOnDisplay(item.product_id);
                        return;
                    }
                } catch (RuntimeException e) {
                    CrashReporter.reportException(e, "Error updating invoice item");
                    ViewUtil.showShortToastResource(R.string.toast_error_prefix);
                }
            }
        }
    }

    /**
     * Sets the product quantity to the given amount, or changes it by the given delta,
     * then refreshes the invoice view.
     *
     * @param product
     * @param amount
     * @param deltaQuantity
     */
    public final void changeProductQuantity(final Product product, final MoneyAmount amount, final MoneyAmount deltaQuantity) {
        // This also covers a call made after the invoice was dropped, for example a numpad answer
        // that arrives after closeInvoice.
        if (product == null || currentInvoice == null) {
            // nothing to do
            return;
        }

        // The invoice is re-read first, so quantities change the stored state. If the row is gone,
        // reloadCurrentInvoice has already finished the activity.
        if (!reloadCurrentInvoice()) {
            return;
        }

        // Guard: if the invoice is from a previous day, reopen for editing instead of adding items
        if (!ensureEditable(currentInvoice)) {
            return;
        }

        // Absolute path: the quantity replaces the line's quantity, and zero is ignored as empty
        // input.
        if (amount != null) {
            // Absolute quantity set from calculator
            if (amount.isEqualTo(MoneyAmount.ZERO)) {
                // no valid input was entered
                return;
            }
            try {
                // The write and the stock correction share one transaction. It is always ended in
                // finally, and it is marked successful only when no exception occurred.
                DbSession.beginTransaction2();
                InvoiceItem item = currentInvoice.addOrSetProduct(product, amount, false);
                if (item != null) {
                    // The stock status is checked with an extra quantity of zero. When it fails,
                    // hasEnoughStock has already shown its toast and the line's quantity is set to
                    // zero. Otherwise the line is locked against scale updates and saved.
                    if (!hasEnoughStock(product, MoneyAmount.ZERO)) {
                        currentInvoice.addOrSetProduct(product, MoneyAmount.ZERO, false);
                    } else {
                        item.scale_locked = true;
                        item.save();
                    }

                    if (FiscalConfig.isKosovoNonB2b()) {
                        this.showProductOnDisplay(product.id);
                    }
                }

                DbSession.setTransactionSuccessful2();

            } catch (CloudJsonException e) {
                Log.errorWithException("CashRegisterActivity", "error changing invoice item quantity", e);
                ViewUtil.showShortToastMessage(e.getLocalizedMessage());
            } finally {
                DbSession.endTransaction();
            }

        } else if (deltaQuantity != null) {
            // Clicking on the product button to change quantity
            InvoiceItem item = null;
            // Button path: the product's default_quantity is merged into any existing line, and
            // the returned item is kept for scrolling.
            try {
                DbSession.beginTransaction2();
                MoneyAmount qty = product.default_quantity;

                item = currentInvoice.addOrMergeProduct(product, qty, false);

                // If stock is then short, the line is reduced by deltaQuantity when the check with
                // minus deltaQuantity passes, and set to zero otherwise. Example: merged quantity
                // 3, delta 1 and the second check passing gives 2.
                if (!hasEnoughStock(product, MoneyAmount.ZERO)) {
                    if (hasEnoughStock(product, deltaQuantity.negate())) {
                        currentInvoice.addOrSetProduct(product,
                                item.quantity.subtract(deltaQuantity),
                                false);
                    } else {
                        currentInvoice.addOrSetProduct(product, MoneyAmount.ZERO, false);
                    }
                }
                DbSession.setTransactionSuccessful2();

            } catch (CloudJsonException e) {
                Log.errorWithException("CashRegisterActivity", "Error changing invoice item qty", e);
                ViewUtil.showShortToastMessage(e.getLocalizedMessage());
            } finally {
                DbSession.endTransaction();
            }

            //update UI
            onDismiss();
            if (item != null) {
                scrollToItem(item);
            }
            return;
        }
        // Reached after the absolute path, or when both amount and deltaQuantity are null, in
        // which case only the view is refreshed.
        onDismiss();
    }

    /**
     * The product dialog requests to cancel
     *
     * @param entity
     */
    @Override
    public final void onItemCanceled(Object entity) {
        // The product is not used; the dynamic item was not saved, so finishing stays disabled.
        Product product = (Product) entity;
        Log.log(3, "CashRegisterActivity", "dynamic entity not saved");

        this.finishButton.setEnabled(false);
    }

    /**
     * Returns true when the warehouse status for the product and quantity has any ordinal other
     * than 0, or when warehouse_block_negative is off. Only ordinal 0 with blocking on returns
     * false, and this method then shows the not-enough-stock toast itself, so callers do not show
     * their own.
     */
    public final boolean hasEnoughStock(Product product, MoneyAmount qty) {
        if (StringUtil.ordinal(BusinessHelper.getProductWarehouseStatus(product, qty, this.currentInvoice)) != 0
                || !ConfigStore.getBoolean("warehouse_block_negative")) {
            return true;
        }
        ViewUtil.showShortToastText(getString(R.string.toast_not_enough_stock));
        return false;
    }

    @Override
    public final void onCancelled(DialogFragment dialog) {
    }

    /**
     * Deletes the invoice and its children, resets unbilled numbering and closes the screen.
     * Outside exclusive mode and external requests, a fresh register opens first. A failed delete
     * keeps the invoice, reports the error and leaves the screen open.
     */
    public final void deleteCurrentInvoice() {
        Log.log(3, "CashRegisterActivity", "Delete invoice _m=" + this.currentInvoice);

        boolean invoiceDeleted = false;

        // Same rule as the delete menu: only a saved invoice with a positive id and an empty
        // zki_code may be deleted.
        if (this.currentInvoice != null
                && this.currentInvoice.id != null
                && this.currentInvoice.id > 0
                && TextUtils.isEmpty(this.currentInvoice.zki_code)) {
            // delete an existing invoice, only in open state

            try {
                this.currentInvoice.deleteCascade(true);
                this.currentInvoice = null;
                invoiceDeleted = true;
            } catch (RuntimeException ex) {

                Log.errorWithException("CashRegisterActivity", "Failed deleting invoice id=" + this.currentInvoice.id, ex);
                CrashReporter.reportException(ex, "CashRegisterActivity.deleteInvoice failed");
                ViewUtil.showShortToastResource(R.string.toast_error_prefix);
                return;
            }
        }

        // Numbering is reset only after a real deletion; if the reset fails it is logged and the
        // screen still closes.
        if (invoiceDeleted) {
            try {
                InvoiceNumbering.resetUnbilledNumbers();
            } catch (CloudJsonException ex) {
                Log.errorWithException("CashRegisterActivity", "Error reverting invoice counter", ex);
            }

        }
        // Runs whether or not anything was deleted, for example for an unsaved invoice.
        if (exclusiveMode || this.externalRequest != null) {
            //close this activity and return to previous screen
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), CashRegisterActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Replaces currentInvoice with the row read by id. An unsaved invoice with a null id is kept
     * and counts as success. A missing row shows a toast, clears the field, finishes the activity
     * and returns false, as does having no invoice.
     */
    public final boolean reloadCurrentInvoice() {
        if (currentInvoice == null) {
            return false;
        }
        if (currentInvoice.id == null) {
            // return quietly and save later
            return true;
        }
        Invoice inv = Invoice.get(currentInvoice.id.longValue());

        if (inv == null) {
            Log.log(5, "CashRegisterActivity", "Invoice missing from database id=" + currentInvoice.id);
            ViewUtil.showShortToast(R.string.error_invoice_not_found);
            currentInvoice = null;
            finish();
            return false;
        }

        currentInvoice = inv;
        return true;
    }

    /**
     * Drops the current invoice and leaves the screen. Outside exclusive mode with both
     * pinBillClose and pinLogin on, the printer session is cleared and no new register opens.
     * Otherwise, outside exclusive mode a new register screen starts before this one finishes. In
     * exclusive mode the screen just finishes.
     */
    public final void closeInvoice() {
        this.currentInvoice = null;
        if (!this.exclusiveMode) {
            if (ConfigStore.getBoolean("pinBillClose") && ConfigStore.getBoolean("pinLogin")) {
                PrinterSession.clearSession();
                finish();
                return;
            }
        }
        if (!this.exclusiveMode) {
            startActivity(new Intent(getApplicationContext(), CashRegisterActivity.class));
        }
        finish();
    }

    /**
     * Guard helper: if the invoice is no longer editable,
     * open it in the review screen and finish CashRegisterActivity.
     * Returns false if the invoice was reopened (caller should stop processing).
     */
    public final boolean ensureEditable(Invoice invoice) {
        // A null invoice counts as editable, so callers still need their own null checks.
        if (invoice != null && !invoice.isEditable()) {
            BillReviewActivity.openInvoice(invoice.id, this, false);
            finish();
            return false;
        }
        return true;
    }

    @Override
    public final Object getEntity() {
        return null;
    }

    /* Initialize the invoice item list and bind views from xml.
     *
     */
    public final void initViews(boolean openedExisting, boolean hasUnfiscalized) {
        // Without an invoice no views are bound, and the panels keep whatever onCreate set up.
        if (this.currentInvoice == null) {
            return;
        }

        this.finishButton = findViewById(R.id.buttonFinish);

        // The adapter gets its own copy of the item list, so it does not share the invoice's list
        // object.
        ArrayList<InvoiceItem> items;
        if (this.currentInvoice != null && this.currentInvoice.getInvoiceItems() != null) {
            items = new ArrayList<>(this.currentInvoice.getInvoiceItems());
        } else {
            items = new ArrayList<>();
        }
        this.itemsList = findViewById(R.id.listViewItems);
        this.itemsList.setLayoutManager(new LinearLayoutManager(this.itemsList.getContext()));
        boolean indicateLowStock = ConfigStore.getBoolean("warehouse_indicate_low");
        this.invoiceAdapter = new InvoiceItemAdapter(this,
                R.layout.list_item_invoice_item, items,
                indicateLowStock);
        // Row events go to a CashRegisterResultHandler built with 0.
        this.invoiceAdapter.listener = new CashRegisterResultHandler(this, 0);
        this.itemsList.setAdapter(this.invoiceAdapter);

        // The view is refreshed, then a selection restored in onCreate is applied to the new
        // adapter.
        onDismiss();
        setSelectedPosition(this.selectedPosition);

        this.unfinishedButton = findViewById(R.id.buttonUnfinished);

        // Count 0 or below disables the button, and above 1 shows the count. Exactly 1 shows the
        // count only when the current invoice is unsaved, otherwise the layout's text stays.
        if (this.unfinishedButton != null) {
            if (this.unfinishedCount <= 0) {
                this.unfinishedButton.setEnabled(false);
            }
            else if (unfinishedCount > 1) {
                this.unfinishedButton.setText(String.valueOf(this.unfinishedCount));
            }
            else if (currentInvoice.id == null || currentInvoice.id <= 0) {
                this.unfinishedButton.setText(String.valueOf(this.unfinishedCount));
            }
        }

        if (this.invoiceAdapter != null) {
            this.invoiceAdapter.listener = new CashRegisterResultHandler(this, 0);
        }

        if (this.finishButton != null) {
            // The finish, new and unfinished buttons all use RegisterButtonClickListener, built
            // with 0, 1 and 2.
            this.finishButton.setOnClickListener(new RegisterButtonClickListener(this, 0));
        }

        View newButtonView = findViewById(R.id.buttonNew);

        if (newButtonView != null) {
            newButtonView.setOnClickListener(
                    new RegisterButtonClickListener(this, 1));
        }

        this.unfinishedButton = findViewById(R.id.buttonUnfinished);

        if (this.unfinishedButton != null) {
            this.unfinishedButton.setOnClickListener(
                    new RegisterButtonClickListener(this, 2));
        }

        // Totals are written once the adapter and buttons are in place.
        updateTotals();

        setSelectedPosition(-1);
        // Montenegro starts the background obvimex only for a newly started register, and
        // only when online.
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO && !openedExisting) {
            // The obvimex task is built with hasUnfiscalized but is submitted only when the
            // network is online.
            InvoiceObvimexTask runnable = new InvoiceObvimexTask(this, hasUnfiscalized, 3);
            if (AppUtils.isNetworkOnline()) {
                TodaysDepositAutoFiscalizer.submitTask(runnable);
            }
        }

        if (externalRequest != null && currentInvoice != null) {
            // add the requested product with the requested price and discount
            Product identifiedProduct = Product.getActiveProductByCode(externalRequest.getIdentCode());

            // For an external request the identified product is added by onProductChosen, and then
            // every line of that product gets the requested price and discount.
            InvoiceCalculator invoiceCalculator = CursorUtils.getCalculator();
            if (identifiedProduct != null) {
                onProductChosen(identifiedProduct);
                for (InvoiceItem invoiceItem : currentInvoice.getInvoiceItems()) {
                    if (invoiceItem.product_id.equals(identifiedProduct.id)) {
                        MoneyAmount price = new MoneyAmount(externalRequest.getAmount());
                        try {
                            invoiceCalculator.applyOriginalPrice(invoiceItem, price);
                            // The discount factor is treated as a percentage: it is divided by 100
                            // with 6-decimal rounding and clamped to 0..1. Example: 15 gives 0.15,
                            // and 150 gives 1.
                            MoneyAmount discountMoney = new MoneyAmount(externalRequest.getDiscountFactor()).divideRounded6(MoneyAmount.ONE_HUNDRED);
                            // keep the discount factor between 0 and 1
                            if (discountMoney.isNegative()) {
                                discountMoney = MoneyAmount.ZERO;
                            }
                            else if (discountMoney.isGreaterThan(1)) {
                                discountMoney = MoneyAmount.ONE;
                            }
                            // Apply new price with discount factor to check for commission
                            MoneyAmount priceWithDiscount = invoiceItem.original_price_with_tax.multiply(BigDecimal.ONE.subtract(discountMoney));
                            if (invoiceItem.original_price_commission != null && priceWithDiscount.isLessThan(invoiceItem.original_price_commission)) {

                                ViewUtil.showLongToastText(getString(R.string.toast_commision_price_warning3) + FormatUtils.formatMoneyWithCurrency(invoiceItem.original_price_commission) + "!");
                            } else {
                                invoiceCalculator.applyDiscount(invoiceItem, discountMoney);
                            }
                            // addItem stores the changed line and refreshes the view; a
                            // CloudJsonException from the calculator skips it and shows a
                            // price-change error.
                            addItem(invoiceItem);
                        }
                        catch (CloudJsonException jsonExtraException) {
                            jsonExtraException.printStackTrace();
                            ViewUtil.showShortToastMessage(getString(R.string.error_cant_change_price));
                        }
                    }
                }
                // finishInvoice runs only when the requested product code was found; otherwise the
                // invoice stays open.
                finishInvoice();
            }
        }

        // When isMenuAvailable is false, the product list is shown and the selection cleared,
        // since the menu item for returning to it is not offered.
        if (!isMenuAvailable()) {
            // navigate to the default product view
            showPanel(0);
            this.selectedPosition = -1;
            setSelectedPosition(this.selectedPosition);
        }
    }

    @Override
    public final void onItemStored(Object entity) {
        // Only logs that the dynamic item was saved; the product is not used.
        Product product = (Product) entity;
        Log.log(3, "CashRegisterActivity", "dynamic entity saved");
    }

    /**
     * Validates and saves the invoice, then opens payment or obvimex. The checks run in
     * order and the first failing one shows a toast and stops.
     */
    public final void finishInvoice() {
        // Guard: if the invoice is from a previous day, reopen for editing
        if (!ensureEditable(this.currentInvoice)) {
            return;
        }

        // ME must have initial cash deposit made before allowing invoice completion
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO &&
                CashDeposit.getTodaysInitialDepostite() == null) {
            ViewUtil.showShortToastResource(R.string.toast_no_initial_cash_deposit);
            return;
        }

        // Checked after ensureEditable because a null invoice passes that guard. An unsaved
        // invoice cannot be handed on by id.
        if (this.currentInvoice == null || this.currentInvoice.id == null) {
            ViewUtil.showShortToastResource(R.string.toast_error_prefix);
            return;
        }

        // An empty item list gets the same toast as a zero total.
        if (this.currentInvoice.getInvoiceItems() == null ||
                this.currentInvoice.getInvoiceItems().isEmpty()) {
            ViewUtil.showShortToast(R.string.toast_invoice_item_price_zero);
            return;
        }

        // The timestamp is set before recalculation and saving, so it is stored with the totals.
        this.currentInvoice.invoice_uts = new Date();

        try {
            InvoiceCalculator calculator = CursorUtils.getCalculator();
            // Any runtime failure while recalculating stops with a generic error toast and nothing
            // is saved.
            calculator.recalculateInvoice(currentInvoice, true);
        } catch (RuntimeException e) {
            Log.errorWithException("CashRegisterActivity", "finishInvoice: recalculate failed", e);
            ViewUtil.showShortToastResource(R.string.toast_error_prefix);
            return;
        }

        if (this.currentInvoice.total_amount_with_tax == null) {
            ViewUtil.showShortToastResource(R.string.toast_error_prefix);
            return;
        } else {
            // With zero prices allowed, a total of 0 passes and only a negative one fails.
            // Otherwise the total must be above 0 and every item needs a non-null, non-zero price
            // and quantity. Example: a total of 0.00 passes only when isZeroPriceAllowed is true.
            boolean allowZero = FiscalConfig.isZeroPriceAllowed();
            boolean priceOk;
            if (allowZero) {
                priceOk = this.currentInvoice.total_amount_with_tax.isAtLeast(MoneyAmount.ZERO);
            } else {
                priceOk = this.currentInvoice.total_amount_with_tax.isGreaterThan(0);
            }
            if (!priceOk) {
                ViewUtil.showShortToast(R.string.toast_invoice_item_price_zero);
                return;
            }

            if (!FiscalConfig.isZeroPriceAllowed()) {
                // Check that no price or quantity is zero
                for (InvoiceItem invItem : this.currentInvoice.getInvoiceItems()) {
                    if (invItem.price == null || invItem.quantity == null
                            || invItem.price.isZero()
                            || invItem.quantity.isZero()) {
                        ViewUtil.showShortToast(R.string.toast_invoice_item_price_zero);
                        return;
                    }
                }
            }
        }

        // ensure invoice has unique uids before saving
        if (this.currentInvoice != null) {
            // UIDs are made unique before the first save attempt.
            this.currentInvoice.ensureUniqueUidsBeforeSave();
        }

        boolean success = false;

        // Up to five save attempts. A SQLiteException whose message shows a unique conflict goes
        // through ensureUniqueUid and is retried. Any other runtime exception mentioning unique
        // also gets a new invoice_uid first. Foreign key errors stop with a toast, and any other
        // exception propagates. After five failed attempts a sync-save error toast is shown.
        for (int i = 0; !success && i < 5; i++) {
            try {
                this.currentInvoice.saveAndCommit();
                success = true;
            } catch (SQLiteException ex) {
                String msg = ex.getMessage();
                if (msg != null && (msg.contains("UNIQUE constraint failed")
                        || msg.contains("unique constraint")
                        || msg.contains("ak_tRA_Move"))) {
                    // A UNIQUE violation, or the "ak_tRA_Move" key, is not fatal: the invoice goes
                    // through QueryHelpers.ensureUniqueUid and the next pass tries saving again.
                    QueryHelpers.ensureUniqueUid(this.currentInvoice);
                } else if (CursorUtils.isForeignKeyError(ex)) {
                    // FOREIGN KEY constraint: never retry, break immediately
                    Log.errorWithException("CashRegisterActivity", "finishInvoice: FOREIGN KEY constraint, aborting save", ex);
                    ViewUtil.showShortToastResource(R.string.toast_error_prefix);
                    return;
                } else {
                    throw ex;
                }
            } catch (RuntimeException ex) {
                // Unique conflicts not reported as SQLiteException get a fresh invoice_uid before
                // ensureUniqueUid runs.
                String msg = ex.getMessage();
                if (msg != null && (msg.contains("UNIQUE") || msg.contains("unique"))) {
                    this.currentInvoice.invoice_uid = FormatUtils.generateUid();
                    QueryHelpers.ensureUniqueUid(this.currentInvoice);
                } else if (CursorUtils.isForeignKeyError(ex)) {
                    // FOREIGN KEY constraint: never retry, break immediately
                    Log.errorWithException("CashRegisterActivity", "finishInvoice: FOREIGN KEY constraint, aborting save", ex);
                    ViewUtil.showShortToastResource(R.string.toast_error_prefix);
                    return;
                } else {
                    throw ex;
                }
            }
        }

        if (!success) {
            ViewUtil.showShortToastResource(R.string.error_cloud_sync_save);
            return;
        }

        // The selection is cleared before leaving for payment or obvimex.
        setSelectedPosition(-1);

        // Montenegro error-corrective invoices that carry the original ZKI but have no JIR yet go
        // to obvimex first. Every other invoice goes straight to the payment screen.
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO &&
                (this.currentInvoice.is_error_corrective
                        && !TextUtils.isEmpty(this.currentInvoice.corrective_original_zki_code)
                        && TextUtils.isEmpty(this.currentInvoice.jir_code))) {
            // Fiscalize the error-corrective invoice first
            long idInv = this.currentInvoice.id;
            Intent intent = new Intent(getApplicationContext(), BillFiscalizeActivity.class);
            intent.putExtra("InvoiceList", new long[]{idInv});
            // Only this invoice id is passed, as a one-element array, and obvimex starts
            // without user action.
            intent.putExtra("AUTO_FISCALIZE", true);
            // The result returns through fiscalizeLauncher's handler rather than the payment one.
            fiscalizeLauncher.launch(intent);
        } else {
            // The payment screen gets the invoice id and the external request, which may be null.
            Intent intent = new Intent(getApplicationContext(), FinishInvoiceActivity.class);
            intent.putExtra("invoiceId", this.currentInvoice.id);
            intent.putExtra("externalRequest", externalRequest);
            finishInvoiceLauncher.launch(intent);
        }
    }

    @Override
    public final void onItemChanged(Object entity) {
        // The changed product is not used; only the view is refreshed.
        Product product = (Product) entity;
        this.onDismiss();
    }

    /**
     * Finds the dialog by the "progress_dialog" tag. With create set and none found, a new one
     * titled with the payment title is shown and returned. Otherwise the existing dialog or null
     * is returned.
     */
    public final ProgressDialogFragment getProgressDialog(boolean create) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null) {
            return null;
        }
        ProgressDialogFragment dialog = (ProgressDialogFragment) fragmentManager.findFragmentByTag("progress_dialog");
        if (dialog == null && create) {
            ProgressDialogFragment created = ProgressDialogFragment.newInstance(getString(R.string.title_payment), null, false);
            created.show(fragmentManager, "progress_dialog");
            return created;
        }
        return dialog;
    }

    @Override
    public final Invoice getInvoice() {
        return this.currentInvoice;
    }

    /**
     * Runs on each resume once loading is done. It binds the scale service when the app's process
     * is in the foreground and refreshes the Montenegro protocol. It then makes the invoice's UID
     * and its move subject's UID unique against other records.
     */
    public final void resumeInvoice() {
        // Guard: if the invoice is from a previous day, reopen for editing
        if (!ensureEditable(this.currentInvoice)) {
            return;
        }

        // With no invoice the screen closes, unless noAutoInvoice allows staying without one.
        if (this.currentInvoice == null && !noAutoInvoice) {
            finish();
            return;
        }

        if (currentInvoice != null && reloadCurrentInvoice()) {

            // The scale service is started and bound only when a process named after the package
            // has foreground importance.
            boolean processRunning = false;
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am
                        .getRunningAppProcesses();
                if (runningAppProcesses != null) {
                    String packageName = this.getPackageName();
                    for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            if (appProcess.processName.equals(packageName)) {
                                processRunning = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (processRunning) {

                Intent intent = new Intent(this, ScaleService.class);
                AppUtils.startServiceSafely(this, intent, "CashRegisterActivity");
                bindService(intent, this.scaleConnection,
                        BIND_AUTO_CREATE);
                // Marks the binding so that onPause unbinds and stops the service.
                this.scaleBound = true;
            }

            if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                DiffHelper.refreshProtocol();
            }

            // uidCheck is a labeled block; each break uidCheck skips the remaining UID and subject
            // checks but still reaches the Montenegro watcher update.
            uidCheck:
            if (currentInvoice.id != null) {
                // Montenegro corrective invoices keep their UIDs
                if (FiscalConfig.getCountry() == Country2.MONTENEGRO
                        && (currentInvoice.corrective_of_invoice_id != null
                        || currentInvoice.is_error_corrective)) {
                    break uidCheck;
                }

                // Regenerate the UID while it collides with a paid, printed or numbered invoice
                Invoice collider = currentInvoice.get(currentInvoice.invoice_uid);
                if (collider != null && !collider.id.equals(currentInvoice.id)
                        && (collider.is_paid || collider.is_printed
                            || (collider.invoice_num != null && collider.invoice_num > 0))) {
                    int retryCount = 0;
                    while (true) {
                        currentInvoice.invoice_uid = FormatUtils.generateUid();
                        collider = currentInvoice.get(currentInvoice.invoice_uid);
                        // After ten generated UIDs that still collide, the next pass reports an
                        // error and returns from resumeInvoice, skipping the network watcher
                        // update as well.
                        if (++retryCount > 10) {
                            ErrorReporter.report("Failed to generate unique invoice_uid after 10 attempts.");
                            return;
                        }
                        if (collider == null || collider.id.equals(currentInvoice.id)) {
                            break;
                        }
                    }
                }

                // For a paid invoice that has a UID twin, the UID is regenerated. If the twin also
                // has the same invoice_num, a launch without OpenInvoiceId switches to a brand-new
                // invoice, while an invoice opened by id gets another UID and is saved.
                Invoice sameUid = Invoice.getInvoicePerUid(currentInvoice.invoice_uid, currentInvoice.id);
                if (currentInvoice.is_paid && sameUid != null) {
                    if (currentInvoice.invoice_uid.equals(sameUid.invoice_uid)) {
                        currentInvoice.invoice_uid = FormatUtils.generateUid();
                    }

                    if (sameUid.id == null || !sameUid.id.equals(currentInvoice.id)) {
                        if (currentInvoice.invoice_num != null
                                && currentInvoice.invoice_num.equals(sameUid.invoice_num)) {
                            if (getIntent().getExtras() == null
                                    || !getIntent().getExtras().containsKey("OpenInvoiceId")) {
                                // Same invoice number already used: start a new invoice
                                Invoice newInvoice;
                                try {
                                    newInvoice = QueryHelpers.newInvoice(DocumentType2.INVOICE);
                                } catch (CloudJsonException cloudJsonException) {
                                    ViewUtil.showShortToast(R.string.toast_open_register_first);
                                    newInvoice = null;
                                }
                                // If creating the new invoice failed, currentInvoice becomes null
                                // here and the rest of the block is skipped.
                                this.currentInvoice = newInvoice;
                                break uidCheck;
                            }
                            currentInvoice.invoice_uid = FormatUtils.generateUid();
                            currentInvoice.save();
                        }
                    }

                    // The move subject also gets a fresh UID so it does not follow the twin's.
                    if (currentInvoice.getInvoiceSubject() != null) {
                        currentInvoice.getInvoiceSubject().move_subject_uid = MoveSubject.generateUniqueUid();
                    }
                } else {
                    // Unpaid invoices, and paid ones without a UID twin, go through QueryHelpers.ensureUniqueUid instead.
                    QueryHelpers.ensureUniqueUid(currentInvoice);
                }

                // Check if move_subject_uid is unique for current partner/subject
                MoveSubject invSubject = currentInvoice.getInvoiceSubject();
                // Without a loaded subject but with a partner, the subject is queried by invoice
                // id. Its UID is replaced when another subject already owns it, and the subject is
                // saved only if it has an id.
                if (invSubject == null && currentInvoice.partner_id != null) {
                    invSubject = MoveSubject.queryInvoiceSubjectForInvoice(currentInvoice.id);
                    if (invSubject != null && invSubject.move_subject_uid != null) {
                        Entity subjectForUid = MoveSubject.getMoveSubjectByUid(invSubject.move_subject_uid);
                        if (subjectForUid != null && (invSubject.id == null || !invSubject.id.equals(subjectForUid.id))) {
                            invSubject.move_subject_uid = MoveSubject.generateUniqueUid();
                            if (invSubject.id != null) {
                                invSubject.save();
                            }
                        }
                    }
                } else if (invSubject != null && invSubject.move_subject_uid != null) {
                    // Subject exists -> check uid
                    Entity subjectForUid = MoveSubject.getMoveSubjectByUid(invSubject.move_subject_uid);
                    if (subjectForUid != null && (invSubject.id == null || !invSubject.id.equals(subjectForUid.id))) {
                        invSubject.move_subject_uid = MoveSubject.generateUniqueUid();
                        if (invSubject.id != null) {
                            invSubject.save();
                        }
                    }
                }

                // Ensure the move subject UID differs from the colliding invoice's move subject UID
                if (collider != null && !collider.id.equals(currentInvoice.id)) {
                    MoveSubject colliderSubject = collider.getInvoiceSubject();
                    MoveSubject currSubject = currentInvoice.getInvoiceSubject();

                    if (colliderSubject != null && colliderSubject.move_subject_uid != null
                            && currSubject != null && currSubject.move_subject_uid != null
                            && colliderSubject.move_subject_uid.equals(currSubject.move_subject_uid)) {
                        currSubject.move_subject_uid = MoveSubject.generateUniqueUid();
                        if (currSubject.id != null) {
                            currSubject.save();
                        }
                    }
                }
            }

            if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                // The network watcher is updated after the UID checks, whether or not they ran.
                TodaysDepositAutoFiscalizer.updateNetworkWatcher();
            }
        }
    }

    @Override
    public final void onFragmentSelected(Fragment fragment) {
        // Hides all three panels and removes the given fragment. onCreate uses this to drop the
        // browse fragment for an external request, just before the main view is disabled.
        this.browseFragmentView.setVisibility(View.GONE);
        this.editFragmentView.setVisibility(View.GONE);
        this.addProductFragmentView.setVisibility(View.GONE);

        if (fragment != null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    public final void checkVatNotification() {
        // When vat_notification_switch is on and the last check is unknown or more than 604800000
        // ms away in either direction (seven days), CompanyVatCheckWorker is enqueued. It runs as
        // unique work "company_vat_check", replaces any pending request, and needs a connected
        // network.
        if (ConfigStore.getBoolean("vat_notification_switch")) {
            Long lastCheck = ConfigStore.getLong("company_vat_check_time");
            boolean needCheck = lastCheck == null
                    || Math.abs(System.currentTimeMillis() - lastCheck) > 604800000L;
            if (needCheck) {

                Constraints cons = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                OneTimeWorkRequest builtRequest = new OneTimeWorkRequest.Builder(CompanyVatCheckWorker.class)
                        .setConstraints(cons)
                        .build();

                int enqueueResult = AppUtils.enqueueOneTimeWork(
                        this, "company_vat_check",
                        ExistingWorkPolicy.REPLACE, builtRequest, "CompanyVatCheckWorker"
                );
                // Result 3 is logged as a warning and 4 as an error; any other result is not
                // logged.
                if (enqueueResult == 3) {
                    Log.log(5, "CompanyVatCheck", "Company VAT check skipped: WorkManager not ready");
                } else if (enqueueResult == 4) {
                    Log.error("CompanyVatCheck", "Company VAT check enqueue failed");
                }
            }
        }
        // Croatia gets a red price header, independent of the VAT switch.
        if (FiscalConfig.isCroatia()) {
            findViewById(R.id.header_price)
                    .setBackgroundResource(R.color.pantheon_red);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (isFinishing()) return;
        // After any result delivered this way, the invoice is rechecked; a no longer editable one
        // sends the user to review.
        ensureEditable(this.currentInvoice);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses go to a ScreenBackPressCallback built with 4, tied to this activity's
        // lifecycle.
        getOnBackPressedDispatcher().addCallback(this, new ScreenBackPressCallback(this, 4));

        if (this.settings != null) {
            this.setHelpUrl(PantheonRAApplication.appContext.getString(R.string.help_cash_register));
        }

        ViewUtil.handlePermissionResult(SecurityArea.CASH_REGISTER, this);
        Bundle invoiceExtras = getIntent().getExtras();
        boolean hasUnfiscalized = false;
        // A journal from a previous day blocks new sales, but opening a specific invoice by id is
        // still allowed.
        boolean openRequested = invoiceExtras != null && getIntent().getExtras().containsKey("OpenInvoiceId");
        // Guard: if the journal was last used yesterday, sales must go through
        // the day transition wizard to correct the initial cash deposit.
        if (SyraTraHelper.isJournalFromPreviousDay() && !openRequested) {
            ViewUtil.showLongToastResource(R.string.toast_me_day_transition_stale_journal);
            finish();
            return;
        }

        setContentView(R.layout.activity_cash_register);
        this.browseFragmentView = this.findViewById(R.id.invoiceBrowseFragment);
        this.editFragmentView = this.findViewById(R.id.invoiceEditFragment);
        this.addProductFragmentView = this.findViewById(R.id.invoiceAddDynamicProductFragment);

        // The browse fragment is looked up by tag, then by container id, so one restored after
        // recreation is reused instead of being added twice.
        this.browseFragment = getSupportFragmentManager().findFragmentByTag("tag_invoice_browse");
        if (this.browseFragment == null) {
            this.browseFragment = getSupportFragmentManager().findFragmentById(R.id.invoiceBrowseFragment);
        }

        if (this.browseFragment == null) {
            Log.log(3, "CashRegisterActivity", "invoiceBrowseFragment is null, creating new fragment and adding to manager");
            this.browseFragment = ProductBrowseFragment.newInstance(1);
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.invoiceBrowseFragment, this.browseFragment, "tag_invoice_browse");
            transaction.commitAllowingStateLoss();
        }

        boolean openInvoice = getIntent().getExtras() != null && getIntent().getExtras()
                .containsKey("OpenInvoiceId");

        // On first creation the invoice is loaded off the main thread. initializing makes item
        // taps, product choices, addItem and onResume's resumeInvoice do nothing until it is
        // cleared. initViews is not called here.
        if (savedInstanceState == null) {
            showPanel(0);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                this.exclusiveMode = getIntent().getExtras().getBoolean("ExclusiveMode", false);
            }
            if (getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey("PantheonRequest")) {
                // The external request is read only on first creation; it is not saved in
                // onSaveInstanceState.
                this.externalRequest = (PantheonRequests) getIntent().getExtras()
                        .getSerializable("PantheonRequest");
                Fragment fragment = this.browseFragment;
                if (fragment != null) {
                    onFragmentSelected(fragment);
                }

                ViewUtil.disableViewTree(findViewById(R.id.mainView), 0);
                externalRequestMode = Boolean.TRUE;
            }

            this.initializing = true;
            checkVatNotification();
            // Data load happens in background
            InvoiceLoader loader = new InvoiceLoader(this, openInvoice);
            InvoiceLoader fallbackLoader = new InvoiceLoader(this, openInvoice);

            // Defines behaviour after execution of background data builder
            TaggedAction taggedAction = new TaggedAction(this, 2);

            // Tasks run in the group keyed by this activity, which onDestroy cancels.
            this.taskRunner.executeBackground(this, loader, fallbackLoader, taggedAction);
            return;
        }

        // Recreation path: selection, invoice, unfinished count, pending product and exclusive
        // mode come back from the keys written in onSaveInstanceState.
        if (savedInstanceState.containsKey("activated_position")) {
            setSelectedPosition(savedInstanceState.getInt("activated_position"));
        }
        if (savedInstanceState.containsKey("invoiceId")) {
            this.currentInvoice = Invoice.get(savedInstanceState.getLong("invoiceId"));
        }
        if (savedInstanceState.containsKey("invoice_count")) {
            this.unfinishedCount = savedInstanceState.getInt("invoice_count");
        }
        if (savedInstanceState.containsKey("product_add")) {
            this.pendingProduct = Product.get(savedInstanceState.getLong("product_add"));
        }
        this.exclusiveMode = savedInstanceState.getBoolean("ExclusiveMode", false);
        // An invoice opened by id that no longer exists closes the screen instead of starting a
        // new one.
        if (openInvoice && this.currentInvoice == null) {
            ViewUtil.showShortToast(R.string.error_invoice_not_found);
            finish();
            return;
        }

        // Otherwise a new invoice is created; failure means no register is open and leaves the
        // field null.
        if (this.currentInvoice == null && !this.noAutoInvoice) {
            try {
                this.currentInvoice = QueryHelpers.newInvoice(DocumentType2.INVOICE);
            } catch (CloudJsonException ex) {
                ViewUtil.showShortToast(R.string.toast_open_register_first);
                this.currentInvoice = null;
            }
        }

        // Without an invoice the views are not bound, and only the VAT check runs.
        if (this.currentInvoice == null) {
            checkVatNotification();
            return;
        }

        lockScaleItems(this.currentInvoice, openInvoice);
        // hasUnfiscalized becomes true when any unfiscalized invoice other than the current one
        // exists; it tells initViews what to pass to the obvimex task.
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO && this.currentInvoice != null) {
            ArrayList<Invoice> invoices = Invoice.queryUnfiskaledForPrompt();
            if (invoices != null) {
                for (Invoice inv : invoices) {
                    if (inv.id != null && !inv.id.equals(this.currentInvoice.id)) {
                        hasUnfiscalized = true;
                        break;
                    }
                }
            }
        }

        initViews(openInvoice, hasUnfiscalized);
        checkVatNotification();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        if (externalRequest == null) {
            if (isMenuAvailable()) {
                MenuItem productsItem = menu.add(0, Menu.FIRST + 7, 1, R.string.menu_products);
                productsItem.setIcon(R.drawable.ic_dodatno_grey);
                productsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

                if (!exclusiveMode) {
                    MenuItem unfinishedItem = menu.add(0, Menu.FIRST + 17, 1, R.string.menu_invoice_list);
                    unfinishedItem.setIcon(R.drawable.ic_invoices_list_grey);
                    unfinishedItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }

            // The drawer item is shown unless printer_drawer_yn is explicitly off.
            if (ConfigStore.getBooleanOrDefault("printer_drawer_yn", true)) {
                MenuItem drawerItem = menu.add(0, Menu.FIRST + 10, 1, R.string.menu_drawer);
                drawerItem.setIcon(R.drawable.ic_drawer);
                drawerItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }

            // New invoice is not offered in exclusive mode or in Montenegro.
            if (!this.exclusiveMode && FiscalConfig.getCountry() != Country2.MONTENEGRO) {
                // New invoice
                MenuItem newItem = menu.add(0, Menu.FIRST, Menu.FIRST + 1, R.string.menu_newInvoice);
                newItem.setIcon(R.drawable.ic_plus_grey);
                newItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }

            MenuItem deleteItem = menu.add(0, Menu.FIRST + 9, 3, R.string.menu_delete);
            deleteItem.setIcon(R.drawable.ic_trash);
            deleteItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
                MenuItem storniItem = menu.add(0, Menu.FIRST + 27, 4, R.string.menu_si_deposit_return);
                storniItem.setIcon(R.drawable.ic_trash);
                storniItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        ProgressDialogFragment progressDialog = getProgressDialog(false);
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }

        // Cancel periodic sync workers
        WorkManager.getInstance(this)
                .cancelAllWorkByTag("tag_check_sync_work");

        // Dismiss any progress dialog before activity is destroyed
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment progress = fm == null ? null
                : (ProgressDialogFragment) fm.findFragmentByTag("progress_dialog");
        if (progress != null) {
            try {
                progress.dismissAllowingStateLoss();
            } catch (Exception e) {
                Log.debugWithException("CashRegisterActivity", "Error dismissing dialog during cancel", e);
            }
        }

        // Cancel the pending sync task so it doesn't reference the destroyed activity
        AsyncTask syncTask = pendingSyncTask;
        if (syncTask != null) {
            syncTask.cancelled = true;
            if (syncTask.future != null) {
                syncTask.future.cancel(true);
            }
            syncTask.runner.cancelGroup(syncTask);
            pendingSyncTask = null;
        }

        // cancel all background tasks started from this instance
        this.taskRunner.cancelGroup(this);

        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Returns to the product list
            case Menu.FIRST + 7:
                // Same steps as onConfirm without the refresh: clear the selection and show the
                // product list.
                setSelectedPosition(-1);
                this.showPanel(0);
                this.selectedPosition = -1;
                setSelectedPosition(this.selectedPosition);
                break;
            // Shows the list of unfinished invoices
            case Menu.FIRST + 17:
                showUnfinishedInvoices(true);
                break;
            case Menu.FIRST:
                // New invoice
                if (currentInvoice != null && currentInvoice.id != null && currentInvoice.id > 0) {
                    finish();
                    Intent intent = new Intent(getApplicationContext(), CashRegisterActivity.class);
                    intent.putExtra("new_invoice", true);
                    startActivity(intent);
                }
                break;
            // Delete invoice
            case Menu.FIRST + 9:
                // Same rule as deleteCurrentInvoice. The confirmation is tagged "delete_dialog",
                // so its positive answer reaches onDateRangeConfirmed.
                if (this.currentInvoice != null && this.currentInvoice.id != null
                        && this.currentInvoice.id > 0
                        && TextUtils.isEmpty(this.currentInvoice.zki_code)) {
                    YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null,
                            getString(R.string.question_delete_invoice));
                    dialog.show(getSupportFragmentManager(), "delete_dialog");
                } else if (this.currentInvoice != null
                        && !TextUtils.isEmpty(this.currentInvoice.zki_code)) {
                    ViewUtil.showShortToast(R.string.delete_forbidden_warning);
                }
                break;

            case Menu.FIRST + 27:
                // The entered number comes back under the "si_storno_ref" tag in
                // onDateRangeConfirmed.
                if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
                    NoteDialogFragment storniDialog = NoteDialogFragment.newInstance(getString(R.string.label_si_invoice_number), "", false);
                    storniDialog.show(getSupportFragmentManager(), "si_storno_ref");
                }
                break;

            // cash drawer
            case Menu.FIRST + 10:
                // Montenegro shows a cash withdrawal dialog. Other countries, except Kosovo
                // non-B2B, run MaintenanceTask(6) on the shared executor.
                if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                    View withdrawView = View.inflate(this, R.layout.cash_deposite_withdraw, null);
                    AlertDialog withdrawDialog = new AlertDialog.Builder(this).create();
                    withdrawView.findViewById(R.id.button_withdraw_cash).setOnClickListener(new CashWithdrawClickListener(this, withdrawView, this, withdrawDialog));
                    withdrawDialog.setView(withdrawView);
                    withdrawDialog.show();

                } else if (!FiscalConfig.isKosovoNonB2b()) {
                    PantheonRAApplication.executor.execute(new MaintenanceTask(6));
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onPause() {
        if (this.scaleUnbindPending || this.scaleBound) {
            this.scaleUnbindPending = false;
            // unbindService throws IllegalArgumentException when the connection is not bound, so
            // the unbind and stop are wrapped and failures only logged.
            try {
                unbindService(this.scaleConnection);
                stopService(new Intent(this, ScaleService.class));
            } catch (Exception e) {
                Log.debugWithException("CashRegisterActivity", "nice going google.", e);
            }
        }
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment progress = fm == null ? null
                : (ProgressDialogFragment) fm.findFragmentByTag("progress_dialog");

        // An open progress dialog is dismissed so that it is not restored later over a finished
        // operation.
        if (progress != null) {
            progress.dismissAllowingStateLoss();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // While the initial load runs, resumeInvoice is left out, since currentInvoice may not be
        // set yet.
        if (this.initializing) {
            return;
        }

        resumeInvoice();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // save selected invoice id
        if (this.currentInvoice != null && this.currentInvoice.id != null) {
            // -1 stands for no saved invoice; a selection is stored only when one exists.
            outState.putLong("invoiceId", this.currentInvoice.id);
        } else {
            outState.putLong("invoiceId", -1L);
        }
        if (this.selectedPosition != -1) {
            outState.putInt("activated_position", this.selectedPosition);
        }
        if (this.pendingProduct != null) {
            outState.putLong("product_add", this.pendingProduct.id);
        }
        outState.putInt("invoice_count", this.unfinishedCount);
        outState.putBoolean("ExclusiveMode", this.exclusiveMode);
        super.onSaveInstanceState(outState);
    }

    public final void scrollToItem(final InvoiceItem itemRef) {
        // Switches to the main thread when called elsewhere, then selects the item's row and posts
        // a scroll when the row lies outside the visible range.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new InvoiceItemRunnable(this, itemRef, 0));
            return;
        }
        if (this.invoiceAdapter == null || this.itemsList == null) {
            return;
        }
        try {
            int index = this.invoiceAdapter.indexOfItem(itemRef);
            // An item not found in the adapter leaves selection and scrolling untouched.
            if (index < 0 || index >= this.invoiceAdapter.items.size()) {
                return;
            }

            setSelectedPosition(index);

            RecyclerView.LayoutManager layoutManager = this.itemsList.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                if (index < linearLayoutManager.findFirstVisibleItemPosition() || index > lastVisibleItem) {
                    this.itemsList.post(new CashRegisterIndexRunnable(this, index, 1));
                }
            }
        } catch (IllegalStateException e) {
            Log.warnWithException("CashRegisterActivity", "Adapter modified during scroll, retrying", e);
            // If the adapter changes during the lookup, the whole call is retried 50 ms later.
            this.itemsList.postDelayed(new InvoiceItemRunnable(this, itemRef, 1), 50L);
        }
    }

    @Override
    public final void onProductChosen(Product product) {
        // Adds a chosen product. Scale products with a connected scale go through the scale.
        // Products with a positive default quantity are added at once. All others open the
        // quantity numpad.
        if (initializing || currentInvoice == null) {
            return;
        }

        // The invoice is reloaded and checked for editability before anything is added.
        if (!reloadCurrentInvoice()) {
            return;
        }
        if (!ensureEditable(currentInvoice)) {
            return;
        }

        if (FiscalConfig.getCountry() == Country2.MONTENEGRO
                && !ConfigStore.getBoolean("company_vat")
                && Product.hasVatRate(product)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_me_vat_product_not_allowed)
                    .setPositiveButton(R.string.dialog_ok, new DialogDismissListener(0))
                    .create()
                    .show();
            return;
        }

        // The scale gets the product price, and after 150 ms a TaskRunnable built with 13
        // continues with the product.
        if (this.scaleService != null && this.scaleService.isConnected()
                && product.is_scale) {
            try {
                this.scaleService.setWeight(product.price_with_tax);
            } catch (IOException e) {
                Log.errorWithException("CashRegisterActivity", "error sending price to scale", e);
            }
            new Handler().postDelayed(new TaskRunnable(13, this, product), 150L);
        } else {
            // the product has a default quantity
            if (product.default_quantity.isGreaterThan(0)) {
                // A positive default quantity takes the delta path of changeProductQuantity.
                changeProductQuantity(product, null, product.default_quantity);
            } else {
                showQuantityDialog(product);

                if (this.invoiceAdapter != null && this.itemsList != null) {
                    // While the numpad is open, the list is scrolled to its last row.
                    int lastItemIndex = invoiceAdapter.items.size() - 1;
                    if (lastItemIndex >= 0) {
                        this.itemsList.post(new CashRegisterIndexRunnable(this, lastItemIndex, 0));
                    }
                }
            }
        }

        onDismiss();

        // The total is checked only when the total field shows text; above 999999.99 the price
        // warning opens.
        TextView payText = (TextView) findViewById(R.id.total);
        String enteredText = payText.getText().toString();
        if (!TextUtils.isEmpty(enteredText)) {
            // The invoice total shown in the view is compared with 999999.99.
            MoneyAmount actualVal = this.currentInvoice != null && this.currentInvoice.total_amount_with_tax != null
                    ? this.currentInvoice.total_amount_with_tax : MoneyAmount.ZERO;
            if (actualVal.isGreaterThan(new MoneyAmount("999999.99"))) {
                this.showPriceWarning();
            }
        }

        if (FiscalConfig.isKosovoNonB2b()) {
            // show the chosen product on the display
            this.showProductOnDisplay(product.id);
        }
    }

    /**
     * Switches active view: 0 = product list, 1 = item edit, 2 = dynamic product item
     */
    public final void showPanel(int newPanel) {
        if (newPanel == 0) {

            // Make sure that browseFragment is same as before
            Fragment actProduct = getSupportFragmentManager().findFragmentByTag("tag_invoice_browse");
            if (actProduct != null) {
                this.browseFragment = actProduct;
            } else {
                if (browseFragment == null) {
                    browseFragment = ProductBrowseFragment.newInstance(1);
                }
            }
            this.browseFragmentView.setVisibility(View.VISIBLE);
            this.editFragmentView.setVisibility(View.GONE);
            this.addProductFragmentView.setVisibility(View.GONE);

            // Update the fragment
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.invoiceBrowseFragment, browseFragment, "tag_invoice_browse");
            transaction.commitAllowingStateLoss();


        } else if (newPanel == 1) {
            // Panels 1 and 2 need a saved item at selectedPosition. Without one, the selection is
            // cleared and the product list is shown instead.
            Entity item = this.invoiceAdapter != null && this.selectedPosition >= 0
                    && this.selectedPosition < this.invoiceAdapter.items
                            .size() ? this.invoiceAdapter.getItem(this.selectedPosition) : null;
            if (item == null || item.id == null) {
                this.selectedPosition = -1;
                this.setSelectedPosition(this.selectedPosition);
                this.showPanel(0);
                return;
            }

            // Recreate edit fragment on tap to avoid a stale item id from an earlier item.
            this.editFragment = InvoiceEditFragment.newInstance(item.id, true);

            // Any old edit fragment is removed before the new one is put in the container.
            Fragment oldFrag = getSupportFragmentManager().findFragmentById(R.id.invoiceEditFragment);
            if (oldFrag != null) {
                FragmentManager manager = getSupportFragmentManager();

                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(oldFrag);
                transaction.commitAllowingStateLoss();
            }

            this.browseFragmentView.setVisibility(View.GONE);
            this.editFragmentView.setVisibility(View.VISIBLE);
            this.addProductFragmentView.setVisibility(View.GONE);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.invoiceEditFragment, this.editFragment, null);
            transaction.commitAllowingStateLoss();


            // With a scale service, the edit fragment gets the service and becomes its listener,
            // and a scale present on the service is attached again.
            if (scaleService != null && this.editFragment != null && scaleService != null) {
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.invoiceEditFragment);
                if (frag instanceof InvoiceEditFragment) {
                    this.editFragment.scaleService = this.scaleService;
                    this.scaleService.listener = this.editFragment;
                    // Reattach scale
                    if (this.scaleService.scale != null) {
                        this.scaleService.scale.attach(scaleService, scaleService.handler);
                    }
                }
            }

        } else if (newPanel == 2) {
            Entity item = this.invoiceAdapter != null && this.selectedPosition >= 0
                    && this.selectedPosition < this.invoiceAdapter.items
                            .size() ? this.invoiceAdapter.getItem(this.selectedPosition) : null;
            if (item == null || item.id == null) {
                this.selectedPosition = -1;
                this.setSelectedPosition(this.selectedPosition);
                this.showPanel(0);
                return;
            }

            // The new fragment is also stored in the class's static instance field, and it
            // receives the item id through its arguments.
            InvoiceAddDynamicProductFragment.instance = new InvoiceAddDynamicProductFragment();
            // Bundle args, item id available immediately upon fragment creation
            Bundle args = new Bundle();
            args.putLong("itemId", item.id);
            InvoiceAddDynamicProductFragment.instance.setArguments(args);
            this.addProductFragment = InvoiceAddDynamicProductFragment.instance;

            Fragment oldFrag = getSupportFragmentManager().findFragmentById(R.id.invoiceAddDynamicProductFragment);
            if (oldFrag != null) {
                FragmentManager manager = getSupportFragmentManager();

                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(oldFrag);
                transaction.commitAllowingStateLoss();
            }

            this.browseFragmentView.setVisibility(View.GONE);
            this.editFragmentView.setVisibility(View.GONE);
            this.addProductFragmentView.setVisibility(View.VISIBLE);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.invoiceAddDynamicProductFragment, this.addProductFragment, null);
            transaction.commitAllowingStateLoss();

        }

    }

    @Override
    public final void onNegative(DialogFragment dialog) {
        // Declining obvimex changes nothing; declining to turn sync off stores the flag as false.
        if ("tag_dialog_obvimex".equals(dialog.getTag())) {
            return;
        }
        if ("tag_dialog_turn_off_sync".equals(dialog.getTag())) {
            ConfigStore.setBoolean("is_sync_turn_off", false, true);
        }
    }

    /**
     * Sends the first invoice line of the product to the display as two lines: the product name,
     * and quantity "x " price. Without such a line, both lines are empty strings. The send runs on
     * the shared executor, off the calling thread.
     */
    public final void showProductOnDisplay(long productId) {
        // get product item from current invoice
        String label = "";
        String productDuration = "";
        MoneyAmount productQuantity = null;
        MoneyAmount productPrice = null;
        for (InvoiceItem item : currentInvoice.getInvoiceItems()) {
            if (productId == item.product_id) {
                label = item.product_name;
                productQuantity = item.quantity;
                productPrice = item.price_with_tax;
                break;
            }
        }

        // The second line is built only when both quantity and price are known.
        if (productQuantity != null && productPrice != null) {
            productDuration = productQuantity.roundToSixDecimals().toPlainString()
                    + "x "
                    + productPrice.roundToCurrencyScale().toString();
        }

        // send the product line to the display
        RsPrinterAdapter printer = new RsPrinterAdapter(20);
        String firstLine = label, secondLine = productDuration;
        PantheonRAApplication.executor.execute(() -> printer.setSetting(firstLine, secondLine));
    }

    public final void setSelectedPosition(int position) {
        // Moves the adapter highlight and records the position. Without an adapter nothing
        // changes, not even the field.
        if (invoiceAdapter == null) {
            return;
        }
        // -1 notifies the adapter only when something was selected. An out-of-range index is
        // treated as -1. Example: with 3 items, position 5 clears the highlight and stores -1.
        if (position == -1) {
            if (this.selectedPosition != -1) {
                this.invoiceAdapter.selectPosition(-1);
            }
        } else {
            if (position >= 0 && position < invoiceAdapter.items.size()) {
                invoiceAdapter.selectPosition(position);
            } else {
                invoiceAdapter.selectPosition(-1);
                position = -1;
            }
        }

        this.selectedPosition = position;
    }

    public final void showPriceWarning() {
        // The dialog is shown before its buttons are tinted.
        AlertDialog dialog = (new AlertDialog.Builder(this))
                .setMessage(R.string.label_number_is_correct)
                .setNegativeButton(R.string.dialog_ok, new DialogDismissListener(1))
                .create();
        dialog.show();
        ViewUtil.tintDialogButtons(dialog, this, R.color.black);
    }

    public final void showQuantityDialog(Product product) {
        // Opens the numpad for the product and remembers the product in pendingProduct for the
        // answer.
        if (product == null || currentInvoice == null) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm == null) {
            return;
        }

        this.pendingProduct = product;
        MoneyAmount qty = null;
        // The first line of this product decides the preset; a missing or non-positive quantity
        // leaves it empty.
        for (InvoiceItem invoiceItem : currentInvoice.getInvoiceItems()) {
            if (invoiceItem.product_id != null && invoiceItem.product_id.equals(product.id)) {
                // the first item of this product decides the preset quantity
                if (invoiceItem.quantity != null && invoiceItem.quantity.isGreaterThan(0)) {
                    qty = invoiceItem.quantity;
                }
                break;
            }
        }

        // The second argument is true unless the product is_whole; the product name is passed as
        // well.
        NumpadDialogFragment dialog = NumpadDialogFragment.newInstance(qty,
                !product.is_whole, product.name,
                null);

        dialog.show(fm, "product_quantity");

    }

    public final void showUnfinishedInvoices(boolean cancelable) {
        // do nothing if started in exclusive mode
        if (this.exclusiveMode) {
            return;
        }
        DialogFragment dialog = UnfinishedInvoiceDialogFragment.newInstance(DocumentType2.INVOICE);
        // The cancelable flag comes from the caller; the menu passes true.
        dialog.setCancelable(cancelable);
        dialog.show(getSupportFragmentManager(), "getUnfinishedInvoices");
    }

    public final void reloadAfterDelete(final Long invoiceId) {
        // Reads the invoice on the calling thread and posts the view update to the main thread. A
        // CashRegisterUpdater built with 1 runs when the invoice is gone, and one built with 2
        // otherwise.
        try {
            Invoice invoice = Invoice.get(invoiceId.longValue());
            this.currentInvoice = invoice;
            if (invoice == null) {
                runOnUiThread(new CashRegisterUpdater(this, 1));
                return;
            }

            runOnUiThread(new CashRegisterUpdater(this, 2));
        } catch (Exception e) {
            Log.errorWithException("CashRegisterActivity", "Error updating after delete", e);
            ViewUtil.showShortToastMessage(e.getMessage());
        }
    }

    public final void updateTotals() {
        // Writes the invoice total, zero when absent, and the discount sum into their fields, and
        // opens the price warning when the total exceeds 999999.99.
        Invoice invoice = this.currentInvoice;
        View discountText = (TextView) findViewById(R.id.discountText);
        View totalTextView = (TextView) findViewById(R.id.total);

        DecimalFormat formatter = new DecimalFormat("##.##");
        formatter.setMinimumFractionDigits(2);

        if (invoice != null && invoice.total_amount_with_tax != null && totalTextView != null) {
            ViewUtil.setMoneyText(totalTextView, totalTextView.getId(), invoice.total_amount_with_tax);
        } else {
            if (totalTextView != null) {
                ViewUtil.setMoneyText(totalTextView, totalTextView.getId(), MoneyAmount.ZERO);
            }
        }

        MoneyAmount maxPrice = new MoneyAmount("999999.99");

        if (invoice != null && invoice.total_amount_with_tax != null
                && invoice.total_amount_with_tax.isGreaterThan(maxPrice)) {
            this.showPriceWarning();
        }

        // sum of discounted item prices
        if (invoice != null && discountText != null) {
            MoneyAmount accumulatedDiscount = MoneyAmount.ZERO;

            for (InvoiceItem item : invoice.getInvoiceItems()) {
                MoneyAmount quantity = item.quantity;
                accumulatedDiscount = accumulatedDiscount.add(item.getDiscountedPrice().multiply(quantity));
            }

            ViewUtil.setMoneyText(discountText, discountText.getId(), accumulatedDiscount);
            return;
        }
        // Without an invoice the discount field shows zero.
        if (discountText != null) {
            ViewUtil.setMoneyText(discountText, discountText.getId(), MoneyAmount.ZERO);
        }
    }
}
