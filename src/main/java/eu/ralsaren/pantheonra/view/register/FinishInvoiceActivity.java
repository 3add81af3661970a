/*
 * Runs the last step of issuing an invoice, in which the user picks the cashier, payment parts,
 * dates, discount and insurance and then starts the payment. onCreate builds a
 * FinishInvoiceViewModel from an invoice id taken from the intent extras or the saved bundle, and
 * that model calls back into addPaymentPart, removePaymentPart and setPaymentTypeSelected to keep
 * the payment-part rows and the payment-type list in step. onStart binds PaymentService and onStop
 * unbinds it. While the activity is started, payment progress shows in the shared
 * "progress_dialog" fragment, and the outcome arrives in onResult, which fills the response for
 * external callers, sets the activity result, finishes and schedules a sync. Numpad and yes/no
 * dialogs report back through onDateRangeConfirmed and onCancelled, keyed by the fragment tag. A
 * payment part whose amount is still being entered survives recreation in slot 110 of a
 * TagStorageFragment.
 */
package eu.ralsaren.pantheonra.view.register;

import app.layout.RecyclerViewLayouts;
import androidx.activity.result.contract.ActivityResultContracts;

import app.holder.BatchResult;

import app.receiver.FinishInvoiceViewModel;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ScreenBackPressCallback;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.SelectionState;

import app.dialog.YesNoDialogListener;
import app.dialog.NumpadDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogFragment;

import androidx.activity.result.ActivityResultLauncher;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.integrationlibrary.PantheonRequests;
import eu.ralsaren.integrationlibrary.PantheonResponse;
import eu.ralsaren.integrationlibrary.PaymentMethod;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Currency;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.obvimex.ObvimexBroadcastReceiver;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.PrintPreviewActivity;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;

import app.util.FormatUtils;
import app.util.TagStorageFragment;
import app.util.ViewUtil;
import app.util.ScaleDownAnimatorListener;

import app.asynctask.UiTaskRunner;

import app.graphics.ColorUtils;

import app.tasks.FiscalizeResult;
import app.tasks.PaymentBinder;
import tasks.PaymentCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.navigation.DefaultHelpActivity;

import app.order.detail.ConfirmClickListener;

import app.enums.DocumentType2;
import app.enums.PaymentMethod3;
import app.enums.Country2;

import app.crypto.FiscalMessage;
import app.crypto.FiscalException;

import app.core.AppException;

import app.invoice.InvoiceChosenListener;
import app.invoice.UnfinishedInvoiceDialogFragment;
import app.invoice.SessionHolder;
import app.invoice.PaymentTypeListener;
import app.invoice.FinishInvoiceClickListener;
import app.invoice.FinishInvoiceDialogClickListener;
import app.invoice.ViewSizeAnimationListener;
import app.invoice.SelectionListener;

import app.syratra.FiscalUtils;

import app.billing.InvoiceCalculator;

import app.config.FiscalConfig;
import app.config.ConfigStore;

import app.bill.ItemHelper;
import app.bill.ServiceConnectionHandler;

import app.print.PrinterSession;

import app.sync.TransferDirection;
import app.sync.SyncScheduler;

import app.protocol.DiffHelper;

import app.document.scan.RecordListAdapter;

import app.orders.ConfigurableListAdapter;


import app.cardpayment.PwPaymentResponse;

import app.receiver.InvoiceSavedCallback;
import report.InvoiceReceipt;
import report.ReportBuilder;
import report.ReportCompleteInvoice;

import ui.TaggedAction;

/**
 * Final payment step for an invoice: cashier, payment parts, dates, discount, insurance and
 * obvimex. External requests get a PantheonResponse in the result intent.
 */
public class FinishInvoiceActivity extends DefaultHelpActivity implements YesNoDialogListener, DatePickerDialog.OnDateSetListener, PaymentCallback, InvoiceChosenListener, SelectionListener {
    /**
     * Set to 0 in the static initializer below.
     */
    public static final int NONE;
    /**
     * Binder to the payment service. onStop removes this activity from binder.service.listeners
     * and clears the field, so a stale binder is not kept across a stop and start.
     */
    public PaymentBinder paymentBinder;
    /**
     * Created in onCreate from the invoice id. It stays null when onCreate exits early because
     * extras are missing, so the lifecycle callbacks check it for null before use.
     */
    public FinishInvoiceViewModel viewModel;
    /**
     * Cashier list, backed by viewModel.futures as a RecordListAdapter.
     */
    public RecyclerView userList;
    /**
     * Payment-type list, backed by viewModel.adapter as a ConfigurableListAdapter whose selection
     * set mirrors the payment-part rows.
     */
    public RecyclerView methodList;
    /**
     * True only between onStart and onStop. onResult shows its dialogs only while this is true,
     * because a dialog cannot be shown on a stopped activity. Otherwise it sets the result and
     * finishes directly.
     */
    public boolean started = false;
    /**
     * Records whether bindService was called, so onStop unbinds only a connection that was bound.
     * Unbinding an unbound connection throws IllegalArgumentException, which onStop catches and
     * logs.
     */
    public boolean serviceBound = false;
    /**
     * Obtained in onCreate before the bundle is read, because a recreated activity takes its
     * pending payment part from tags slot 110, which onSaveInstanceState fills.
     */
    public TagStorageFragment tagStorage = null;
    /**
     * Becomes TRUE only when the launch extras carry a non-null externalRequest. onResult puts it
     * into every result intent under "isExternalRequest".
     */
    public Boolean isExternalRequest = Boolean.FALSE;
    /**
     * External caller's request. In onCreate its payment type decides which payment part is added
     * at once.
     */
    public PantheonRequests externalRequest = null;
    /**
     * Replaced with a fresh intent at the start of each onResult. onStart also returns it with
     * RESULT_OK when the invoice is no longer editable.
     */
    public Intent resultIntent = new Intent();
    /**
     * Shared UiTaskRunner singleton. Background work is grouped by this activity, so onDestroy can
     * cancel just that group.
     */
    public final UiTaskRunner taskRunner;
    /**
     * Launches the partner screen from menu item 19. Its result goes to a PaymentTypeListener
     * bound to this activity.
     */
    public final ActivityResultLauncher partnerLauncher;
    /**
     * Attached to both textDiscount and textDiscountScreen in onCreate, so either view opens the
     * same discount entry.
     */
    public final FinishInvoiceClickListener discountClickListener;
    /**
     * Attached to both insuranceFactor and insuranceFactorExtra, so either view opens the same
     * insurance-factor entry.
     */
    public final FinishInvoiceClickListener insuranceFactorClickListener;
    /**
     * Connection passed to bindService in onStart and to unbindService in onStop. The same
     * instance must be used for both calls.
     */
    public final ServiceConnectionHandler serviceConnection;

    static {
        NONE = 0;
    }

    /**
     * Initialises the final fields at construction, before any lifecycle callback runs.
     */
    public FinishInvoiceActivity() {
        new HashMap<>();
        new ArrayList<>();
        taskRunner = UiTaskRunner.INSTANCE;
        // An AndroidX activity result launcher must be registered before the activity reaches the
        // STARTED state, so it is registered here rather than in a click handler.
        partnerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PaymentTypeListener(this));
        // The integer chooses the action within FinishInvoiceClickListener. Codes 5 and 6 are used
        // here, onCreate adds 0 to 3 and 7 to 11, and each payment-part remove button uses 4.
        discountClickListener = new FinishInvoiceClickListener(this, 5);
        insuranceFactorClickListener = new FinishInvoiceClickListener(this, 6);
        // Code 3 selects the ServiceConnectionHandler variant used for binding the payment
        // service.
        serviceConnection = new ServiceConnectionHandler(this, 3);
    }

    /**
     * Receives the payment and fiscalization outcome. It first tries to render the invoice text
     * for the external response, then dismisses the progress dialog, then handles one of three
     * outcomes in order: a hard error, an invoice created with problems, or full success. Only the
     * last two set RESULT_OK, finish and schedule a two-way sync.
     */
    @Override
    public final void onResult(FiscalizeResult fiscalizeResult) {
        // Each result starts from an empty intent, so extras from an earlier attempt are not
        // carried over.
        this.resultIntent = new Intent();
        PantheonResponse pantheonResponse = new PantheonResponse();
        this.resultIntent.putExtra("isExternalRequest", this.isExternalRequest);
        // Rendering failures are only printed. The response is still sent, just without invoice
        // text.
        try {
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            if (finishInvoiceViewModel != null) {
                Entity entity = (Invoice) finishInvoiceViewModel.invoice;
                // Text is rendered only for an invoice that has an id.
                if (entity != null && entity.id != null) {
                    // Serbia gets the receipt layout printed to width. Other countries get the
                    // complete-invoice report with printInternal(…, false). Both write into the
                    // ReportBuilder buffer, whose string becomes the invoice text.
                    if (FiscalConfig.getCountry() == Country2.SERBIA) {
                        InvoiceReceipt invoiceReceipt = new InvoiceReceipt(((Invoice) this.viewModel.invoice).id);
                        ReportBuilder reportBuilder = new ReportBuilder(invoiceReceipt.getFilename());
                        invoiceReceipt.printByWidth(reportBuilder);
                        pantheonResponse.setInvoiceText(reportBuilder.buffer.toString());
                    } else {
                        ReportCompleteInvoice reportCompleteInvoice = new ReportCompleteInvoice(((Invoice) this.viewModel.invoice).id);
                        ReportBuilder reportBuilder = new ReportBuilder(reportCompleteInvoice.getFilename());
                        reportCompleteInvoice.printInternal(reportBuilder, false);
                        pantheonResponse.setInvoiceText(reportBuilder.buffer.toString());
                    }
                }
            }
        } catch (CloudJsonException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passing false never creates a dialog; it only finds the one tagged "progress_dialog" so
        // it can be closed before any outcome dialog opens.
        DialogFragment progressDialog = getProgressDialog(false);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Throwable error = fiscalizeResult.error;
        // Hard error: the activity stays open and neither sets a result nor finishes, so the user
        // can try again.
        if (error != null) {
            error.printStackTrace();
            // The failure response, status "FAILED" with code 100, is stored only in this branch.
            // When the activity is stopped the method returns without touching the result intent.
            if (this.started) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(si.a1.blagajna.R.string.title_failure);
                builder.setMessage(fiscalizeResult.error.getMessage());
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(si.a1.blagajna.R.string.dialog_ok, null);
                AlertDialog alert = builder.create();
                alert.show();
                // The button colour is set after show() because buttons exist only once the dialog
                // is shown.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                pantheonResponse.setStatus("FAILED");
                pantheonResponse.setErrorCode(100);
                pantheonResponse.setErrorMsg(fiscalizeResult.error.getMessage());
                this.resultIntent.putExtra("externalResult", pantheonResponse);
                return;
            }
            return;
        }
        Exception fiscalException = fiscalizeResult.fiscalError;
        // Invoice created with problems: the fiscal, other and print errors are each optional, and
        // any one of them leads here.
        if (fiscalException != null || fiscalizeResult.otherError != null || fiscalizeResult.printError != null) {
            ArrayList messages = new ArrayList();
            if (fiscalizeResult.fiscalError != null) {
                fiscalizeResult.fiscalError.printStackTrace();
                // A fiscal error message is prefixed with the "not fiscalized" label, so the user
                // can tell it apart from the other two kinds.
                messages.add(getString(si.a1.blagajna.R.string.label_invoice_not_fiscalized_prefix) + fiscalizeResult.fiscalError.getMessage());
            }
            if (fiscalizeResult.otherError != null) {
                fiscalizeResult.otherError.printStackTrace();
                messages.add(fiscalizeResult.otherError.getMessage());
            }
            if (fiscalizeResult.printError != null) {
                fiscalizeResult.printError.printStackTrace();
                messages.add(fiscalizeResult.printError.getMessage());
            }
            // The same messages feed the dialog list and the response error text.
            CharSequence[] messageItems = (CharSequence[]) messages.toArray(new CharSequence[messages.size()]);
            // A created invoice still reports status RESULT_OK, with code 200 marking problems.
            // For example, a fiscal error "timeout" plus a print error "no paper" give an errorMsg
            // of the prefixed "timeout" line, then "no paper", each ending in a newline.
            pantheonResponse.setStatus("RESULT_OK");
            pantheonResponse.setErrorCode(200);
            StringBuilder sb = new StringBuilder();
            Iterator it = messages.iterator();
            while (it.hasNext()) {
                sb.append((CharSequence) it.next()).append("\n");
            }
            pantheonResponse.setErrorMsg(sb.toString());
            this.resultIntent.putExtra("externalResult", pantheonResponse);
            // While started, the user must confirm the problems first. The dialog cannot be
            // cancelled, and its OK listener (code 0) handles what follows instead of this method
            // finishing.
            if (this.started) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(si.a1.blagajna.R.string.title_invoice_created_with_problems);
                builder.setItems(messageItems, null);
                builder.setPositiveButton(si.a1.blagajna.R.string.dialog_ok, new FinishInvoiceDialogClickListener(this, 0));
                // A repeat-print button is offered only for a print error and only when
                // QueryHelpers.n() is true. Its ConfirmClickListener receives the whole
                // fiscalizeResult.
                if (fiscalizeResult.printError != null && QueryHelpers.n()) {
                    builder.setNeutralButton(si.a1.blagajna.R.string.label_repeat_print, new ConfirmClickListener(this, fiscalizeResult, 2));
                }
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                // The neutral button exists only when a print retry was offered.
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
            } else {
                // When stopped, the same steps as the success path run: a print preview unless
                // QueryHelpers.n() is true, then RESULT_OK with the response, then finish.
                if (!QueryHelpers.n()) {
                    startActivity(new Intent(this, PrintPreviewActivity.class));
                }
                setResult(RESULT_OK, this.resultIntent);
                finish();
            }
            // Sync is scheduled in both directions after the problems branch whether or not the
            // dialog was shown, unless sync is turned off.
            if (!DiffHelper.isSyncTurnedOff()) {
                SyncScheduler.scheduleSync(this, TransferDirection.BOTH, false, false);
                return;
            }
            return;
        }
        // Success: the response carries only the invoice text, if any, because no status or error
        // is set on this path.
        this.resultIntent.putExtra("externalResult", pantheonResponse);
        if (!QueryHelpers.n()) {
            // The preview is started from this activity before finish, so it opens while this
            // screen closes.
            startActivity(new Intent(this, PrintPreviewActivity.class));
        }
        setResult(RESULT_OK, this.resultIntent);
        finish();
        // Sync is requested after finish. It is not needed for the result that was just delivered.
        if (!DiffHelper.isSyncTurnedOff()) {
            SyncScheduler.scheduleSync(this, TransferDirection.BOTH, false, false);
        }
    }

    /**
     * Builds the screen in this order: read the invoice id and external request (or restore them),
     * create the view model, leave early if there is no invoice or it is not editable, then wire
     * the lists, the payment parts, the click listeners, the field values, the visibility switches
     * and the first-launch prompts.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Back presses go to a ScreenBackPressCallback with code 5, tied to this activity's
        // lifecycle.
        getOnBackPressedDispatcher().addCallback(this, new ScreenBackPressCallback(this, 5));
        if (this.helpUrl != null) {
            this.helpUrl = PantheonRAApplication.context.getString(si.a1.blagajna.R.string.help_cash_register_finish_payment);
        }
        setContentView(si.a1.blagajna.R.layout.activity_finish_invoice);
        this.parentActivity = CashRegisterActivity.class;
        this.tagStorage = TagStorageFragment.getOrCreate(getSupportFragmentManager());
        long invoiceId;
        InvoicePaymentType pendingPaymentType;
        // First creation: everything comes from the launch intent. Without extras the invoice
        // cannot be issued, so the screen closes with a toast.
        if (bundle == null) {
            Bundle extras;
            if (getIntent() != null) {
                extras = getIntent().getExtras();
            } else {
                extras = null;
            }
            if (extras == null) {
                ViewUtil.showShortToastResource(si.a1.blagajna.R.string.invoice_not_possible_to_issue);
                finish();
                return;
            }
            // Bundle.getLong gives 0 when the key is missing, and a missing invoice is then caught
            // by the null check after the view model is built.
            invoiceId = extras.getLong("invoiceId");
            if (extras.containsKey("externalRequest")) {
                // The request is read as a Serializable. A present key holding null leaves
                // isExternalRequest false.
                PantheonRequests pantheonRequests = (PantheonRequests) extras.getSerializable("externalRequest");
                this.externalRequest = pantheonRequests;
                this.isExternalRequest = Boolean.valueOf(pantheonRequests != null);
            }
            // A pending payment part exists only after recreation, never on first launch.
            pendingPaymentType = null;
        } else {
            // Recreation: the id comes from onSaveInstanceState and the pending part from tag slot
            // 110. The tags array may be absent, in which case there is none.
            invoiceId = bundle.getLong("invoiceId");
            SparseArray sparseArray = this.tagStorage.tags;
            pendingPaymentType = sparseArray != null ? (InvoicePaymentType) sparseArray.get(110) : null;
        }
        // The model receives this activity and calls back into it, so the model must exist before
        // any list or payment-part method is used.
        this.viewModel = new FinishInvoiceViewModel(invoiceId, this);
        if (((Invoice) this.viewModel.invoice) == null) {
            ViewUtil.showShortToastResource(si.a1.blagajna.R.string.invoice_not_possible_to_issue);
            finish();
            return;
        }
        // External request: the caller's payment method is mapped to the local enum one to one,
        // with anything unknown giving null. The first payment type using that method is then
        // added as a part for the amount still to be paid, saved at once, shown with the pulse
        // animation, and up navigation is set to finish the screen.
        if (this.isExternalRequest.booleanValue()) {
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            PaymentMethod paymentType = this.externalRequest.getPaymentType();
            new MoneyAmount(this.externalRequest.getAmount());
            PaymentMethod3 paymentMethod;
            switch (paymentType) {
                case CASH:
                    paymentMethod = PaymentMethod3.CASH;
                    break;
                case CARD:
                    paymentMethod = PaymentMethod3.CARD;
                    break;
                case CHECK:
                    paymentMethod = PaymentMethod3.CHECK;
                    break;
                case ACCOUNT:
                    paymentMethod = PaymentMethod3.ACCOUNT;
                    break;
                case OTHER:
                    paymentMethod = PaymentMethod3.OTHER;
                    break;
                default:
                    paymentMethod = null;
                    break;
            }
            PaymentType methodPaymentType = PaymentType.getFirstByMethod(paymentMethod);
            // The part takes the remaining amount, so an invoice already partly paid gets only the
            // difference.
            MoneyAmount remainingAmount = finishInvoiceViewModel.getRemainingAmount(false);
            InvoicePaymentType addedPart = ((Invoice) finishInvoiceViewModel.invoice).addPaymentType(methodPaymentType, remainingAmount, false);
            addedPart.saveAndCommit();
            ((FinishInvoiceActivity) finishInvoiceViewModel.activity).addPaymentPart(addedPart, true);
            this.finishOnUp = Boolean.TRUE;
        }
        // Restored after the new model exists, because the model is rebuilt on every creation and
        // would otherwise lose the part being edited.
        if (pendingPaymentType != null) {
            this.viewModel.pending = pendingPaymentType;
        }
        // An invoice that can no longer be edited is closed with RESULT_OK before any view is
        // wired.
        if (!this.viewModel.isEditable()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        RecyclerView userRecyclerView = (RecyclerView) findViewById(si.a1.blagajna.R.id.listUser);
        this.userList = userRecyclerView;
        RecyclerViewLayouts.setLayoutManager(1, userRecyclerView);
        // The cashier adapter lives in the view model, and its extra callback is a
        // PaymentTypeListener bound to this activity.
        this.userList.setAdapter((RecordListAdapter) this.viewModel.futures);
        ((RecordListAdapter) this.viewModel.futures).extra = new PaymentTypeListener(this);
        RecyclerView methodRecyclerView = (RecyclerView) findViewById(si.a1.blagajna.R.id.listMethod);
        this.methodList = methodRecyclerView;
        RecyclerViewLayouts.setLayoutManager(1, methodRecyclerView);
        FinishInvoiceViewModel model = this.viewModel;
        InvoiceVetInsurance insurance = (InvoiceVetInsurance) model.insurance;
        FinishInvoiceActivity activity = (FinishInvoiceActivity) model.activity;
        Invoice invoice = (Invoice) model.invoice;
        // Cashier choice: the session user is used, or the first listed user when no session user
        // exists, and that user is also stored in PrinterSession. An invoice that already names a
        // user who is in the list keeps that user, selected in the list. Otherwise the session
        // user is applied. For example, user_id 7 with user 7 not in the list falls back to the
        // session user.
        if (invoice != null) {
            ArrayList users = (ArrayList) model.executor;
            User user = PrinterSession.getOrLoadUser();
            if (user == null && users.size() > 0) {
                user = (User) users.get(0);
                PrinterSession.setUser(user);
            }
            Long userId = invoice.user_id;
            if (userId == null) {
                model.setUser(user, false);
            } else {
                User invoiceUser = User.get(userId.longValue());
                if (!users.contains(invoiceUser)) {
                    model.setUser(user, false);
                } else {
                    int position = ((RecordListAdapter) model.futures).indexOfUser(invoiceUser);
                    String userName = invoiceUser != null ? invoiceUser.toString() : null;
                    // Phone layouts have no buttonUser, so the name is shown there only on larger
                    // screens.
                    if (!activity.isPhone()) {
                        ViewUtil.setActivityText(activity, si.a1.blagajna.R.id.buttonUser, userName);
                    }
                    RecordListAdapter userAdapter = (RecordListAdapter) activity.viewModel.futures;
                    ((SelectionState) userAdapter.sourceList).selectAt(position, userAdapter, (List) userAdapter.items);
                }
            }
            // A fresh invoice with no parts and no insurance gets the configured preferred payment
            // type pre-checked. When none is configured, nothing is selected.
            if (invoice.getPaymentTypes().size() == 0 && insurance == null) {
                Date referenceDate = FiscalConfig.croatiaDeadline;
                String preferredPaymentType = ConfigStore.getString("preferred_payment_type");
                if (!TextUtils.isEmpty(preferredPaymentType)) {
                    model.onPaymentTypeChecked(PaymentType.getByCode(preferredPaymentType), null);
                }
            } else {
                MoneyAmount insuranceAmount;
                // When insurance is paid by account and there is no positive insured amount, every
                // stored part is shown unchanged. Otherwise parts of the insurance payment type
                // are reduced by the insured amount.
                if (FinishInvoiceViewModel.isVetInsurancePaidByAccount() && (insurance == null || (insuranceAmount = insurance.insurance_amount) == null
                        || !insuranceAmount.isGreaterThan(MoneyAmount.ZERO))) {
                    ArrayList<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
                    int size = paymentTypes.size();
                    int index = 0;
                    while (index < size) {
                        Object item = paymentTypes.get(index);
                        index++;
                        activity.addPaymentPart((InvoicePaymentType) item, false);
                    }
                } else {
                    Date referenceDate = FiscalConfig.croatiaDeadline;
                    PaymentType insurancePaymentType = ConfigStore.getString("vet_insurance_payment_type") != null
                            ? new PaymentType().get(ConfigStore.getString("vet_insurance_payment_type")) : null;
                    ArrayList<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
                    int size = paymentTypes.size();
                    int index = 0;
                    while (index < size) {
                        Object item = paymentTypes.get(index);
                        index++;
                        InvoicePaymentType invoicePaymentType = (InvoicePaymentType) item;
                        PaymentType paymentTypeIfPresent = PaymentType.getIfPresent(invoicePaymentType.payment_type_id);
                        // Example: a stored part of 100 with 60 insured shows a row of 40, and
                        // with 100 insured no row is shown. Parts of any other payment type are
                        // shown in full.
                        if (insurance != null && paymentTypeIfPresent != null && paymentTypeIfPresent.equals(insurancePaymentType)) {
                            // The insured part is not shown as a payment part
                            MoneyAmount remaining = invoicePaymentType.amount.subtract(insurance.insurance_amount);
                            if (remaining.isGreaterThan(MoneyAmount.ZERO)) {
                                // The row gets a new InvoicePaymentType built from the stored one
                                // with a reduced amount. This code assigns nothing to the stored
                                // part's amount.
                                InvoicePaymentType remainingPart = new InvoicePaymentType(invoicePaymentType);
                                remainingPart.amount = remaining;
                                activity.addPaymentPart(remainingPart, false);
                            }
                            continue;
                        }
                        activity.addPaymentPart(invoicePaymentType, false);
                    }
                }
            }
            // Insurance details fill their fields, and the work-order field shows the invoice
            // note. The separate note layout is hidden when insurance is in use.
            if (insurance != null) {
                String insuranceName = insurance.insurance_name;
                ViewUtil.setActivityText(activity, si.a1.blagajna.R.id.insuranceName, insuranceName);
                ViewUtil.setActivityText(activity, si.a1.blagajna.R.id.insurancePolicyNumber, insurance.insurance_policy_number);
                ViewUtil.setActivityText(activity, si.a1.blagajna.R.id.editTextWorkOrder, invoice.note);
                model.updateInsuranceView();
            }
            // The discount, total and to-pay views are refreshed once, after all parts are in
            // place.
            model.updateDiscountView();
            model.updateTotalView();
            model.updateToPayView();
            FinishInvoiceClickListener discountListener = activity.discountClickListener;
            FinishInvoiceClickListener insuranceFactorListener = activity.insuranceFactorClickListener;
            // Listeners are set through setClickListener, which skips views missing from the
            // current layout. That is why codes 8 to 11 are attached only on non-phone layouts,
            // and on phones the options menu offers the matching screens instead.
            activity.setClickListener(si.a1.blagajna.R.id.buttonCloseCashier, new FinishInvoiceClickListener(activity, 7));
            if (!activity.isPhone()) {
                activity.setClickListener(si.a1.blagajna.R.id.buttonUnfinished, new FinishInvoiceClickListener(activity, 8));
                activity.setClickListener(si.a1.blagajna.R.id.buttonPartner, new FinishInvoiceClickListener(activity, 9));
                activity.setClickListener(si.a1.blagajna.R.id.buttonExtra, new FinishInvoiceClickListener(activity, 10));
                activity.setClickListener(si.a1.blagajna.R.id.buttonUser, new FinishInvoiceClickListener(activity, 11));
            }
            activity.setClickListener(si.a1.blagajna.R.id.buttonDone, new FinishInvoiceClickListener(activity, 0));
            activity.setClickListener(si.a1.blagajna.R.id.insuranceFactorExtra, insuranceFactorListener);
            activity.setClickListener(si.a1.blagajna.R.id.insuranceFactor, insuranceFactorListener);
            activity.setClickListener(si.a1.blagajna.R.id.textDiscount, discountListener);
            activity.setClickListener(si.a1.blagajna.R.id.textDiscountScreen, discountListener);
            // Each date field opens a picker whose result returns through onDateSet, which tells
            // the fields apart by the picker's tag.
            activity.setClickListener(si.a1.blagajna.R.id.vkrDate, new FinishInvoiceClickListener(activity, 1));
            activity.setClickListener(si.a1.blagajna.R.id.deliveryDate, new FinishInvoiceClickListener(activity, 2));
            activity.setClickListener(si.a1.blagajna.R.id.paymentDate, new FinishInvoiceClickListener(activity, 3));
        }
        Date referenceDate = FiscalConfig.croatiaDeadline;
        // With insurance disabled, the insurance container stays in the layout but is invisible.
        // With it enabled, the note layout is removed and the work-order field shows the note.
        if (!ConfigStore.getBoolean("vet_insurance_use")) {
            findViewById(si.a1.blagajna.R.id.insurance_container).setVisibility(View.INVISIBLE);
        } else {
            ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.layout_note, View.GONE);
        }
        // The payment-type adapter's pending action routes a tap to a PaymentTypeListener bound to
        // this activity.
        ConfigurableListAdapter paymentTypeAdapter = (ConfigurableListAdapter) this.viewModel.adapter;
        paymentTypeAdapter.pendingAction = new PaymentTypeListener(this);
        this.methodList.setAdapter(paymentTypeAdapter);
        Invoice theInvoice = (Invoice) this.viewModel.invoice;
        if (theInvoice != null) {
            // A partner, if any, is shown by name. The partner is applied to the model only when
            // the invoice has a partner id and an order number but no discount factor yet.
            MoveSubject invoiceSubject = theInvoice.getInvoiceSubject();
            if (invoiceSubject != null) {
                setPartnerName(invoiceSubject.toString());
                Long partnerId = theInvoice.partner_id;
                if (partnerId != null && theInvoice.order_number != null && theInvoice.discount_factor == null) {
                    this.viewModel.setMoveSubjectPartner(partnerId);
                }
            } else {
                // Null hides the partner info container.
                setPartnerName(null);
            }
            // Dates are formatted with the device's short date format, and each is filled only
            // when set.
            if (theInvoice.delivery_uts != null) {
                ViewUtil.setActivityText(this, si.a1.blagajna.R.id.deliveryDate, DateFormat.getDateFormat(this).format(theInvoice.delivery_uts));
            }
            if (theInvoice.payment_uts != null) {
                ViewUtil.setActivityText(this, si.a1.blagajna.R.id.paymentDate, DateFormat.getDateFormat(this).format(theInvoice.payment_uts));
            }
            ViewUtil.setActivityText(this, si.a1.blagajna.R.id.orderNumber, theInvoice.order_number);
            ViewUtil.setActivityText(this, si.a1.blagajna.R.id.Note, theInvoice.note);
            ViewUtil.setActivityText(this, si.a1.blagajna.R.id.editTextParagonInvoiceNumber, theInvoice.paragon_invoice_number);
            if (theInvoice.adVKRInvoiceDate != null) {
                ViewUtil.setActivityText(this, si.a1.blagajna.R.id.vkrDate, DateFormat.getDateFormat(this).format(theInvoice.adVKRInvoiceDate));
            }
            ViewUtil.setActivityText(this, si.a1.blagajna.R.id.editTextVkrInvoiceNumber, theInvoice.acVKRInvoiceNumber);
            ViewUtil.setActivityText(this, si.a1.blagajna.R.id.editTextVkrSetNumber, theInvoice.acVKRSetNumber);
            ViewUtil.setActivityText(this, si.a1.blagajna.R.id.editTextVkrSerialNumber, theInvoice.acVKRSerialNumber);
        }
        // With double printing, the copy box is forced on and then made invisible, so the user
        // cannot turn the copy off.
        if (ConfigStore.getBoolean("printer_double_print")) {
            DecimalFormat decimalFormat = ViewUtil.decimalFormat;
            View printCopyView = findViewById(si.a1.blagajna.R.id.cbPrintCopy);
            if (printCopyView instanceof CompoundButton) {
                ((CompoundButton) printCopyView).setChecked(true);
            }
            ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.cbPrintCopy, View.INVISIBLE);
        }
        // Kosovo non-B2B invoices hide the copy checkbox without changing whether it is checked.
        if (FiscalConfig.isKosovoNonB2b()) {
            ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.cbPrintCopy, View.INVISIBLE);
        }
        // The VKR, veterinary insurance and paragon sections are shown or removed according to
        // configuration.
        ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.vkr_settings, FiscalConfig.isVkrVisible() ? View.VISIBLE : View.GONE);
        ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.vet_insurance, ConfigStore.getBoolean("vet_insurance_use") ? View.VISIBLE : View.GONE);
        ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.paragon_settings, !FiscalConfig.isParagonVisible() ? View.GONE : View.VISIBLE);
        // The Montenegro VAT mismatch notice appears only on first creation, so a rotation does
        // not show it again.
        if (bundle == null && FiscalConfig.getCountry() == Country2.MONTENEGRO && !ConfigStore.getBoolean("company_vat") && ((Invoice) this.viewModel.invoice).hasItemsWithVatRate()) {
            ViewUtil.showShortToast(si.a1.blagajna.R.string.label_me_vat_mismatch_notification);
        }
        // On first creation with insurance enabled, an insurance factor of zero (as a percentage)
        // prompts the user. Answering yes opens the extra panel through onDateRangeConfirmed.
        if (bundle == null && ConfigStore.getBoolean("vet_insurance_use")) {
            MoneyAmount zero = MoneyAmount.ZERO;
            InvoiceVetInsurance currentInsurance = (InvoiceVetInsurance) this.viewModel.insurance;
            if (zero.isEqualTo(currentInsurance != null ? currentInsurance.insurance_factor.multiply(MoneyAmount.ONE_HUNDRED) : null)) {
                YesNoDialogFragment insuranceQuestion = YesNoDialogFragment.newInstance(getString(si.a1.blagajna.R.string.label_veterinary_insurance), getString(si.a1.blagajna.R.string.label_veterinary_insurance_question));
                insuranceQuestion.positiveText = getString(si.a1.blagajna.R.string.dialog_yes);
                insuranceQuestion.negativeText = getString(si.a1.blagajna.R.string.dialog_no);
                insuranceQuestion.show(getSupportFragmentManager(), "tag_dialog_insurance_question");
            }
        }
    }

    /**
     * Request 1 is a card payment. Request 11 is another flow that ends with finishInvoice(false).
     * Any other request code is ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != 1) {
            if (requestCode != 11) {
                return;
            }
        } else if (resultCode == RESULT_OK) {
            PwPaymentResponse pwPaymentResponse = null;
            try {
                // A failure to read the parcel is swallowed and handled as a missing response,
                // which shows the cannot-issue toast.
                pwPaymentResponse = (PwPaymentResponse) intent.getParcelableExtra("PWPaymentResponse");
            } catch (Exception unused) {
            }
            if (pwPaymentResponse == null) {
                ViewUtil.showShortToastResource(si.a1.blagajna.R.string.invoice_not_possible_to_issue);
            } else if (pwPaymentResponse.status == 3) {
                this.viewModel.finishInvoice(true);
            } else {
                ViewUtil.showShortToastMessage(pwPaymentResponse.errorMessage);
            }
        }
        // Failures while finishing are logged and reported with the cannot-issue toast, without
        // closing the screen.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            try {
                FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
                if (finishInvoiceViewModel != null) {
                    finishInvoiceViewModel.finishInvoice(false);
                }
            } catch (Exception e) {
                Log.d("FinishInvoiceActivity", "mStart result handling failed", e);
                ViewUtil.showShortToastResource(si.a1.blagajna.R.string.invoice_not_possible_to_issue);
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Only phones get these items. Larger layouts have buttons for the same actions. super
        // still runs so the base class can add its own items.
        if (isPhone()) {
            // Item ids 18 to 21 must match onOptionsItemSelected.
            menu.add(0, 21, 1, si.a1.blagajna.R.string.label_options).setIcon(si.a1.blagajna.R.drawable.ic_dodatno_grey).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, 18, 1, si.a1.blagajna.R.string.enum_invoices).setIcon(si.a1.blagajna.R.drawable.ic_invoices_list_grey).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, 19, 1, si.a1.blagajna.R.string.label_partner).setIcon(si.a1.blagajna.R.drawable.ic_partnerji_blue).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, 20, 1, si.a1.blagajna.R.string.label_user_cashiers).setIcon(si.a1.blagajna.R.drawable.ic_users_blue).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * The picker's tag decides which invoice date is set, and each branch saves and commits at
     * once. Calendar months are zero-based, so the month argument is used as given, and the time
     * of day stays at the moment of picking.
     */
    @Override // android.app.DatePickerDialog.OnDateSetListener
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        if ("tag_delivery_date".equals(datePicker.getTag())) {
            ViewUtil.setActivityText(this, si.a1.blagajna.R.id.deliveryDate, DateFormat.getDateFormat(this).format(calendar.getTime()));
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            Date time = calendar.getTime();
            Invoice invoice = (Invoice) finishInvoiceViewModel.invoice;
            invoice.delivery_uts = time;
            invoice.saveAndCommit();
            return;
        }
        if ("tag_payment_date".equals(datePicker.getTag())) {
            ViewUtil.setActivityText(this, si.a1.blagajna.R.id.paymentDate, DateFormat.getDateFormat(this).format(calendar.getTime()));
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            Date time = calendar.getTime();
            Invoice invoice = (Invoice) finishInvoiceViewModel.invoice;
            invoice.payment_uts = time;
            invoice.saveAndCommit();
            return;
        }
        if ("tag_vkr_date".equals(datePicker.getTag())) {
            ViewUtil.setActivityText(this, si.a1.blagajna.R.id.vkrDate, DateFormat.getDateFormat(this).format(calendar.getTime()));
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            Date time = calendar.getTime();
            Invoice invoice = (Invoice) finishInvoiceViewModel.invoice;
            invoice.adVKRInvoiceDate = time;
            invoice.saveAndCommit();
        }
    }

    @Override
    public final void onDestroy() {
        // This activity's background tasks are cancelled before teardown, so their callbacks do
        // not reach a destroyed screen.
        this.taskRunner.cancelGroup(this);
        super.onDestroy();
    }

    /**
     * Choosing a different unfinished invoice closes this screen with RESULT_CANCELED and the
     * chosen id in "invoice_id", so the caller can open it. A null id, an unsaved invoice or the
     * same invoice is ignored.
     */
    @Override
    public final void onInvoiceChosen(Long invoiceId) {
        FinishInvoiceViewModel finishInvoiceViewModel;
        if (invoiceId == null || (finishInvoiceViewModel = this.viewModel) == null) {
            return;
        }
        Entity entity = (Invoice) finishInvoiceViewModel.invoice;
        if (entity == null || entity.id == null || invoiceId.equals(entity.id)) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("invoice_id", invoiceId);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Item ids match those added in onCreateOptionsMenu. Unknown ids go to the base class.
        switch (menuItem.getItemId()) {
            case 18:
                UnfinishedInvoiceDialogFragment.newInstance(DocumentType2.INVOICE).show(getSupportFragmentManager(), "tag_getUnfinishedInvoices");
                break;
            case 19:
                PartnerActivity.launchRegister(this.partnerLauncher, this);
                break;
            case 20:
                toggleCashierPanel();
                break;
            case 21:
                if (findViewById(si.a1.blagajna.R.id.layoutExtra) != null) {
                    View extraPanel = findViewById(si.a1.blagajna.R.id.layoutExtra);
                    // The extra panel counts as open when its height is not zero. Toggling asks
                    // for the opposite state.
                    toggleExtraPanel(!(extraPanel != null && extraPanel.getLayoutParams().height != 0));
                    break;
                }
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the invoice fields when leaving the screen, except while the progress dialog is
     * present, which means a payment is running. The save runs as a TaggedAction (code 3) in the
     * background, and InvoiceSavedCallback is notified. Errors are logged only.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (getSupportFragmentManager().findFragmentByTag("progress_dialog") != null) {
            return;
        }
        try {
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            if (finishInvoiceViewModel != null) {
                Invoice invoice = (Invoice) finishInvoiceViewModel.invoice;
                if (invoice != null && invoice.isEditable()) {
                    finishInvoiceViewModel.saveInvoiceFields();
                    FinishInvoiceActivity finishInvoiceActivity = (FinishInvoiceActivity) finishInvoiceViewModel.activity;
                    if (finishInvoiceActivity != null) {
                        UiTaskRunner.INSTANCE.executeBackground(finishInvoiceActivity, new TaggedAction(finishInvoiceViewModel, 3), new InvoiceSavedCallback(finishInvoiceViewModel, null, finishInvoiceActivity), new ItemHelper(13));
                    }
                }
            }
        } catch (Exception e) {
            Log.warn("FinishInvoiceActivity", "Error while stopping ViewModel", e);
        }
    }

    /**
     * Before the invoice can be saved again, its uids are made unique both through the invoice and
     * through QueryHelpers. Montenegro corrective and error-corrective invoices are left
     * untouched.
     */
    @Override
    public final void onResume() {
        super.onResume();
        FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
        if (finishInvoiceViewModel != null) {
            Invoice invoice = (Invoice) finishInvoiceViewModel.invoice;
            if (invoice == null || invoice.id == null) {
                return;
            }
            if (FiscalConfig.getCountry() == Country2.MONTENEGRO && (invoice.corrective_of_invoice_id != null || invoice.is_error_corrective)) {
                return;
            }
            invoice.ensureUniqueUidsBeforeSave();
            QueryHelpers.ensureUniqueUid(invoice);
        }
    }

    /**
     * Only a saved invoice, meaning one with a non-null id, stores its id in the bundle. The
     * pending payment part is not parcelled; it goes into the tag storage, whose tags array is
     * created on first use.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        Entity invoice;
        if (this.viewModel != null && (invoice = (Invoice) this.viewModel.invoice) != null && invoice.id != null) {
            bundle.putLong("invoiceId", invoice.id.longValue());
        }
        FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
        if (finishInvoiceViewModel != null) {
            InvoicePaymentType invoicePaymentType = (InvoicePaymentType) finishInvoiceViewModel.pending;
            if (invoicePaymentType != null) {
                TagStorageFragment tagStorageFragment = this.tagStorage;
                if (tagStorageFragment.tags == null) {
                    tagStorageFragment.tags = new SparseArray<>();
                }
                tagStorageFragment.tags.put(110, invoicePaymentType);
            }
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Called on every start. A missing model or invoice closes the screen, and an invoice that is
     * no longer editable closes it with RESULT_OK and the current result intent.
     */
    @Override
    public final void onStart() {
        super.onStart();
        this.started = true;
        FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
        if (finishInvoiceViewModel == null || ((Invoice) finishInvoiceViewModel.invoice) == null) {
            finish();
            return;
        }
        if (!finishInvoiceViewModel.isEditable()) {
            setResult(RESULT_OK, this.resultIntent);
            finish();
            return;
        }
        // The progress dialog follows PaymentService.busy, so a payment started before a rotation
        // stays visible.
        bindService(new Intent(this, PaymentService.class), this.serviceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        this.serviceBound = true;
        // A payment already running shows, or creates, the progress dialog. Otherwise any progress
        // dialog left over is dismissed.
        if (PaymentService.busy) {
            getProgressDialog(true);
            return;
        }
        DialogFragment progressDialog = getProgressDialog(false);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Undoes onStart. This activity is removed as a payment listener, the service is unbound, and
     * the service is stopped only when the activity is finishing and no payment is busy. A payment
     * in progress therefore keeps the service alive.
     */
    @Override
    public final void onStop() {
        super.onStop();
        this.started = false;
        try {
            PaymentBinder binder = this.paymentBinder;
            if (binder != null) {
                binder.service.listeners.remove(this);
                this.paymentBinder = null;
            }
            if (this.serviceBound) {
                unbindService(this.serviceConnection);
                this.serviceBound = false;
            }
            if (!isFinishing() || PaymentService.busy) {
                return;
            }
            stopService(new Intent(this, PaymentService.class));
        } catch (IllegalArgumentException e) {
            Log.i("FinishInvoiceActivity", "Service cleanup warning", e);
        } catch (Exception e) {
            Log.d("FinishInvoiceActivity", "Unexpected cleanup error", e);
        }
    }

    /**
     * Positive answers from numpad and yes/no dialogs arrive here and are told apart by the
     * fragment tag. Each branch handles one tag and returns.
     */
    @Override
    public final void onDateRangeConfirmed(DialogFragment dialogFragment) {
        // Amount entry for the pending payment part. An empty or zero amount removes the part.
        // Otherwise the amount is applied, and for any method other than cash it is capped at the
        // amount still to pay. For example, with 30 remaining, card 50 becomes 30, while cash 50
        // stays 50.
        if ("tagNumdial".equals(dialogFragment.getTag())) {
            String displayText = ((NumpadDialogFragment) dialogFragment).getDisplayText();
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            FinishInvoiceActivity finishInvoiceActivity = (FinishInvoiceActivity) finishInvoiceViewModel.activity;
            Invoice invoice = (Invoice) finishInvoiceViewModel.invoice;
            InvoicePaymentType pendingPart = (InvoicePaymentType) finishInvoiceViewModel.pending;
            if (pendingPart != null) {
                String trimmedText = displayText != null ? displayText.trim() : "";
                MoneyAmount amount = !TextUtils.isEmpty(trimmedText) ? new MoneyAmount(trimmedText) : null;
                if (amount != null) {
                    PaymentType paymentType = PaymentType.getIfPresent(((InvoicePaymentType) finishInvoiceViewModel.pending).payment_type_id);
                    // A part whose payment type or method cannot be found is left as it is, and
                    // the method returns without saving.
                    if (paymentType == null || paymentType.payment_method == null) {
                        return;
                    }
                    if (paymentType.payment_method != PaymentMethod3.CASH) {
                        MoneyAmount remainingAmount = finishInvoiceViewModel.getRemainingAmount(false);
                        if (amount.isGreaterThan(remainingAmount)) {
                            amount = remainingAmount;
                        }
                    }
                }
                // On removal the part leaves the invoice's list, is deleted and its row is
                // removed. The pending reference is not cleared on this path.
                if (amount == null || amount.isZero()) {
                    invoice.getPaymentTypes().remove((InvoicePaymentType) finishInvoiceViewModel.pending);
                    ((InvoicePaymentType) finishInvoiceViewModel.pending).deleteAndCommit();
                    finishInvoiceActivity.removePaymentPart(((InvoicePaymentType) finishInvoiceViewModel.pending).payment_type_id);
                } else {
                    InvoicePaymentType updatedPart = (InvoicePaymentType) finishInvoiceViewModel.pending;
                    updatedPart.amount = amount;
                    // If addInvoicePaymentType returns null, the part's row is removed instead of
                    // updated. Either way the pending reference is then cleared.
                    InvoicePaymentType addedPart = invoice.addInvoicePaymentType(updatedPart);
                    if (addedPart == null) {
                        finishInvoiceActivity.removePaymentPart(((InvoicePaymentType) finishInvoiceViewModel.pending).payment_type_id);
                    } else {
                        addedPart.saveAndCommit();
                        finishInvoiceActivity.addPaymentPart(addedPart, false);
                    }
                    finishInvoiceViewModel.pending = null;
                }
                // The invoice is saved and the payment-type list is reset to the invoice's parts
                // after each amount entry.
                invoice.saveAndCommit();
                ((ConfigurableListAdapter) finishInvoiceViewModel.adapter).setItems(invoice.getPaymentTypes());
                return;
            }
            return;
        }
        // Discount entered as a percentage is divided by 100 with six-decimal rounding, so "15"
        // gives 0.15. Empty text passes null to applyDiscount.
        if ("tag_discount".equals(dialogFragment.getTag())) {
            String displayText = ((NumpadDialogFragment) dialogFragment).getDisplayText();
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            boolean hasDiscount = false;
            if (displayText != null && !TextUtils.isEmpty(displayText.trim())) {
                hasDiscount = true;
            }
            finishInvoiceViewModel.applyDiscount(hasDiscount ? new MoneyAmount(displayText.trim()).divideRounded6(MoneyAmount.ONE_HUNDRED) : null);
            return;
        }
        // The insurance factor is entered as a percentage and stored as a fraction with
        // fifteen-decimal rounding, so "40" gives 0.4. Text that does not parse sets the factor to
        // zero. It does nothing unless the invoice is editable and has insurance.
        if ("tag_insurance_factor".equals(dialogFragment.getTag())) {
            String displayText = ((NumpadDialogFragment) dialogFragment).getDisplayText();
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            InvoiceVetInsurance invoiceVetInsurance = (InvoiceVetInsurance) finishInvoiceViewModel.insurance;
            if (!finishInvoiceViewModel.isEditable() || invoiceVetInsurance == null) {
                return;
            }
            DecimalFormat decimalFormat = FormatUtils.moneyFormat;
            boolean isNumber = true;
            try {
                Double.parseDouble(displayText);
            } catch (NumberFormatException unused) {
                invoiceVetInsurance.insurance_factor = MoneyAmount.ZERO;
                isNumber = false;
            }
            if (isNumber) {
                invoiceVetInsurance.insurance_factor = new MoneyAmount(displayText).divideRounded15(MoneyAmount.ONE_HUNDRED);
            }
            ((InvoiceCalculator) finishInvoiceViewModel.helper).updateInsuranceAmount((Invoice) finishInvoiceViewModel.invoice, invoiceVetInsurance);
            finishInvoiceViewModel.updateInsuranceView();
            finishInvoiceViewModel.updateTotalView();
            finishInvoiceViewModel.updateToPayView();
            return;
        }
        if ("tag_dialog_obvimex".equals(dialogFragment.getTag())) {
            ColorUtils.startObvimex(this, this.taskRunner);
            return;
        }
        // Fiscalizes the unfiscalized initial cash deposits eligible before today. Only the first
        // error is shown, as a toast. On success nothing more happens here.
        if ("tag_dialog_obvimex_with_deposit".equals(dialogFragment.getTag())) {
            BatchResult depositResult = FiscalUtils.fiscalizeDeposits(CashDeposit.getUnfiscalizedInitialDepositsEligibleBeforeToday(), null, true);
            Throwable error = (AppException) depositResult.firstError;
            if (error != null) {
                error.printStackTrace();
                ViewUtil.showShortToastMessage(((AppException) depositResult.firstError).getLocalizedMessage());
                return;
            }
            return;
        }
        // Answering yes to the insurance question opens the extra panel, where the insurance
        // fields are.
        if ("tag_dialog_insurance_question".equals(dialogFragment.getTag())) {
            toggleExtraPanel(true);
        }
    }

    @Override
    public final void onNegative(DialogFragment dialogFragment) {
    }

    /**
     * Reacts only to the two obvimex dialogs. Cancelling any other dialog does nothing.
     */
    @Override
    public final void onCancelled(DialogFragment dialogFragment) {
        if (!"tag_dialog_obvimex".equals(dialogFragment.getTag()) && !"tag_dialog_obvimex_with_deposit".equals(dialogFragment.getTag())) {
            return;
        }
        // Closing either obvimex dialog, whatever the choice, resumes the payment check.
        this.viewModel.checkAndStartPayment(false, false);
    }

    /**
     * Handles the result of a cash deposit or withdrawal. An invoiceData error shows its message
     * and closes the screen. Otherwise the productData and settings errors, the client's first
     * item name, or the generic error when there is no client are collected. Any collected problem
     * is shown in a dialog whose OK listener is code 1, and the deposit is then not marked
     * registered.
     */
    @Override
    public final void onSelectionMade(SessionHolder sessionHolder) {
        FiscalMessage client = sessionHolder.client;
        DialogFragment progress = getProgressDialog(false);
        if (progress != null) {
            progress.dismiss();
        }
        Throwable error = sessionHolder.invoiceData;
        if (error == null) {
            ArrayList problems = new ArrayList();
            Throwable productError = sessionHolder.productData;
            if (productError != null || sessionHolder.settings != null) {
                if (productError != null) {
                    productError.printStackTrace();
                    problems.add(sessionHolder.productData.getMessage());
                }
                Throwable settingsError = sessionHolder.settings;
                if (settingsError != null) {
                    settingsError.printStackTrace();
                    problems.add(sessionHolder.settings.getMessage());
                }
            }
            // A client without items adds no problem, so the deposit can still succeed.
            if (client != null) {
                if (client.items != null) {
                    problems.add(client.getFirstItem().name);
                }
            } else {
                problems.add(getString(si.a1.blagajna.R.string.error_cash_deposite_withdraw));
            }
            if (!problems.isEmpty()) {
                CharSequence[] dialogMessages = (CharSequence[]) problems.toArray(new CharSequence[problems.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(si.a1.blagajna.R.string.title_cash_deposit_created_with_problems);
                builder.setItems(dialogMessages, null);
                builder.setPositiveButton(si.a1.blagajna.R.string.dialog_ok, new FinishInvoiceDialogClickListener(this, 1));
                AlertDialog alert = builder.create();
                alert.show();
                TextView positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                TextView negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (positiveButton != null) {
                    positiveButton.setTextColor(Color.BLACK);
                }
                if (negativeButton != null) {
                    negativeButton.setTextColor(Color.BLACK);
                    return;
                }
                return;
            }
            // Only a deposit without problems is marked registered, stores the client's fcdc and
            // is saved. The screen then finishes, a obvimex broadcast is sent and
            // obvimex starts.
            CashDeposit deposit = (CashDeposit) sessionHolder.connection.payload;
            deposit.acFCDC = sessionHolder.client.code;
            deposit.is_registered = true;
            deposit.saveAndCommit();
            ViewUtil.showShortToast(si.a1.blagajna.R.string.cash_deposit_withdraw_success);
            finish();
            sendBroadcast(new Intent(this, ObvimexBroadcastReceiver.class));
            ColorUtils.startObvimex(this, this.taskRunner);
            return;
        }
        ViewUtil.showShortToastMessage(error.getMessage());
        finish();
    }

    /**
     * Removes the row for a payment type and clears its selection in the payment-type list, then
     * refreshes the amount to pay. When no row matches, only the refresh happens.
     */
    public final void removePaymentPart(Long paymentTypeId) {
        LinearLayout partsLayout = (LinearLayout) findViewById(si.a1.blagajna.R.id.layoutPaymentParts);
        int i = 0;
        while (true) {
            if (i >= partsLayout.getChildCount()) {
                break;
            }
            // Rows are matched by payment_type_id, and only the first match is removed.
            // paymentTypeId must not be null.
            InvoicePaymentType invoicePaymentType = (InvoicePaymentType) partsLayout.getChildAt(i).getTag();
            if (paymentTypeId.equals(invoicePaymentType.payment_type_id)) {
                partsLayout.removeViewAt(i);
                setPaymentTypeSelected(invoicePaymentType.payment_type_id, false);
                break;
            }
            i++;
        }
        this.viewModel.updateToPayView();
    }

    /**
     * Null clears the partner button and removes the partner info container.
     */
    public final void setPartnerName(String partnerName) {
        TextView textView = (TextView) findViewById(si.a1.blagajna.R.id.buttonPartner);
        if (textView != null) {
            textView.setText(partnerName);
        }
        ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.partnerInfoContainer, partnerName == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void setToken(String value) {
        // Token text is shown like any other progress text.
        onTextEntered(value);
    }

    /**
     * Shows progress text in the payment progress dialog, creating that fragment if needed. The
     * text changes only once its dialog exists and is showing. Empty text falls back to the
     * "fiscalizing" label.
     */
    @Override
    public final void onTextEntered(String text) {
        ProgressDialog progressDialog;
        DialogFragment dialogFragment = getProgressDialog(true);
        if (dialogFragment == null || dialogFragment.getDialog() == null || !dialogFragment.getDialog().isShowing() || (progressDialog = (ProgressDialog) dialogFragment.getDialog()) == null) {
            return;
        }
        progressDialog.setMessage(TextUtils.isEmpty(text) ? getString(si.a1.blagajna.R.string.label_invoice_fiscalizing) : text);
    }

    /**
     * The adapter's selection set holds payment-type ids. After it changes, a linear search finds
     * the matching item so only that row is redrawn. A null id or an id not in the list changes
     * nothing visible.
     */
    public final void setPaymentTypeSelected(Long paymentTypeId, boolean selected) {
        ConfigurableListAdapter configurableListAdapter = (ConfigurableListAdapter) this.viewModel.adapter;
        if (paymentTypeId == null) {
            return;
        }
        HashSet selectedIds = (HashSet) configurableListAdapter.selectionState;
        if (selected) {
            selectedIds.add(paymentTypeId);
        } else {
            selectedIds.remove(paymentTypeId);
        }
        int i = 0;
        while (true) {
            if (i >= configurableListAdapter.items.size()) {
                i = -1;
                break;
            }
            Entity entity = (PaymentType) configurableListAdapter.items.get(i);
            if (entity != null && Objects.equals(entity.id, paymentTypeId)) {
                break;
            }
            i++;
        }
        if (i >= 0) {
            configurableListAdapter.notifyItemChanged(i);
        }
    }

    /**
     * Toggles the cashier panel by animating over 250 ms. In portrait it animates height to half
     * the screen height, in landscape width to a third of the screen width. For example, a
     * 1080x1920 portrait screen gives 960 px. The panel counts as open when the size for the
     * current orientation is above zero.
     */
    public final void toggleCashierPanel() {
        View cashierPanel = findViewById(si.a1.blagajna.R.id.layoutCashier);
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean isOpen = (portrait && cashierPanel.getLayoutParams().height > 0) || (!portrait && cashierPanel.getLayoutParams().width > 0);
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;
        int panelSize = portrait ? screenHeight / 2 : screenWidth / 3;
        ValueAnimator animator = isOpen ? ValueAnimator.ofInt(panelSize, 0) : ValueAnimator.ofInt(0, panelSize);
        animator.setDuration(250L);
        animator.addUpdateListener(new ViewSizeAnimationListener(cashierPanel, portrait));
        animator.start();
    }

    public final void toggleExtraPanel(boolean open) {
        View extraPanel = findViewById(si.a1.blagajna.R.id.layoutExtra);
        // Animate only when the panel is not already in the requested state
        if (extraPanel != null && (extraPanel.getLayoutParams().height != 0) != open) {
            DecimalFormat decimalFormat = ViewUtil.decimalFormat;
            // 700 dp converted to pixels for the current density, so a density of 2.0 gives 1400
            // px.
            int panelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 700.0F, getResources().getDisplayMetrics());
            ValueAnimator animator = open ? ValueAnimator.ofInt(0, panelHeight) : ValueAnimator.ofInt(panelHeight, 0);
            animator.setDuration(250L);
            animator.addUpdateListener(new ViewSizeAnimationListener(extraPanel, true));
            animator.start();
        }
    }

    /**
     * Views missing from the current layout are skipped, which lets phone and larger layouts share
     * one wiring path.
     */
    public final void setClickListener(int viewId, View.OnClickListener onClickListener) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
    }

    /**
     * Returns the error message, or null when the field is valid or absent. An empty text gets
     * message emptyMessageId, and a length outside minLength..maxLength gets lengthMessageId. For
     * example, with 3..10, "ab" gets lengthMessageId. Any earlier error on the field is cleared
     * first.
     */
    public final String validateEditText(int viewId, int minLength, int maxLength, int emptyMessageId, int lengthMessageId) {
        EditText editText = (EditText) findViewById(viewId);
        if (editText != null) {
            editText.setError(null);
            String text = editText.getText().toString();
            if (TextUtils.isEmpty(text)) {
                editText.setError(getString(emptyMessageId));
                return getString(emptyMessageId);
            }
            if (text.length() < minLength || text.length() > maxLength) {
                editText.setError(getString(lengthMessageId));
                return getString(lengthMessageId);
            }
        }
        return null;
    }

    /** Enables or disables the finish button (buttonDone) where the layout has one. */
    public final void enableFinishButton(boolean enabled) {
        View button = findViewById(si.a1.blagajna.R.id.buttonDone);
        if (button != null) button.setEnabled(enabled);
    }

    /**
     * All lookups share the "progress_dialog" tag, which onPause also checks. A new dialog is
     * created only when create is true and none exists.
     */
    public final ProgressDialogFragment getProgressDialog(boolean create) {
        ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress_dialog");
        if (progressDialogFragment != null || !create) {
            return progressDialogFragment;
        }
        ProgressDialogFragment newDialog = ProgressDialogFragment.newInstance(getString(si.a1.blagajna.R.string.title_payment), null, false);
        newDialog.show(getSupportFragmentManager(), "progress_dialog");
        return newDialog;
    }

    /**
     * Keeps one row per payment_type_id. A matching row is reused and only its text refreshed;
     * otherwise a new row is inflated, tagged with the part, and given a remove button tagged with
     * its row and listener code 4. The payment type is marked selected in either case, and the
     * amount to pay is refreshed at the end.
     */
    public final void addPaymentPart(InvoicePaymentType invoicePaymentType, boolean animate) {
        View row;
        LinearLayout partsLayout = (LinearLayout) findViewById(si.a1.blagajna.R.id.layoutPaymentParts);
        int i = 0;
        while (true) {
            if (i >= partsLayout.getChildCount()) {
                row = null;
                break;
            }
            InvoicePaymentType rowPart = (InvoicePaymentType) partsLayout.getChildAt(i).getTag();
            // The new part's payment_type_id is compared against each row's part, so it must not
            // be null.
            if (invoicePaymentType.payment_type_id.equals(rowPart.payment_type_id)) {
                row = partsLayout.getChildAt(i);
                setPaymentTypeSelected(rowPart.payment_type_id, true);
                break;
            }
            i++;
        }
        if (row == null) {
            row = getLayoutInflater().inflate(si.a1.blagajna.R.layout.list_item_payment_part, partsLayout, false);
            row.setTag(invoicePaymentType);
            setPaymentTypeSelected(invoicePaymentType.payment_type_id, true);
            ImageButton removeButton = (ImageButton) row.findViewById(si.a1.blagajna.R.id.buttonRemove);
            removeButton.setTag(row);
            removeButton.setOnClickListener(new FinishInvoiceClickListener(this, 4));
            partsLayout.addView(row);
            // Rows are made focusable in touch mode so that requestFocus works on a touch screen
            // and moves focus to the row just added or updated.
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
        }
        row.requestFocus();
        ViewUtil.setViewText(row, si.a1.blagajna.R.id.name, invoicePaymentType.payment_type_name);
        // The amount is shown in money format followed by the default currency sign.
        ViewUtil.setViewText(row, si.a1.blagajna.R.id.amount, FormatUtils.formatMoney(invoicePaymentType.amount) + Currency.getDefaultCurrencySign());
        // When animate is true, the name and amount pulse to 1.2x for 50 ms to mark the change.
        if (animate) {
            TextView amountView = (TextView) row.findViewById(si.a1.blagajna.R.id.amount);
            amountView.animate().scaleX(1.2f).scaleY(1.2f).setDuration(50L).setListener(new ScaleDownAnimatorListener(amountView));
            TextView nameView = (TextView) row.findViewById(si.a1.blagajna.R.id.name);
            nameView.animate().scaleX(1.2f).scaleY(1.2f).setDuration(50L).setListener(new ScaleDownAnimatorListener(nameView));
        }
        this.viewModel.updateToPayView();
    }

    // Reads the card terminal's response fields; the values are not used further.
    public static void parseCardResponse(Map map) {
        String cardBrandName = (String) map.get("CARD_BRAND_NAME");
        String transactionDate = (String) map.get("TRANSACTION_DATE");
        String authorisationCode = (String) map.get("AUTHORISATION_CODE");
        String transactionTime = (String) map.get("TRANSACTION_TIME");
        String shiftNumber = (String) map.get("SHIFT_NUMBER");
        String batchNumber = (String) map.get("BATCH_NUMBER");
        String batchTransactionNumber = (String) map.get("BATCH_TRANSACTION_NUMBER");
        String retrievalReferenceNumber = (String) map.get("RETRIEVAL_REFERENCE_NUMBER");
        String maskedAccountNumber = (String) map.get("PRIMARY_ACCOUNT_NUMBER_MASKED");
        String posEntryMode = (String) map.get("POS_ENTRY_MODE");
        String applicationLabel = (String) map.get("APPLICATION_LABEL");
        String applicationIdentifier = (String) map.get("APPLICATION_IDENTIFIER_CARD");
        String terminalId = (String) map.get("TID");
        String merchantId = (String) map.get("MID");
        String maskedExpirationDate = (String) map.get("EXPIRATION_DATE_MASKED");
    }
}
