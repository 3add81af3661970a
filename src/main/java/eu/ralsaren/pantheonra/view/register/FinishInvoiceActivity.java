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
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.m0_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.z_2;

import app.dialog.YesNoDialogListener;
import app.dialog.NumpadDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogFragment;

import androidx.activity.result.ActivityResultLauncher;

import com.bumptech.glide.d_2;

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
    public static final int NONE;
    public PaymentBinder paymentBinder;
    public FinishInvoiceViewModel viewModel;
    public RecyclerView userList;
    public RecyclerView methodList;
    /**
     * True only between onStart and onStop. Result dialogs are shown only while this is true.
     */
    public boolean started = false;
    public boolean serviceBound = false;
    public TagStorageFragment tagStorage = null;
    /**
     * Becomes true only when the extras carried a non-null external request.
     */
    public Boolean isExternalRequest = Boolean.FALSE;
    public PantheonRequests externalRequest = null;
    public Intent resultIntent = new Intent();
    public final UiTaskRunner taskRunner;
    public final ActivityResultLauncher partnerLauncher;
    public final FinishInvoiceClickListener discountClickListener;
    public final FinishInvoiceClickListener insuranceFactorClickListener;
    public final ServiceConnectionHandler serviceConnection;

    static {
        NONE = 0;
    }

    public FinishInvoiceActivity() {
        new HashMap<>();
        new ArrayList<>();
        taskRunner = UiTaskRunner.INSTANCE;
        partnerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PaymentTypeListener(this));
        discountClickListener = new FinishInvoiceClickListener(this, 5);
        insuranceFactorClickListener = new FinishInvoiceClickListener(this, 6);
        serviceConnection = new ServiceConnectionHandler(this, 3);
    }

    @Override
    public final void onResult(FiscalizeResult fiscalizeResult) {
        // A fresh result intent is built for each result, so extras from an earlier attempt never
        // leak into this one.
        this.resultIntent = new Intent();
        PantheonResponse pantheonResponse = new PantheonResponse();
        this.resultIntent.putExtra("isExternalRequest", this.isExternalRequest);
        try {
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            // The invoice text is rendered before any error is inspected, so the external response
            // carries it on every path where the invoice has an id. Serbia uses the receipt report
            // and other countries use the complete invoice report.
            if (finishInvoiceViewModel != null) {
                Entity entity = (Invoice) finishInvoiceViewModel.invoice;
                if (entity != null && entity.id != null) {
                    if (FiscalConfig.getCountry() == Country2.SERBIA) {
                        InvoiceReceipt invoiceReceipt = new InvoiceReceipt(((Invoice) this.viewModel.invoice).id);
                        ReportBuilder reportBuilder = new ReportBuilder(invoiceReceipt.getFilename());
                        invoiceReceipt.printByWidth(reportBuilder);
                        pantheonResponse.setInvoiceText(reportBuilder.buffer.toString());
                    } else {
                        ReportCompleteInvoice reportCompleteInvoice = new ReportCompleteInvoice(((Invoice) this.viewModel.invoice).id);
                        ReportBuilder reportBuilder2 = new ReportBuilder(reportCompleteInvoice.getFilename());
                        reportCompleteInvoice.printInternal(reportBuilder2, false);
                        pantheonResponse.setInvoiceText(reportBuilder2.buffer.toString());
                    }
                }
            }
        } catch (CloudJsonException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        DialogFragment progressDialog = getProgressDialog(false);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Throwable error = fiscalizeResult.error;
        // A general error returns before the success handling, so no result is set and the
        // activity stays open. A failure response is attached only when the activity is started
        // and the dialog can be shown.
        if (error != null) {
            error.printStackTrace();
            if (this.started) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(si.a1.blagajna.R.string.title_failure);
                builder.setMessage(fiscalizeResult.error.getMessage());
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(si.a1.blagajna.R.string.dialog_ok, null);
                AlertDialog alert = builder.create();
                alert.show();
                // -1 is the positive button and -16777216 is opaque black (0xFF000000). The button
                // colour is set after show() because buttons exist only once the dialog is shown.
                alert.getButton(-1).setTextColor(-16777216);
                pantheonResponse.setStatus("FAILED");
                pantheonResponse.setErrorCode(100);
                pantheonResponse.setErrorMsg(fiscalizeResult.error.getMessage());
                this.resultIntent.putExtra("externalResult", pantheonResponse);
                return;
            }
            return;
        }
        Exception fiscalException = fiscalizeResult.fiscalError;
        // Fiscal, other and print errors still produce an issued invoice, so the external status
        // stays RESULT_OK with code 200. The messages are joined with a trailing newline each; for
        // example, "A" and "B" give "A\nB\n".
        if (fiscalException != null || fiscalizeResult.otherError != null || fiscalizeResult.printError != null) {
            ArrayList arrayList = new ArrayList();
            if (fiscalizeResult.fiscalError != null) {
                fiscalizeResult.fiscalError.printStackTrace();
                arrayList.add(getString(si.a1.blagajna.R.string.label_invoice_not_fiscalized_prefix) + fiscalizeResult.fiscalError.getMessage());
            }
            if (fiscalizeResult.otherError != null) {
                fiscalizeResult.otherError.printStackTrace();
                arrayList.add(fiscalizeResult.otherError.getMessage());
            }
            if (fiscalizeResult.printError != null) {
                fiscalizeResult.printError.printStackTrace();
                arrayList.add(fiscalizeResult.printError.getMessage());
            }
            CharSequence[] charSequenceArr = (CharSequence[]) arrayList.toArray(new CharSequence[arrayList.size()]);
            pantheonResponse.setStatus("RESULT_OK");
            pantheonResponse.setErrorCode(200);
            StringBuilder sb = new StringBuilder();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                sb.append((CharSequence) it.next()).append("\n");
            }
            pantheonResponse.setErrorMsg(sb.toString());
            this.resultIntent.putExtra("externalResult", pantheonResponse);
            // While stopped, no dialog can be shown, so the activity finishes directly with
            // RESULT_OK instead of waiting for the OK button.
            if (this.started) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(si.a1.blagajna.R.string.title_invoice_created_with_problems);
                builder2.setItems(charSequenceArr, null);
                builder2.setPositiveButton(si.a1.blagajna.R.string.dialog_ok, new FinishInvoiceDialogClickListener(this, 0));
                if (fiscalizeResult.printError != null && d_2.n()) {
                    builder2.setNeutralButton(si.a1.blagajna.R.string.label_repeat_print, new ConfirmClickListener(this, fiscalizeResult, 2));
                }
                builder2.setCancelable(false);
                AlertDialog alert2 = builder2.create();
                alert2.show();
                alert2.getButton(-1).setTextColor(-16777216);
                // -3 is the neutral button. It exists only when a print retry was offered.
                alert2.getButton(-3).setTextColor(-16777216);
            } else {
                if (!d_2.n()) {
                    startActivity(new Intent(this, (Class<?>) PrintPreviewActivity.class));
                }
                setResult(-1, this.resultIntent);
                finish();
            }
            if (!DiffHelper.isSyncTurnedOff()) {
                SyncScheduler.scheduleSync(this, TransferDirection.BOTH, false, false);
                return;
            }
            return;
        }
        this.resultIntent.putExtra("externalResult", pantheonResponse);
        if (!d_2.n()) {
            startActivity(new Intent(this, (Class<?>) PrintPreviewActivity.class));
        }
        setResult(-1, this.resultIntent);
        finish();
        if (!DiffHelper.isSyncTurnedOff()) {
            SyncScheduler.scheduleSync(this, TransferDirection.BOTH, false, false);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getOnBackPressedDispatcher().addCallback(this, new m0_2(this, 5));
        // The help text is replaced only when one is already set.
        if (this.helpUrl != null) {
            this.helpUrl = PantheonRAApplication.context.getString(si.a1.blagajna.R.string.help_cash_register_finish_payment);
        }
        setContentView(si.a1.blagajna.R.layout.activity_finish_invoice);
        this.parentActivity = CashRegisterActivity.class;
        this.tagStorage = TagStorageFragment.getOrCreate(getSupportFragmentManager());
        int visible = 0;
        long invoiceId;
        InvoicePaymentType pendingPaymentType;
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
            invoiceId = extras.getLong("invoiceId");
            if (extras.containsKey("externalRequest")) {
                PantheonRequests pantheonRequests = (PantheonRequests) extras.getSerializable("externalRequest");
                this.externalRequest = pantheonRequests;
                this.isExternalRequest = Boolean.valueOf(pantheonRequests != null);
            }
            pendingPaymentType = null;
        } else {
            invoiceId = bundle.getLong("invoiceId");
            // After recreation, the pending payment part is read back from tag storage under key
            // 110. This key must match the one written in onSaveInstanceState.
            SparseArray sparseArray = this.tagStorage.tags;
            pendingPaymentType = sparseArray != null ? (InvoicePaymentType) sparseArray.get(110) : null;
        }
        this.viewModel = new FinishInvoiceViewModel(invoiceId, this);
        if (((Invoice) this.viewModel.invoice) == null) {
            ViewUtil.showShortToastResource(si.a1.blagajna.R.string.invoice_not_possible_to_issue);
            finish();
            return;
        }
        if (this.isExternalRequest.booleanValue()) {
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            // An external request maps its method onto PaymentMethod3, and any unmapped value
            // becomes null. The added part always covers the whole remaining amount and is saved
            // at once, and the up action then finishes the screen.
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
            PaymentType paymentTypeR = PaymentType.getFirstByMethod(paymentMethod);
            MoneyAmount remainingAmount = finishInvoiceViewModel.getRemainingAmount(false);
            InvoicePaymentType addPaymentType = ((Invoice) finishInvoiceViewModel.invoice).addPaymentType(paymentTypeR, remainingAmount, false);
            addPaymentType.saveAndCommit();
            ((FinishInvoiceActivity) finishInvoiceViewModel.activity).addPaymentPart(addPaymentType, true);
            this.finishOnUp = Boolean.TRUE;
        }
        if (pendingPaymentType != null) {
            this.viewModel.pending = pendingPaymentType;
        }
        // A non-editable invoice cannot be finished here, so the screen closes with RESULT_OK.
        if (!this.viewModel.isEditable()) {
            setResult(-1);
            finish();
            return;
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(si.a1.blagajna.R.id.listUser);
        this.userList = recyclerView;
        RecyclerViewLayouts.setLayoutManager(1, recyclerView);
        this.userList.setAdapter((RecordListAdapter) this.viewModel.futures);
        ((RecordListAdapter) this.viewModel.futures).extra = new PaymentTypeListener(this);
        RecyclerView recyclerView2 = (RecyclerView) findViewById(si.a1.blagajna.R.id.listMethod);
        this.methodList = recyclerView2;
        RecyclerViewLayouts.setLayoutManager(1, recyclerView2);
        FinishInvoiceViewModel model = this.viewModel;
        InvoiceVetInsurance insurance = (InvoiceVetInsurance) model.insurance;
        FinishInvoiceActivity activity = (FinishInvoiceActivity) model.activity;
        Invoice invoice = (Invoice) model.invoice;
        if (invoice != null) {
            ArrayList users = (ArrayList) model.executor;
            User user = PrinterSession.getOrLoadUser();
            // Without a session user, the first listed user becomes the session user. An invoice
            // user missing from the list is replaced by that session user.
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
                    if (!activity.isPhone()) {
                        ViewUtil.setActivityText(activity, si.a1.blagajna.R.id.buttonUser, userName);
                    }
                    RecordListAdapter userAdapter = (RecordListAdapter) activity.viewModel.futures;
                    ((z_2) userAdapter.sourceList).q(position, userAdapter, (List) userAdapter.items);
                }
            }
            // A preferred payment type from the configuration is preselected only for a new
            // invoice that has no parts and no insurance.
            if (invoice.getPaymentTypes().size() == 0 && insurance == null) {
                Date referenceDate = FiscalConfig.croatiaDeadline;
                String preferredPaymentType = ConfigStore.getString("preferred_payment_type");
                if (!TextUtils.isEmpty(preferredPaymentType)) {
                    model.onPaymentTypeChecked(PaymentType.getByCode(preferredPaymentType), null);
                }
            } else {
                MoneyAmount insuranceAmount;
                // When vet insurance is paid by account and there is no positive insurance amount,
                // all stored parts are shown as they are.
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
                        // Parts of the insurance payment type show only what remains after the
                        // insured amount. For example, a part of 100 with insurance 30 shows 70;
                        // with insurance 100 or more the part is not shown at all. Other parts
                        // pass through unchanged.
                        PaymentType paymentTypeIfPresent = PaymentType.getIfPresent(invoicePaymentType.payment_type_id);
                        if (insurance != null && paymentTypeIfPresent != null && paymentTypeIfPresent.equals(insurancePaymentType)) {
                            // The insured part is not shown as a payment part
                            MoneyAmount remaining = invoicePaymentType.amount.subtract(insurance.insurance_amount);
                            if (remaining.isGreaterThan(MoneyAmount.ZERO)) {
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
            if (insurance != null) {
                String insuranceName = insurance.insurance_name;
                ViewUtil.setActivityText(activity, si.a1.blagajna.R.id.insuranceName, insuranceName);
                ViewUtil.setActivityText(activity, si.a1.blagajna.R.id.insurancePolicyNumber, insurance.insurance_policy_number);
                ViewUtil.setActivityText(activity, si.a1.blagajna.R.id.editTextWorkOrder, invoice.note);
                model.updateInsuranceView();
            }
            model.updateDiscountView();
            model.updateTotalView();
            model.updateToPayView();
            FinishInvoiceClickListener discountListener = activity.discountClickListener;
            FinishInvoiceClickListener insuranceFactorListener = activity.insuranceFactorClickListener;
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
            activity.setClickListener(si.a1.blagajna.R.id.vkrDate, new FinishInvoiceClickListener(activity, 1));
            activity.setClickListener(si.a1.blagajna.R.id.deliveryDate, new FinishInvoiceClickListener(activity, 2));
            activity.setClickListener(si.a1.blagajna.R.id.paymentDate, new FinishInvoiceClickListener(activity, 3));
        }
        Date referenceDate = FiscalConfig.croatiaDeadline;
        if (!ConfigStore.getBoolean("vet_insurance_use")) {
            ((LinearLayout) findViewById(si.a1.blagajna.R.id.insurance_container)).setVisibility(4);
        } else {
            ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.layout_note, 8);
        }
        ConfigurableListAdapter paymentTypeAdapter = (ConfigurableListAdapter) this.viewModel.adapter;
        paymentTypeAdapter.pendingAction = new PaymentTypeListener(this);
        this.methodList.setAdapter(paymentTypeAdapter);
        Invoice theInvoice = (Invoice) this.viewModel.invoice;
        if (theInvoice != null) {
            MoveSubject invoiceSubject = theInvoice.getInvoiceSubject();
            if (invoiceSubject != null) {
                setPartnerName(invoiceSubject.toString());
                Long partnerId = theInvoice.partner_id;
                // The partner discount is applied only when there is a partner, an order number is
                // set and no discount factor exists yet, so an existing discount is never
                // overwritten.
                if (partnerId != null && theInvoice.order_number != null && theInvoice.discount_factor == null) {
                    this.viewModel.setMoveSubjectPartner(partnerId);
                }
            } else {
                setPartnerName(null);
            }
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
        // With double printing, the copy box is forced on and then made invisible (4), so the user
        // cannot turn the copy off.
        if (ConfigStore.getBoolean("printer_double_print")) {
            DecimalFormat decimalFormat = ViewUtil.decimalFormat;
            View printCopyView = findViewById(si.a1.blagajna.R.id.cbPrintCopy);
            if (printCopyView instanceof CompoundButton) {
                ((CompoundButton) printCopyView).setChecked(true);
            }
            ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.cbPrintCopy, 4);
        }
        if (FiscalConfig.isKosovoNonB2b()) {
            ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.cbPrintCopy, 4);
        }
        ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.vkr_settings, FiscalConfig.isVkrVisible() ? 0 : 8);
        ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.vet_insurance, ConfigStore.getBoolean("vet_insurance_use") ? 0 : 8);
        ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.paragon_settings, !FiscalConfig.isParagonVisible() ? 8 : visible);
        // These checks run only on a fresh start, so a rotation does not repeat the toast or the
        // insurance question.
        if (bundle == null && FiscalConfig.getCountry() == Country2.MONTENEGRO && !ConfigStore.getBoolean("company_vat") && ((Invoice) this.viewModel.invoice).hasItemsWithVatRate()) {
            ViewUtil.showShortToast(si.a1.blagajna.R.string.label_me_vat_mismatch_notification);
        }
        if (bundle == null && ConfigStore.getBoolean("vet_insurance_use")) {
            MoneyAmount zero = MoneyAmount.ZERO;
            InvoiceVetInsurance currentInsurance = (InvoiceVetInsurance) this.viewModel.insurance;
            if (zero.isEqualTo(currentInsurance != null ? currentInsurance.insurance_factor.multiply(MoneyAmount.ONE_HUNDRED) : null)) {
                YesNoDialogFragment yesNoDialogFragmentNewInstance = YesNoDialogFragment.newInstance(getString(si.a1.blagajna.R.string.label_veterinary_insurance), getString(si.a1.blagajna.R.string.label_veterinary_insurance_question));
                yesNoDialogFragmentNewInstance.positiveText = getString(si.a1.blagajna.R.string.dialog_yes);
                yesNoDialogFragmentNewInstance.negativeText = getString(si.a1.blagajna.R.string.dialog_no);
                yesNoDialogFragmentNewInstance.show(getSupportFragmentManager(), "tag_dialog_insurance_question");
            }
        }
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Request 1 is the card terminal. Status 3 finishes the invoice with true, and any other
        // status shows the terminal's error message. Request 11 finishes with false when the
        // result is OK.
        if (i != 1) {
            if (i != 11) {
                return;
            }
        } else if (i2 == -1) {
            PwPaymentResponse pwPaymentResponse = null;
            try {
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
        if (i == 11 && i2 == -1) {
            try {
                FinishInvoiceViewModel finishInvoiceViewModel2 = this.viewModel;
                if (finishInvoiceViewModel2 != null) {
                    finishInvoiceViewModel2.finishInvoice(false);
                }
            } catch (Exception e) {
                Log.d("FinishInvoiceActivity", "mStart result handling failed", e);
                ViewUtil.showShortToastResource(si.a1.blagajna.R.string.invoice_not_possible_to_issue);
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        if (isPhone()) {
            // Show-as-action 5 is SHOW_AS_ACTION_IF_ROOM (1) with SHOW_AS_ACTION_WITH_TEXT (4).
            // Item ids 18 to 21 must match onOptionsItemSelected.
            menu.add(0, 21, 1, si.a1.blagajna.R.string.label_options).setIcon(si.a1.blagajna.R.drawable.ic_dodatno_grey).setShowAsAction(5);
            menu.add(0, 18, 1, si.a1.blagajna.R.string.enum_invoices).setIcon(si.a1.blagajna.R.drawable.ic_invoices_list_grey).setShowAsAction(5);
            menu.add(0, 19, 1, si.a1.blagajna.R.string.label_partner).setIcon(si.a1.blagajna.R.drawable.ic_partnerji_blue).setShowAsAction(5);
            menu.add(0, 20, 1, si.a1.blagajna.R.string.label_user_cashiers).setIcon(si.a1.blagajna.R.drawable.ic_users_blue).setShowAsAction(5);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override // android.app.DatePickerDialog.OnDateSetListener
    public final void onDateSet(DatePicker datePicker, int i, int i2, int i3) {
        Calendar calendarInstance = Calendar.getInstance();
        // Calendar months are zero-based, and the time of day stays at the current time. Each date
        // is saved to the invoice immediately.
        calendarInstance.set(i, i2, i3);
        if ("tag_delivery_date".equals(datePicker.getTag())) {
            ViewUtil.setActivityText(this, si.a1.blagajna.R.id.deliveryDate, DateFormat.getDateFormat(this).format(calendarInstance.getTime()));
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            Date time = calendarInstance.getTime();
            Invoice invoice = (Invoice) finishInvoiceViewModel.invoice;
            invoice.delivery_uts = time;
            invoice.saveAndCommit();
            return;
        }
        if ("tag_payment_date".equals(datePicker.getTag())) {
            ViewUtil.setActivityText(this, si.a1.blagajna.R.id.paymentDate, DateFormat.getDateFormat(this).format(calendarInstance.getTime()));
            FinishInvoiceViewModel finishInvoiceViewModel2 = this.viewModel;
            Date time2 = calendarInstance.getTime();
            Invoice invoice2 = (Invoice) finishInvoiceViewModel2.invoice;
            invoice2.payment_uts = time2;
            invoice2.saveAndCommit();
            return;
        }
        if ("tag_vkr_date".equals(datePicker.getTag())) {
            ViewUtil.setActivityText(this, si.a1.blagajna.R.id.vkrDate, DateFormat.getDateFormat(this).format(calendarInstance.getTime()));
            FinishInvoiceViewModel finishInvoiceViewModel3 = this.viewModel;
            Date time3 = calendarInstance.getTime();
            Invoice invoice3 = (Invoice) finishInvoiceViewModel3.invoice;
            invoice3.adVKRInvoiceDate = time3;
            invoice3.saveAndCommit();
        }
    }

    @Override
    public final void onDestroy() {
        // Background tasks owned by this activity are cancelled before destruction.
        this.taskRunner.cancelGroup(this);
        super.onDestroy();
    }

    @Override
    public final void onInvoiceChosen(Long l) {
        FinishInvoiceViewModel finishInvoiceViewModel;
        // A different invoice is returned to the caller as RESULT_CANCELED with "invoice_id" so it
        // can be opened there. The same invoice, or a missing id, is ignored.
        if (l == null || (finishInvoiceViewModel = this.viewModel) == null) {
            return;
        }
        Entity entity = (Invoice) finishInvoiceViewModel.invoice;
        if (entity == null || entity.id == null || l.equals(entity.id)) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("invoice_id", l);
        setResult(0, intent);
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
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
                    View viewFindViewById2 = findViewById(si.a1.blagajna.R.id.layoutExtra);
                    // The extra panel counts as open when its height is non-zero, so this
                    // selection toggles it.
                    toggleExtraPanel(!(viewFindViewById2 != null && viewFindViewById2.getLayoutParams().height != 0));
                    break;
                }
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // While the progress dialog is present a payment is running, so the invoice fields are not
        // saved or touched here.
        if (getSupportFragmentManager().findFragmentByTag("progress_dialog") != null) {
            return;
        }
        try {
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            if (finishInvoiceViewModel != null) {
                Invoice invoice = (Invoice) finishInvoiceViewModel.invoice;
                // Only editable invoices are saved when leaving the screen. The follow-up work
                // runs in the background with this activity as its owner.
                if (invoice != null && invoice.isEditable()) {
                    finishInvoiceViewModel.saveInvoiceFields();
                    FinishInvoiceActivity finishInvoiceActivity = (FinishInvoiceActivity) finishInvoiceViewModel.activity;
                    if (finishInvoiceActivity != null) {
                        UiTaskRunner.INSTANCE.executeBackground(finishInvoiceActivity, new TaggedAction(finishInvoiceViewModel, 3), new InvoiceSavedCallback(finishInvoiceViewModel, null, finishInvoiceActivity), new ItemHelper(13));
                    }
                }
            }
        } catch (Exception e) {
            Log.b("FinishInvoiceActivity", "Error while stopping ViewModel", e);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
        if (finishInvoiceViewModel != null) {
            Invoice invoice = (Invoice) finishInvoiceViewModel.invoice;
            if (invoice == null || invoice.id == null) {
                return;
            }
            // Montenegro corrective and error-corrective invoices are skipped here.
            if (FiscalConfig.getCountry() == Country2.MONTENEGRO && (invoice.corrective_of_invoice_id != null || invoice.is_error_corrective)) {
                return;
            }
            // UIDs are made unique before the invoice is passed on.
            invoice.ensureUniqueUidsBeforeSave();
            d_2.A(invoice);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        Entity invoice;
        if (this.viewModel != null && (invoice = (Invoice) this.viewModel.invoice) != null && invoice.id != null) {
            bundle.putLong("invoiceId", invoice.id.longValue());
        }
        FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
        if (finishInvoiceViewModel != null) {
            // The pending part is an entity, not a bundle value, so it is kept in tag storage
            // under key 110 for onCreate to restore.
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
            setResult(-1, this.resultIntent);
            finish();
            return;
        }
        // The flag value 65 is BIND_AUTO_CREATE (1) combined with BIND_IMPORTANT (64). The
        // progress dialog follows PaymentService.busy, so a payment started before a rotation
        // stays visible.
        bindService(new Intent(this, (Class<?>) PaymentService.class), this.serviceConnection, 65);
        this.serviceBound = true;
        if (PaymentService.busy) {
            getProgressDialog(true);
            return;
        }
        DialogFragment progressDialog = getProgressDialog(false);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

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
            // The payment service is stopped only when the screen is really finishing and no
            // payment is in progress. unbindService throws IllegalArgumentException for a
            // connection that is not registered, which is logged as a warning.
            if (!isFinishing() || PaymentService.busy) {
                return;
            }
            stopService(new Intent(this, (Class<?>) PaymentService.class));
        } catch (IllegalArgumentException e) {
            Log.i("FinishInvoiceActivity", "Service cleanup warning", e);
        } catch (Exception e2) {
            Log.d("FinishInvoiceActivity", "Unexpected cleanup error", e2);
        }
    }

    @Override
    public final void onDateRangeConfirmed(DialogFragment dialogFragment) {
        if ("tagNumdial".equals(dialogFragment.getTag())) {
            String displayText = ((NumpadDialogFragment) dialogFragment).getDisplayText();
            FinishInvoiceViewModel finishInvoiceViewModel = this.viewModel;
            FinishInvoiceActivity finishInvoiceActivity = (FinishInvoiceActivity) finishInvoiceViewModel.activity;
            Invoice invoice2 = (Invoice) finishInvoiceViewModel.invoice;
            InvoicePaymentType invoicePaymentType2 = (InvoicePaymentType) finishInvoiceViewModel.pending;
            if (invoicePaymentType2 != null) {
                String strTrim = displayText != null ? displayText.trim() : "";
                MoneyAmount moneyAmount = !TextUtils.isEmpty(strTrim) ? new MoneyAmount(strTrim) : null;
                if (moneyAmount != null) {
                    PaymentType paymentTypeIfPresent = PaymentType.getIfPresent(((InvoicePaymentType) finishInvoiceViewModel.pending).payment_type_id);
                    if (paymentTypeIfPresent == null || paymentTypeIfPresent.payment_method == null) {
                        return;
                    }
                    // Only non-cash amounts are capped at the remaining amount, because cash may
                    // exceed it. For example, with 50 remaining, a card entry of 80 becomes 50,
                    // while a cash entry of 80 stays 80.
                    if (paymentTypeIfPresent.payment_method != PaymentMethod3.CASH) {
                        MoneyAmount remainingAmount = finishInvoiceViewModel.getRemainingAmount(false);
                        if (moneyAmount.isGreaterThan(remainingAmount)) {
                            moneyAmount = remainingAmount;
                        }
                    }
                }
                // An empty entry, or one that ends up zero, deletes the pending part from the
                // invoice, the database and the row list. Only the non-zero branch clears the
                // pending part.
                if (moneyAmount == null || moneyAmount.isZero()) {
                    invoice2.getPaymentTypes().remove((InvoicePaymentType) finishInvoiceViewModel.pending);
                    ((InvoicePaymentType) finishInvoiceViewModel.pending).deleteAndCommit();
                    finishInvoiceActivity.removePaymentPart(((InvoicePaymentType) finishInvoiceViewModel.pending).payment_type_id);
                } else {
                    InvoicePaymentType invoicePaymentType3 = (InvoicePaymentType) finishInvoiceViewModel.pending;
                    invoicePaymentType3.amount = moneyAmount;
                    InvoicePaymentType addInvoicePaymentType = invoice2.addInvoicePaymentType(invoicePaymentType3);
                    // A null from addInvoicePaymentType means nothing was added, so the row for
                    // this payment type is dropped instead of being refreshed.
                    if (addInvoicePaymentType == null) {
                        finishInvoiceActivity.removePaymentPart(((InvoicePaymentType) finishInvoiceViewModel.pending).payment_type_id);
                    } else {
                        addInvoicePaymentType.saveAndCommit();
                        finishInvoiceActivity.addPaymentPart(addInvoicePaymentType, false);
                    }
                    finishInvoiceViewModel.pending = null;
                }
                invoice2.saveAndCommit();
                ((ConfigurableListAdapter) finishInvoiceViewModel.adapter).setItems(invoice2.getPaymentTypes());
                return;
            }
            return;
        }
        if ("tag_discount".equals(dialogFragment.getTag())) {
            String displayText2 = ((NumpadDialogFragment) dialogFragment).getDisplayText();
            FinishInvoiceViewModel finishInvoiceViewModel2 = this.viewModel;
            boolean hasDiscount = false;
            if (displayText2 != null && !TextUtils.isEmpty(displayText2.trim())) {
                hasDiscount = true;
            }
            // A discount is entered as a percent and stored as a factor with 6 decimals; for
            // example, "15" becomes 0.15. An empty entry passes null to the view model.
            finishInvoiceViewModel2.applyDiscount(hasDiscount ? new MoneyAmount(displayText2.trim()).divideRounded6(MoneyAmount.ONE_HUNDRED) : null);
            return;
        }
        if ("tag_insurance_factor".equals(dialogFragment.getTag())) {
            String displayText3 = ((NumpadDialogFragment) dialogFragment).getDisplayText();
            FinishInvoiceViewModel finishInvoiceViewModel3 = this.viewModel;
            InvoiceVetInsurance invoiceVetInsurance = (InvoiceVetInsurance) finishInvoiceViewModel3.insurance;
            if (!finishInvoiceViewModel3.isEditable() || invoiceVetInsurance == null) {
                return;
            }
            DecimalFormat decimalFormat = FormatUtils.moneyFormat;
            boolean isNumber = true;
            try {
                // Text that is not a number sets the insurance factor to zero. Otherwise the
                // percent becomes a factor with 15 decimals; for example, "12.5" becomes 0.125.
                // The insurance amount and the views are then recalculated.
                Double.parseDouble(displayText3);
            } catch (NumberFormatException unused) {
                invoiceVetInsurance.insurance_factor = MoneyAmount.ZERO;
                isNumber = false;
            }
            if (isNumber) {
                invoiceVetInsurance.insurance_factor = new MoneyAmount(displayText3).divideRounded15(MoneyAmount.ONE_HUNDRED);
            }
            ((InvoiceCalculator) finishInvoiceViewModel3.helper).updateInsuranceAmount((Invoice) finishInvoiceViewModel3.invoice, invoiceVetInsurance);
            finishInvoiceViewModel3.updateInsuranceView();
            finishInvoiceViewModel3.updateTotalView();
            finishInvoiceViewModel3.updateToPayView();
            return;
        }
        if ("tag_dialog_obvimex".equals(dialogFragment.getTag())) {
            ColorUtils.startObvimex(this, this.taskRunner);
            return;
        }
        if ("tag_dialog_obvimex_with_deposit".equals(dialogFragment.getTag())) {
            BatchResult batchResultFiscalizeDeposits = FiscalUtils.fiscalizeDeposits(CashDeposit.getUnfiscalizedInitialDepositsEligibleBeforeToday(), null, true);
            Throwable th = (AppException) batchResultFiscalizeDeposits.firstError;
            if (th != null) {
                th.printStackTrace();
                ViewUtil.showShortToastMessage(((AppException) batchResultFiscalizeDeposits.firstError).getLocalizedMessage());
                return;
            }
            return;
        }
        if ("tag_dialog_insurance_question".equals(dialogFragment.getTag())) {
            toggleExtraPanel(true);
        }
    }

    @Override
    public final void onNegative(DialogFragment dialogFragment) {
    }

    @Override
    public final void onCancelled(DialogFragment dialogFragment) {
        if (!"tag_dialog_obvimex".equals(dialogFragment.getTag()) && !"tag_dialog_obvimex_with_deposit".equals(dialogFragment.getTag())) {
            return;
        }
        // Closing either obvimex dialog, whatever the choice, resumes the payment check.
        this.viewModel.checkAndStartPayment(false, false);
    }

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
            // A client with items counts as a problem and shows its first item's name. A missing
            // client adds a generic deposit error.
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
                TextView button = alert.getButton(-1);
                TextView button2 = alert.getButton(-2);
                if (button != null) {
                    button.setTextColor(-16777216);
                }
                if (button2 != null) {
                    button2.setTextColor(-16777216);
                    return;
                }
                return;
            }
            // Only a deposit without problems is marked registered, stores the client's fcdc and
            // is saved. The screen then finishes, a obvimex broadcast is sent and
            // obvimex starts.
            CashDeposit entity = (CashDeposit) sessionHolder.connection.payload;
            entity.acFCDC = sessionHolder.client.code;
            entity.is_registered = true;
            entity.saveAndCommit();
            ViewUtil.showShortToast(si.a1.blagajna.R.string.cash_deposit_withdraw_success);
            finish();
            sendBroadcast(new Intent(this, (Class<?>) ObvimexBroadcastReceiver.class));
            ColorUtils.startObvimex(this, this.taskRunner);
            return;
        }
        // A failure in invoiceData is shown as a toast, and the screen closes without touching the
        // deposit.
        ViewUtil.showShortToastMessage(error.getMessage());
        finish();
    }

    public final void removePaymentPart(Long l) {
        LinearLayout linearLayout = (LinearLayout) findViewById(si.a1.blagajna.R.id.layoutPaymentParts);
        int i = 0;
        while (true) {
            if (i >= linearLayout.getChildCount()) {
                break;
            }
            // Rows are matched by payment_type_id, and only the first match is removed. l must not
            // be null.
            InvoicePaymentType invoicePaymentType = (InvoicePaymentType) linearLayout.getChildAt(i).getTag();
            if (l.equals(invoicePaymentType.payment_type_id)) {
                linearLayout.removeViewAt(i);
                setPaymentTypeSelected(invoicePaymentType.payment_type_id, false);
                break;
            }
            i++;
        }
        this.viewModel.updateToPayView();
    }

    public final void setPartnerName(String str) {
        TextView textView = (TextView) findViewById(si.a1.blagajna.R.id.buttonPartner);
        if (textView != null) {
            textView.setText(str);
        }
        // A null name hides the partner info container.
        ViewUtil.setActivityVisibility(this, si.a1.blagajna.R.id.partnerInfoContainer, str == null ? 8 : 0);
    }

    @Override
    public final void setToken(String value) {
        onTextEntered(value);
    }

    @Override
    public final void onTextEntered(String str) {
        ProgressDialog progressDialog;
        // This creates the progress dialog if it is missing. A freshly shown fragment has no
        // dialog yet, so the message is applied only from the next call onward.
        DialogFragment dialogFragment = getProgressDialog(true);
        if (dialogFragment == null || dialogFragment.getDialog() == null || !dialogFragment.getDialog().isShowing() || (progressDialog = (ProgressDialog) dialogFragment.getDialog()) == null) {
            return;
        }
        progressDialog.setMessage(TextUtils.isEmpty(str) ? getString(si.a1.blagajna.R.string.label_invoice_fiscalizing) : str);
    }

    public final void setPaymentTypeSelected(Long l, boolean z) {
        ConfigurableListAdapter configurableListAdapter = (ConfigurableListAdapter) this.viewModel.adapter;
        if (l == null) {
            return;
        }
        // The selection set is updated even when the type is not in the adapter's items. The list
        // selection is refreshed only if the type is found.
        HashSet hashSet = (HashSet) configurableListAdapter.selectionState;
        if (z) {
            hashSet.add(l);
        } else {
            hashSet.remove(l);
        }
        int i = 0;
        while (true) {
            if (i >= configurableListAdapter.items.size()) {
                i = -1;
                break;
            }
            Entity entity = (PaymentType) configurableListAdapter.items.get(i);
            if (entity != null && Objects.equals(entity.id, l)) {
                break;
            }
            i++;
        }
        if (i >= 0) {
            configurableListAdapter.notifyItemChanged(i);
        }
    }

    public final void toggleCashierPanel() {
        View viewFindViewById = findViewById(si.a1.blagajna.R.id.layoutCashier);
        boolean z = getResources().getConfiguration().orientation == 1;
        boolean z2 = (z && viewFindViewById.getLayoutParams().height > 0) || (!z && viewFindViewById.getLayoutParams().width > 0);
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        int i = point.x;
        int i2 = point.y;
        // In portrait (orientation 1) the cashier panel opens to half the screen height, and
        // otherwise to a third of the width. For example, 1080x1920 in portrait gives 960 px, and
        // 1920x1080 in landscape gives 640 px. A non-zero current size means the panel closes.
        int i3 = z ? i2 / 2 : i / 3;
        ValueAnimator valueAnimatorOfInt = z2 ? ValueAnimator.ofInt(i3, 0) : ValueAnimator.ofInt(0, i3);
        valueAnimatorOfInt.setDuration(250L);
        valueAnimatorOfInt.addUpdateListener(new ViewSizeAnimationListener(viewFindViewById, z));
        valueAnimatorOfInt.start();
    }

    public final void toggleExtraPanel(boolean z) {
        View viewFindViewById = findViewById(si.a1.blagajna.R.id.layoutExtra);
        // Animate only when the panel is not already in the requested state
        if (viewFindViewById != null && (viewFindViewById.getLayoutParams().height != 0) != z) {
            DecimalFormat decimalFormat = ViewUtil.decimalFormat;
            // 700 dp is converted to pixels; for example, at a density of 2.0 this gives 1400 px.
            int panelHeight = (int) TypedValue.applyDimension(1, 700.0F, getResources().getDisplayMetrics());
            ValueAnimator valueAnimatorOfInt = z ? ValueAnimator.ofInt(0, panelHeight) : ValueAnimator.ofInt(panelHeight, 0);
            valueAnimatorOfInt.setDuration(250L);
            valueAnimatorOfInt.addUpdateListener(new ViewSizeAnimationListener(viewFindViewById, true));
            valueAnimatorOfInt.start();
        }
    }

    public final void setClickListener(int i, View.OnClickListener onClickListener) {
        View viewFindViewById = findViewById(i);
        if (viewFindViewById != null) {
            viewFindViewById.setOnClickListener(onClickListener);
        }
    }

    /**
     * Returns the error message, or null when the field is valid or absent. An empty text gets
     * message i4, and a length outside i2..i3 gets i5. For example, with 3..10, "ab" gets i5. Any
     * earlier error on the field is cleared first.
     */
    public final String validateEditText(int i, int i2, int i3, int i4, int i5) {
        EditText editText = (EditText) findViewById(i);
        if (editText != null) {
            editText.setError(null);
            String string = editText.getText().toString();
            if (TextUtils.isEmpty(string)) {
                editText.setError(getString(i4));
                return getString(i4);
            }
            if (string.length() < i2 || string.length() > i3) {
                editText.setError(getString(i5));
                return getString(i5);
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
     * created only when z is true and none exists.
     */
    public final ProgressDialogFragment getProgressDialog(boolean z) {
        ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress_dialog");
        if (progressDialogFragment != null || !z) {
            return progressDialogFragment;
        }
        ProgressDialogFragment progressDialogFragmentNewInstance = ProgressDialogFragment.newInstance(getString(si.a1.blagajna.R.string.title_payment), null, false);
        progressDialogFragmentNewInstance.show(getSupportFragmentManager(), "progress_dialog");
        return progressDialogFragmentNewInstance;
    }

    public final void addPaymentPart(InvoicePaymentType invoicePaymentType, boolean z) {
        View viewFindViewById;
        LinearLayout linearLayout = (LinearLayout) findViewById(si.a1.blagajna.R.id.layoutPaymentParts);
        int i = 0;
        while (true) {
            if (i >= linearLayout.getChildCount()) {
                viewFindViewById = null;
                break;
            }
            InvoicePaymentType invoicePaymentType2 = (InvoicePaymentType) linearLayout.getChildAt(i).getTag();
            // One row per payment type: an existing row with the same payment_type_id is reused.
            // It keeps its original tag object, and only its texts are updated from the new part.
            // payment_type_id must not be null here.
            if (invoicePaymentType.payment_type_id.equals(invoicePaymentType2.payment_type_id)) {
                viewFindViewById = linearLayout.getChildAt(i);
                setPaymentTypeSelected(invoicePaymentType2.payment_type_id, true);
                break;
            }
            i++;
        }
        if (viewFindViewById == null) {
            viewFindViewById = getLayoutInflater().inflate(si.a1.blagajna.R.layout.list_item_payment_part, (ViewGroup) linearLayout, false);
            viewFindViewById.setTag(invoicePaymentType);
            setPaymentTypeSelected(invoicePaymentType.payment_type_id, true);
            ImageButton imageButton = (ImageButton) viewFindViewById.findViewById(si.a1.blagajna.R.id.buttonRemove);
            imageButton.setTag(viewFindViewById);
            imageButton.setOnClickListener(new FinishInvoiceClickListener(this, 4));
            linearLayout.addView(viewFindViewById);
            viewFindViewById.setFocusable(true);
            viewFindViewById.setFocusableInTouchMode(true);
        }
        viewFindViewById.requestFocus();
        ViewUtil.setViewText(viewFindViewById, si.a1.blagajna.R.id.name, invoicePaymentType.payment_type_name);
        ViewUtil.setViewText(viewFindViewById, si.a1.blagajna.R.id.amount, FormatUtils.formatMoney(invoicePaymentType.amount) + Currency.getDefaultCurrencySign());
        // When z is true, the name and amount pulse to 1.2x for 50 ms to mark the change.
        if (z) {
            TextView textView = (TextView) viewFindViewById.findViewById(si.a1.blagajna.R.id.amount);
            textView.animate().scaleX(1.2f).scaleY(1.2f).setDuration(50L).setListener(new ScaleDownAnimatorListener(textView));
            TextView textView2 = (TextView) viewFindViewById.findViewById(si.a1.blagajna.R.id.name);
            textView2.animate().scaleX(1.2f).scaleY(1.2f).setDuration(50L).setListener(new ScaleDownAnimatorListener(textView2));
        }
        this.viewModel.updateToPayView();
    }

    // Reads the card terminal's response fields; the values are not used further.
    public static void parseCardResponse(Map map) {
        String str = (String) map.get("CARD_BRAND_NAME");
        String str2 = (String) map.get("TRANSACTION_DATE");
        String str3 = (String) map.get("AUTHORISATION_CODE");
        String str4 = (String) map.get("TRANSACTION_TIME");
        String str5 = (String) map.get("SHIFT_NUMBER");
        String str6 = (String) map.get("BATCH_NUMBER");
        String str7 = (String) map.get("BATCH_TRANSACTION_NUMBER");
        String str8 = (String) map.get("RETRIEVAL_REFERENCE_NUMBER");
        String str9 = (String) map.get("PRIMARY_ACCOUNT_NUMBER_MASKED");
        String str10 = (String) map.get("POS_ENTRY_MODE");
        String str11 = (String) map.get("APPLICATION_LABEL");
        String str12 = (String) map.get("APPLICATION_IDENTIFIER_CARD");
        String str13 = (String) map.get("TID");
        String str14 = (String) map.get("MID");
        String str15 = (String) map.get("EXPIRATION_DATE_MASKED");
    }
}
