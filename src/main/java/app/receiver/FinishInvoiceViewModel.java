/*
 * Runs the finish-invoice screen, the fiscal counter settings screen, an undo bar, a USB link to a
 * fiscal device or printer, and two fiscal-code signers, all from one holder whose untyped fields
 * are cast differently for each role. The final mode field, fixed by the constructor, decides how
 * those fields are read. On the invoice screen the payment methods read and write the Invoice, its
 * InvoicePaymentType rows and the optional vet-insurance record, then refresh the activity's
 * views. The counter-settings methods submit their work to a single-thread executor and keep each
 * Future in a shared list. The USB and signing methods read device handles or string fields that a
 * constructor stored earlier, so one of those constructors must run first.
 */
package app.receiver;

import app.holder.DeferredTask;

import app.document.scan.RecordListAdapter;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.room.SelectionState;

import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.entity.Currency;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.EntityList;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.register.FinishInvoiceActivity;

import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;
import app.fiscal2.NumberCounter;

import app.util.FormatUtils;
import app.util.MultiTextWatcher;
import app.util.ViewUtil;

import app.asynctask.NamedThreadFactory;
import app.asynctask.UiTaskRunner;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.bill.ItemHelper;

import si.a1.blagajna.R;

import app.enums.DocumentType2;
import app.enums.PaymentMethod3;
import app.enums.LanbeVelType;
import app.enums.Country2;

import app.crypto.XmlUtil;

import app.lanbevel.ui.LanbeVelRowBinder;
import app.lanbevel.ui.FiscalStatusMessage;
import app.lanbevel.ui.ConfigFiskalCounterFragment;
import app.lanbevel.ui.ViewStateRunnable;
import app.lanbevel.ui.YearLoader;

import app.payment.ui.PaymentTypeListener;

import app.config.FiscalConfig;
import app.config.ConfigStore;

import app.billing.InvoiceCalculator;
import app.syratra.CursorUtils;
import app.print.PrinterSession;
import app.tasks.PaymentBinder;
import app.tasks.FiscalizeResult;
import app.dialog.MessageDialogFragment;
import app.home.callbacks.InvoiceObvimexTask;
import app.home.callbacks.PasswordResetTask;
import app.undo.UndoToken;
import app.orders.ConfigurableListAdapter;
import app.compound.PrinterIoException;
import app.tables2.AnimatorListener;
import journal.ReportCallbackTask;
import ui.TaggedAction;
import prirazo.CrashReporter;
import logging.Logger;
import app.io.ByteArray;
import paywiser.PaywiserRequest;
import app.tasks.DelayedRunnable;
import app.holder.DelayedAction;
import focus.FocusChangeListener;

/**
 * Multi-purpose holder; {@link #mode} selects which role the generic fields play
 * (finish-invoice screen, fiscal counter settings, undo bar, USB device, IKOF/ZOI signing).
 */
public final class FinishInvoiceViewModel implements PaymentTypeListener {
	/**
	 * Fixed at construction and never changed. The constructors shown set 8 for the finish-invoice
	 * screen, 6 for counter settings and 7 for ZOI signing. computeSignature treats 5 as IKOF
	 * signing, and startWorker and connectFiscalDevice treat 0 differently from every other value.
	 */
	public final int mode;
	/**
	 * Holds an InvoiceCalculator on the invoice screen, a main-looper Handler for counter settings
	 * and the undo bar, the bulk input endpoint for USB, and the premise id string for signing.
	 */
	public Object helper;
	/**
	 * Holds a FinishInvoiceActivity, a ConfigFiskalCounterFragment, the undo bar's TextView, the
	 * tax number for ZOI, or the issue Date for IKOF.
	 */
	public Object activity;
	/**
	 * Stays null on the invoice screen. It holds a LanbeVelRowBinder for counter settings, the
	 * DeferredTask that hides the undo bar, the USB worker's CountDownLatch, or the signing
	 * PrivateKey.
	 */
	public Object pending;
	/**
	 * Holds an Invoice, which may be null when the id is not found, a root or undo-bar View, a
	 * UsbDevice, the ZOI SimpleDateFormat, or the IKOF tax number.
	 */
	public Object invoice;
	/**
	 * Holds the InvoiceVetInsurance, which is null when vet insurance is off. In other roles it
	 * holds the FragmentActivity host, the undo bar's ViewPropertyAnimator, the claimed
	 * UsbInterface, or the invoice number.
	 */
	public Object insurance;
	/**
	 * Holds the cashier user list, the counter ExecutorService, the bulk output endpoint, or the
	 * device id string.
	 */
	public Object executor;
	/**
	 * Holds the RecordListAdapter of users, the list of submitted counter Futures, the current
	 * UndoToken, the open UsbDeviceConnection, or the amount string.
	 */
	public Object futures;
	/**
	 * Holds the ConfigurableListAdapter of payment types, the DelayedRunnable made by
	 * bindLanbeVelField, the undo message, the UsbResponseListener that startWorker runs, or the
	 * ZOI issue Date and last IKOF field.
	 */
	public Object adapter;
	/**
	 * Kept so bindLanbeVelField can detach the watcher it added earlier before it attaches a new
	 * one.
	 */
	private MultiTextWatcher startNumberWatcher;

	/**
	 * Sets up the finish-invoice screen. Loading fails softly: a missing invoice leaves invoice
	 * null, and the screen still gets its user and payment-type adapters.
	 */
	public FinishInvoiceViewModel(long invoiceId, FinishInvoiceActivity activity) {
		this.mode = 8;
		this.helper = CursorUtils.getInvoiceCalculator();
		this.executor = new ArrayList();
		this.pending = null;
		this.invoice = Invoice.get(invoiceId);
		if (this.invoice != null) {
			// One instant is reused, so invoice_uts and a defaulted delivery_uts match exactly.
			Date now = new Date();
			((Invoice)this.invoice).invoice_uts = now;
			if (((Invoice)this.invoice).delivery_uts == null) {
				((Invoice)this.invoice).delivery_uts = now;
			}

			// Moves the payment due date forward to the invoice date when it is missing or already
			// in the past. For example, a due date of yesterday becomes now, while a later due
			// date is kept.
			if (((Invoice)this.invoice).payment_uts == null || ((Invoice)this.invoice).payment_uts.before(now)) {
				((Invoice)this.invoice).payment_uts = ((Invoice)this.invoice).invoice_uts;
			}
		}

		this.activity = activity;
		// With vet insurance enabled, an existing record is reused or an unsaved one is created.
		// With it disabled, any stored record for this invoice is deleted and the field is
		// cleared, so later methods treat null as "no insurance".
		if (ConfigStore.getBoolean("vet_insurance_use")) {
			this.insurance = InvoiceVetInsurance.queryByInvoiceId(invoiceId);
			if (this.insurance == null) {
				this.insurance = new InvoiceVetInsurance(invoiceId);
			}
		} else {
			this.insurance = InvoiceVetInsurance.queryByInvoiceId(invoiceId);
			if (this.insurance != null) {
				((InvoiceVetInsurance)this.insurance).deleteAndCommit();
			}

			this.insurance = null;
		}

		Entity currentUser = PrinterSession.getOrLoadUser();
		// pinBillClose limits the selectable users to the current one. Otherwise the cash-register
		// user list replaces the empty list when the query returns one.
		if (ConfigStore.getBoolean("pinBillClose")) {
			if (currentUser != null) {
				((ArrayList)this.executor).add(currentUser);
			}
		} else if (currentUser != null && currentUser.id != null) {
			EntityList<User> cashRegisterUsers = User.queryUserForCashRegister(currentUser.id);
			if (cashRegisterUsers != null) {
				this.executor = cashRegisterUsers;
			}
		}

		// Built after executor is final for this constructor, because the adapter is given that
		// user list.
		this.futures = new RecordListAdapter(activity.getLayoutInflater(), (ArrayList)this.executor, 6);
		ArrayList activePaymentTypes = FiscalConfig.getActivePaymentTypes();
		if (activePaymentTypes == null) {
			activePaymentTypes = new ArrayList();
		}

		String preferredCode = ConfigStore.getString("preferred_payment_type");
		// A forced preferred type replaces the whole active list with that single type. An unknown
		// code leaves the list unchanged.
		if (!TextUtils.isEmpty(preferredCode) && ConfigStore.getBooleanOrDefault("force_payment_type", false)) {
			PaymentType preferredType = PaymentType.getByCode(preferredCode);
			if (preferredType != null) {
				activePaymentTypes.clear();
				activePaymentTypes.add(preferredType);
			}
		}

		// A missing invoice gives the adapter an empty selection instead of failing.
		ArrayList invoicePaymentTypes = ((Invoice)this.invoice) != null ? ((Invoice)this.invoice).getPaymentTypes() : new ArrayList();
		this.adapter = new ConfigurableListAdapter(activity, activePaymentTypes, invoicePaymentTypes, this);
	}

	public FinishInvoiceViewModel() {
		// Sets up counter settings. Each background task runs in turn on one thread, and futures
		// is a copy-on-write list, so it can be iterated while tasks are still being added.
		this.mode = 6;
		this.helper = new Handler(Looper.getMainLooper());
		this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("fiskal-counter-", 5));
		this.futures = new CopyOnWriteArrayList();
	}

	public FinishInvoiceViewModel(Object invoice, Object activity, Object insurance, Object helper, Object executor, Object futures, Object adapter, Object pending, int mode) {
		this.mode = mode;
		this.invoice = invoice;
		this.activity = activity;
		this.insurance = insurance;
		this.helper = helper;
		this.executor = executor;
		this.futures = futures;
		this.adapter = adapter;
		this.pending = pending;
	}

	public FinishInvoiceViewModel(int mode) {
		this.mode = mode;
	}

	public FinishInvoiceViewModel(String taxNumber, String invoiceNumber, String premiseId, String deviceId, String amount,
								  Date issueDate, PrivateKey privateKey) {
		this.mode = 7;
		// Locale.US keeps the date digits and separators the same whatever the device locale is.
		// computeSignature formats the issue date with this pattern in the ZOI branch.
		this.invoice = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
		this.activity = taxNumber;
		this.insurance = invoiceNumber;
		this.helper = premiseId;
		this.executor = deviceId;
		this.futures = amount;
		this.adapter = issueDate;
		this.pending = privateKey;
	}

	/**
	 * Empty or non-numeric input becomes null, which setLanbeVelStart treats as clearing the
	 * start.
	 */
	public static void saveStartNumber(FinishInvoiceViewModel model, EditText input) {
		// Input is trimmed only before parsing, so "  42 " saves 42 while "   " or "4x" saves
		// null.
		if (input != null) {
			String text = input.getText().toString();
			Long startNumber;
			if (TextUtils.isEmpty(text)) {
				startNumber = null;
			} else {
				try {
					startNumber = Long.parseLong(text.trim());
				} catch (final NumberFormatException e) {
					startNumber = null;
				}
			}

			FragmentActivity host = (FragmentActivity)model.insurance;
			ConfigFiskalCounterFragment fragment = (ConfigFiskalCounterFragment)model.activity;
			// The save runs on the model's single-thread executor, so it is ordered after any
			// earlier counter task. Its Future is recorded in the shared list.
			Future future = ((ExecutorService)model.executor).submit(new androidx.work.impl.StartNumberSaveTask(model, startNumber, host, fragment, input, 2));
			((CopyOnWriteArrayList)model.futures).add(future);
		}
	}

	public static boolean isVetInsurancePaidByAccount() {
		// True only when the configured code is non-empty, resolves to a PaymentType, and that
		// type's method is ACCOUNT. The lookup runs up to three times.
		return !TextUtils.isEmpty(ConfigStore.getString("vet_insurance_payment_type")) && (new PaymentType()).get(ConfigStore.getString("vet_insurance_payment_type")) != null && (new PaymentType()).get(ConfigStore.getString("vet_insurance_payment_type")).payment_method == PaymentMethod3.ACCOUNT;
	}

	public static FiscalStatusMessage setLanbeVelStart(final int counterId, final Long startNumber) {
		FiscalStatusMessage result;
		try {
			// Null clears the stored start and reports success with no message.
			if (startNumber == null) {
				FiscalConfig.setLanbeVelStart(counterId, (Long)null);
				result = new FiscalStatusMessage(true, (String)null, 0, (Object[]) null, (Long)null);
				return result;
			}

			// Zero and negative values are rejected, and the returned message carries the stored
			// start so the caller can show it again.
			if (startNumber < 1L) {
				Long currentStart = FiscalConfig.getLanbeVelStart(counterId);
				result = new FiscalStatusMessage(false, (String)null, R.string.error_fiscal_counter_start_number_min, (Object[]) null, currentStart);
				return result;
			}

			// A missing company unit or POS device is thrown as CloudJsonException and turned into
			// a failure message by the catch below.
			Entity companyUnit = FiscalConfig.getCompanyUnit();
			Entity posDevice = FiscalConfig.getPosDevice();
			if (companyUnit == null || posDevice == null || companyUnit.id == null || posDevice.id == null) {
				throw new CloudJsonException(R.string.error_company_missing);
			}

			Long highestCounter = null;
			String[] counterNames = NumberCounter.counterNames;

			// Reads the first 12 counter names for this counter id, so counterNames must hold at
			// least 12 entries. Only positive values count toward the highest.
			for(int index = 0; index < 12; ++index) {
				Long counter = NumberCounter.readCounter(counterId, counterNames[index]);
				if (counter != null && counter > 0L && (highestCounter == null || counter > highestCounter)) {
					highestCounter = counter;
				}
			}

			// The new start may not be below the highest counter already used. For example,
			// counters 5, 17 and 0 give a highest of 17: a start of 10 fails with arguments {10,
			// 17, counterId}, while 17 or more is saved.
			if (highestCounter != null && highestCounter > 0L && startNumber < highestCounter) {
				Long currentStart = FiscalConfig.getLanbeVelStart(counterId);
				return new FiscalStatusMessage(false, (String)null, R.string.error_fiscal_counter_start_number_too_small, new Object[]{startNumber, highestCounter, counterId}, currentStart);
			}

			FiscalConfig.setLanbeVelStart(counterId, startNumber);
			// Year counters are re-initialised only when this counter numbers from a start number.
			if (FiscalConfig.getLanbeVelType(counterId) == LanbeVelType.START_NUMBER) {
				NumberCounter.initYearCounters(counterId);
			}

			result = new FiscalStatusMessage(true, (String)null, 0, (Object[]) null, (Long)null);
		} catch (final CloudJsonException e) {
			Long currentStart = FiscalConfig.getLanbeVelStart(counterId);
			return new FiscalStatusMessage(false, e.getMessage(), 0, (Object[])null, currentStart);
		}

		return result;
	}

	@Override
	public void onPaymentTypeChecked(PaymentType paymentType, CompoundButton button) {
		Invoice invoice = (Invoice)this.invoice;
		MoneyAmount remaining = this.getRemainingAmount(false);
		// Refuses the new payment when nothing is owed. The exception is zero-price invoices that
		// have no payments yet: with a total of 0 and no payments, a payment of 0 is added.
		if (!remaining.isGreaterThan(0) && (!FiscalConfig.isZeroPriceAllowed() || invoice.getPaymentTypes().size() != 0)) {
			ViewUtil.showShortToast(R.string.toast_amount_already_paid);
			if (button != null) {
				button.setChecked(false);
				((ConfigurableListAdapter)this.adapter).setItems(invoice.getPaymentTypes());
			}

		} else {
			// The new payment gets the whole remaining amount, which getRemainingAmount(false)
			// never lets go below zero.
			InvoicePaymentType added = invoice.addPaymentType(paymentType, remaining, false);
			added.saveAndCommit();
			((FinishInvoiceActivity)this.activity).addPaymentPart(added, false);
		}
	}

	/**
	 * The running flag is set before the thread starts, so the listener sees true as soon as it
	 * runs. Passing false only clears the flag.
	 */
	public void startWorker(boolean running) {
		switch(this.mode) {
			case 0:
				((UsbResponseListener)this.adapter).running = running;
				break;
			default:
				((UsbResponseListener)this.adapter).running = running;
		}

		if (running) {
			switch(this.mode) {
				case 0:
					// A fresh latch per start lets this call block until whatever holds pending
					// counts it down. An interrupt ends the wait early and is not rethrown.
					this.pending = new CountDownLatch(1);
					(new Thread((UsbResponseListener)this.adapter)).start();

					try {
						((CountDownLatch)this.pending).await();
					} catch (final InterruptedException e) {
					}
					break;
				default:
					this.pending = new CountDownLatch(1);
					(new Thread((UsbResponseListener)this.adapter)).start();

					try {
						((CountDownLatch)this.pending).await();
					} catch (final InterruptedException e) {
					}
			}
		}

	}

	public void refreshItems() {
		View root = (View)this.invoice;
		FragmentActivity host = (FragmentActivity)this.insurance;
		LanbeVelRowBinder binder = (LanbeVelRowBinder)this.pending;
		// Copies the binder's rows so the background task gets a snapshot that later changes to
		// binder.rows do not affect.
		ArrayList rows = binder != null ? new ArrayList(binder.rows) : new ArrayList();
		Future future = ((ExecutorService)this.executor).submit(new androidx.work.impl.CounterTypeRefreshTask(this, rows, root, host, 3));
		((CopyOnWriteArrayList)this.futures).add(future);
	}

	/**
	 * When both values are known the field binds
	 * immediately; otherwise they are loaded on the executor.
	 */
	public void updateLanbeVelLayout(boolean visible, Long startNumber, Boolean locked) {
		// A layout without the start-number container skips the visibility change, but binding
		// still goes ahead.
		View layout = ((View)this.invoice).findViewById(R.id.fiscal_counter_start_number_layout);
		if (layout != null) {
			layout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		if (visible) {
			// Nothing is bound while the layout is hidden.
			if (startNumber != null && locked != null) {
				this.bindLanbeVelField((View)this.invoice, startNumber, locked);
			} else {
				View root = (View)this.invoice;
				FragmentActivity host = (FragmentActivity)this.insurance;
				Future future = ((ExecutorService)this.executor).submit(new ViewStateRunnable(this, root, host, 1));
				((CopyOnWriteArrayList)this.futures).add(future);
			}
		}

	}

	@Override
	public void onPaymentTypeSelected(final PaymentType paymentType) {
		// Re-reads the rows from the database instead of using the invoice's cached list, then
		// removes only the first row whose type matches the selected one.
		ArrayList paymentTypes = InvoicePaymentType.queryInvoicePaymentTypesForInvoice(((Invoice)this.invoice).id);
		int index = 0;

		for(int size = paymentTypes.size(); index < size; ++index) {
			InvoicePaymentType invoicePaymentType = (InvoicePaymentType)paymentTypes.get(index);
			if (invoicePaymentType.payment_type_id.equals(paymentType.id)) {
				this.removePaymentType(invoicePaymentType);
				break;
			}
		}

	}

	public void saveInvoiceFields() {
		InvoiceVetInsurance insurance = (InvoiceVetInsurance)this.insurance;
		FinishInvoiceActivity activity = (FinishInvoiceActivity)this.activity;
		Invoice invoice = (Invoice)this.invoice;
		// Form text is copied only for an editable invoice that still has its activity. Nothing is
		// saved here, and later save calls write it.
		if (invoice != null && invoice.isEditable() && activity != null) {
			// With vet insurance on, the Note field is skipped. When an insurance record is
			// present, the note is taken from the work-order field below instead.
			if (!ConfigStore.getBoolean("vet_insurance_use")) {
				invoice.note = ViewUtil.getActivityText(activity, R.id.Note);
			}

			invoice.order_number = ViewUtil.getActivityText(activity, R.id.orderNumber);
			invoice.acVKRInvoiceNumber = ViewUtil.getActivityText(activity, R.id.editTextVkrInvoiceNumber);
			invoice.acVKRSetNumber = ViewUtil.getActivityText(activity, R.id.editTextVkrSetNumber);
			invoice.acVKRSerialNumber = ViewUtil.getActivityText(activity, R.id.editTextVkrSerialNumber);
			invoice.paragon_invoice_number = ViewUtil.getActivityText(activity, R.id.editTextParagonInvoiceNumber);
			if (insurance != null) {
				insurance.insurance_name = ViewUtil.getActivityText(activity, R.id.insuranceName);
				insurance.insurance_policy_number = ViewUtil.getActivityText(activity, R.id.insurancePolicyNumber);
				invoice.note = ViewUtil.getActivityText(activity, R.id.editTextWorkOrder);
			}

		}
	}

	public void bindLanbeVelField(View root, Long startNumber, boolean locked) {
		EditText input = (EditText)root.findViewById(R.id.fiscal_counter_start_number);
		if (input != null) {
			// The old watcher is detached before setText, so filling the field in code does not
			// fire the previous watcher. The new one is attached last.
			if (this.startNumberWatcher != null) {
				input.removeTextChangedListener(this.startNumberWatcher);
			}

			// Null, zero and negative starts show as an empty field.
			if (startNumber != null && startNumber > 0L) {
				input.setText(String.valueOf(startNumber));
			} else {
				input.setText("");
			}

			// A locked counter shows its value but cannot be edited.
			input.setEnabled(!locked);
			input.setOnFocusChangeListener(new FocusChangeListener(this, 3));
			this.adapter = new DelayedRunnable(this, 9);
			this.startNumberWatcher = new MultiTextWatcher(this, 4);
			input.addTextChangedListener(this.startNumberWatcher);
		}
	}

	public void applyDiscount(MoneyAmount discountFactor) {
		InvoiceCalculator calculator = (InvoiceCalculator)this.helper;
		Invoice invoice = (Invoice)this.invoice;
		if (this.isEditable()) {
			// Clamps the factor into [0, 1]: for example, -0.1 becomes 0 and 1.2 becomes 1. Null
			// means "no invoice discount".
			if (discountFactor != null && discountFactor.isNegative()) {
				discountFactor = MoneyAmount.ZERO;
			} else if (discountFactor != null && discountFactor.isGreaterThan(1)) {
				discountFactor = MoneyAmount.ONE;
			}

			// First pass: validates every item before anything changes, so a rejected discount
			// leaves the invoice untouched. When the factor is null, each item's own
			// discount_factor is used for the check.
			ArrayList items = invoice.getInvoiceItems();
			int itemCount = items.size();

			for(int index = 0; index < itemCount; ++index) {
				InvoiceItem item = (InvoiceItem)items.get(index);
				MoneyAmount discountedPrice;
				if (discountFactor != null) {
					discountedPrice = item.original_price_with_tax.multiply(MoneyAmount.ONE.subtract(discountFactor));
				} else {
					discountedPrice = item.original_price_with_tax.multiply(MoneyAmount.ONE.subtract(item.discount_factor));
				}

				MoneyAmount commissionPrice = item.original_price_commission;
				// Stops at the first item that would sell below its commission price. For example,
				// an original price of 10 with factor 0.3 gives 7, which is below a commission
				// price of 8, so a toast shows and nothing is saved.
				if (commissionPrice != null && discountedPrice.isLessThan(commissionPrice)) {
					ViewUtil.showLongToastText(item.product_name + ": " + ((FinishInvoiceActivity)this.activity).getString(R.string.toast_commision_price_warning3) + FormatUtils.formatMoneyWithCurrency(item.original_price_commission) + "!");
					return;
				}
			}

			// Set only after every item passed the check.
			invoice.discount_factor = discountFactor;

			// Second pass: applies the factor to each item, or zero when the factor is null, and
			// saves each item. If an item fails, the error is logged and shown, but earlier items
			// stay saved and the invoice is still recalculated below.
			try {
				ArrayList itemsToUpdate = invoice.getInvoiceItems();
				int updateCount = itemsToUpdate.size();

				for(int index = 0; index < updateCount; ++index) {
					InvoiceItem item = (InvoiceItem)itemsToUpdate.get(index);
					if (discountFactor != null) {
						calculator.applyDiscount(item, discountFactor);
					} else {
						calculator.applyDiscount(item, MoneyAmount.ZERO);
					}

					item.save();
				}
			} catch (CloudJsonException e) {
				Log.errorWithException("FinishInvoiceViewModel", "error changing invoice discount (error on invoice item)", e);
				ViewUtil.showShortToastMessage(e.getLocalizedMessage());
			}

			// Recalculates totals after the item changes, then saves and refreshes the discount,
			// total and to-pay views in that order.
			calculator.recalculateInvoice(invoice, true);
			invoice.saveAndCommit();
			this.updateDiscountView();
			this.updateTotalView();
			this.updateToPayView();
		}
	}

	public void setMoveSubjectPartner(Long partnerId) {
		FinishInvoiceActivity activity = (FinishInvoiceActivity)this.activity;
		Invoice invoice = (Invoice)this.invoice;
		if (this.isEditable()) {
			// currentSubject is read before the next block, so a subject created there still
			// counts as absent below. With a null partnerId that path only clears the shown name.
			MoveSubject currentSubject = invoice.getInvoiceSubject();
			MoveSubject subject;
			// Turns a stored partner id that has no subject yet into a subject. Its uid is
			// regenerated when missing or when another subject already uses it.
			if (currentSubject == null && invoice.partner_id != null) {
				subject = MoveSubject.from(invoice, Partner.get(invoice.partner_id.longValue()));
				if (subject.move_subject_uid != null) {
					Entity existing = MoveSubject.getMoveSubjectByUid(subject.move_subject_uid);
					if (existing != null) {
						subject.move_subject_uid = MoveSubject.generateUniqueUid();
					}
				} else {
					subject.move_subject_uid = MoveSubject.generateUniqueUid();
				}

				invoice.setAndSaveMoveSubject(subject);
			}

			// Clearing the partner removes the subject, the shown name and any discount.
			if (partnerId == null && currentSubject != null) {
				invoice.setAndSaveMoveSubject((MoveSubject)null);
				activity.setPartnerName((String)null);
				this.clearDiscount();
			} else if (partnerId != null) {
				Partner partner = Partner.get(partnerId.longValue());
				subject = MoveSubject.from(invoice, partner);
				if (subject.move_subject_uid != null) {
					Entity existing = MoveSubject.getMoveSubjectByUid(subject.move_subject_uid);
					// A uid clash only matters when the existing record is a different subject,
					// which means the ids differ or this subject is unsaved.
					if (existing != null && (subject.id == null || !subject.id.equals(existing.id))) {
						subject.move_subject_uid = MoveSubject.generateUniqueUid();
					}
				} else {
					subject.move_subject_uid = MoveSubject.generateUniqueUid();
				}

				// Saves only when the subject differs from the current one, so choosing the same
				// partner again writes nothing.
				if (!subject.equals(currentSubject)) {
					invoice.setAndSaveMoveSubject(subject);
				}

				activity.setPartnerName(subject.toString());
				// A positive partner margin becomes the invoice discount factor through
				// applyDiscount, with its clamping and commission check. A missing or zero margin
				// clears the discount.
				if (partner.margin != null && partner.margin.isGreaterThan(0)) {
					this.applyDiscount(partner.margin);
				} else {
					this.clearDiscount();
				}
			} else {
				activity.setPartnerName((String)null);
			}

		}
	}

	public void setUser(User user, boolean notifyActivity) {
		FinishInvoiceActivity activity = (FinishInvoiceActivity)this.activity;
		if (this.isEditable()) {
			// The session user is set even when user is null, but the invoice's user_id changes
			// only for a non-null user.
			PrinterSession.setUser(user);
			if (user != null) {
				((Invoice)this.invoice).user_id = user.id;
				((Invoice)this.invoice).saveAndCommit();
			}

			if (notifyActivity) {
				activity.toggleCashierPanel();
			}

			// The selection is made through the adapter held by activity.viewModel, at the index
			// that this model's user adapter reports.
			int position = ((RecordListAdapter)this.futures).indexOfUser(user);
			String userText = user != null ? user.toString() : null;
			if (!activity.isPhone()) {
				ViewUtil.setActivityText(activity, R.id.buttonUser, userText);
			}

			RecordListAdapter userAdapter = (RecordListAdapter)activity.viewModel.futures;
			((SelectionState)userAdapter.sourceList).selectAt(position, userAdapter, (List)userAdapter.items);
		}
	}

	/**
	 * Payment runs in stages, and each stage either stops or falls through. First, remaining
	 * becomes the total minus every stored payment, and cash payments are summed separately. Any
	 * part of the insurance amount not yet covered by its payment type is then added as a payment.
	 * If money is still owed, one payment is added for it and the method ends without fiscalizing.
	 * Otherwise the license, journal and year-end guards run before obvimex or the external
	 * card payment starts.
	 */
	public void checkAndStartPayment(boolean skipPaywiser, boolean startPaywiser) {
		FinishInvoiceActivity activity = (FinishInvoiceActivity)this.activity;
		Invoice invoice = (Invoice)this.invoice;
		// Without an invoice nothing can be checked, so the method logs and returns before
		// touching the activity.
		if (invoice == null) {
			Log.println(5, "FinishInvoiceViewModel", "checkAndStartPaymentTask skipped: invoice missing");
			return;
		}

		if (this.isEditable()) {
			InvoiceVetInsurance insurance = (InvoiceVetInsurance)this.insurance;
			// A null payment list or a null total skips every stage and ends at the closing log
			// line.
			if (invoice.getPaymentTypes() != null) {
				MoneyAmount remaining = invoice.total_amount_with_tax;
				if (remaining != null) {
					MoneyAmount cashAmount = MoneyAmount.ZERO;
					((InvoiceCalculator)this.helper).updateInsuranceAmount(invoice, insurance);
					PaymentType insurancePaymentType;
					if (ConfigStore.getString("vet_insurance_payment_type") != null) {
						insurancePaymentType = (new PaymentType()).get(ConfigStore.getString("vet_insurance_payment_type"));
					} else {
						insurancePaymentType = null;
					}

					MoneyAmount insuranceRemaining;
					// Starts from the positive insurance amount, or zero, and then takes off
					// whatever the insurance payment type has already covered.
					if (insurance != null && insurance.insurance_amount != null && insurance.insurance_amount.isGreaterThan(MoneyAmount.ZERO)) {
						insuranceRemaining = insurance.insurance_amount;
					} else {
						insuranceRemaining = MoneyAmount.ZERO;
					}

					ArrayList<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
					int size = paymentTypes.size();

					// Skips entries with no amount. An entry whose payment type cannot be resolved
					// still reduces remaining but counts toward neither the cash sum nor the
					// insurance sum.
					for(int index = 0; index < size; ++index) {
						InvoicePaymentType invoicePaymentType = paymentTypes.get(index);
						if (invoicePaymentType == null || invoicePaymentType.amount == null) {
							continue;
						}

						remaining = remaining.subtract(invoicePaymentType.amount);
						PaymentType paymentType = PaymentType.getIfPresent(invoicePaymentType.payment_type_id);
						if (paymentType == null) {
							continue;
						}

						if (paymentType.payment_method == PaymentMethod3.CASH) {
							cashAmount = cashAmount.add(invoicePaymentType.amount);
						}

						if (paymentType.equals(insurancePaymentType)) {
							insuranceRemaining = insuranceRemaining.subtract(invoicePaymentType.amount);
						}
					}

					// Tops up the insurance share. For example, insurance of 30 with 10 already
					// paid by the insurance type adds a payment of 20, and remaining drops by 20.
					if (insurancePaymentType != null && insuranceRemaining.isGreaterThan(MoneyAmount.ZERO)) {
						invoice.addPaymentType(insurancePaymentType, insuranceRemaining, false).saveAndCommit();
						remaining = remaining.subtract(insuranceRemaining);
					}

					// The ternary binds looser than &&. A zero-price invoice with no payments
					// continues while remaining is at least 0; otherwise the test is remaining
					// above 0.0001, which ignores rounding leftovers. For example, a total of 50
					// with 20 paid leaves 30, which gets added as one payment of the preferred
					// type or of the first cash type.
					if (FiscalConfig.isZeroPriceAllowed() && invoice.getPaymentTypes().size() == 0 ? remaining.isAtLeast(MoneyAmount.ZERO) : remaining.isGreaterThan(0.0001D)) {
						String preferredCode = ConfigStore.getString("preferred_payment_type");
						PaymentType preferredType = TextUtils.isEmpty(preferredCode) ? null : PaymentType.getByCode(preferredCode);
						if (preferredType != null) {
							InvoicePaymentType added = invoice.addPaymentType(preferredType, remaining, false);
							added.saveAndCommit();
							activity.addPaymentPart(added, true);
						} else {
							InvoicePaymentType added = invoice.addPaymentType(PaymentType.getFirstByMethod(PaymentMethod3.CASH), remaining, false);
							added.saveAndCommit();
							activity.addPaymentPart(added, true);
						}
					} else {
						// Goes ahead when the payments match the total within 0.0001, or when the
						// cash taken can cover the overpayment as change. For example, cash of 100
						// with remaining -20 gives 80, so it goes ahead. A card-only overpayment
						// of 20 gives -20 and goes to the adjustment branch below.
						if (!remaining.isLessThan(-0.0001D) || !cashAmount.add(remaining).isNegative()) {
							// A configured monthly limit blocks new invoices once the current
							// month's invoice count reaches it.
							Integer monthlyLimit = com.bumptech.glide.QueryHelpers.L("license_invoice_monthly_count");
							if (monthlyLimit != null) {
								// count invoices of the current calendar month
								Calendar calendar = Calendar.getInstance();
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								// Sets the start to the first day of the current month at
								// 00:00:00.000.
								calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
								Date monthStart = calendar.getTime();
								// Moves to the first day of the next month and steps back 1 ms,
								// which gives the last millisecond of this month. For December the
								// month index 12 rolls into January of the next year, because
								// Calendar is lenient.
								calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, 1);
								calendar.add(Calendar.MILLISECOND, -1);
								Date monthEnd = calendar.getTime();
								if (Invoice.queryInvoiceCount(DocumentType2.INVOICE, Boolean.TRUE, null, monthStart, monthEnd, null) >= monthlyLimit.intValue()) {
									MessageDialogFragment.newInstance(activity.getString(R.string.app_name), activity.getString(R.string.licence_warning)).show(activity.getSupportFragmentManager(), "licence_warning");
									return;
								}
							}

							// A missing journal or journal start logs, reports and then falls
							// through to the journal warning dialog below, so no invoice is made.
							Journal openJournal = Journal.getOpenJournal();
							if (openJournal == null) {
								Log.error("FinishInvoiceViewModel", "Strange; missing open journal! Prevent invoice!");
								CrashReporter.reportException(null, "checkNewYear");
							} else if (openJournal.start_uts == null) {
								Log.error("FinishInvoiceViewModel", "Strange; missing journal start_uts! Prevent invoice!");
								CrashReporter.reportException(null, "checkNewYear");
							} else {
								Calendar now = Calendar.getInstance();
								Calendar journalStart = Calendar.getInstance();
								journalStart.setTime(openJournal.start_uts);
								int journalYear = journalStart.get(Calendar.YEAR);
								int currentYear = now.get(Calendar.YEAR);
								// Refuses to fiscalize when the open journal belongs to a
								// different year than the system clock.
								if (journalYear != currentYear) {
									Log.println(5, "FinishInvoiceViewModel", "Journal year and system year are not the same (" + journalYear + " and " + currentYear + ")! Prevent invoice!");
									CrashReporter.reportException(null, "checkNewYear");
								} else {
									Calendar yearEnd = Calendar.getInstance();
									// The cutoff is 23:58:30 on 31 December. After it, invoicing
									// is refused so no invoice lands at the turn of the year.
									yearEnd.set(currentYear, Calendar.DECEMBER, 31, 23, 58, 30);
									if (!now.after(yearEnd)) {
										// If either date check fails, the journal warning dialog
										// is shown instead.
										if (com.bumptech.glide.BillingUtil.isSystemDateAndYearValid(invoice) && com.bumptech.glide.BillingUtil.isInvoiceDateValid(invoice)) {
											// The external card app is used only when all four
											// hold: a payment of the configured code exists, the
											// country is Slovenia, skipPaywiser is false and
											// startPaywiser is true. In every other case
											// fiscalization starts directly.
											if (invoice.getPaymentTypesByPaymentTypeCode(ConfigStore.getString("pay_wiser_payment_type")) == null || FiscalConfig.getCountry() != Country2.SLOVENIA || skipPaywiser || !startPaywiser) {
												// With the payment service bound, fiscalization
												// starts with the print-copy checkbox state.
												// Otherwise a DelayedAction is posted 500 ms later
												// on a Handler for the current thread's looper.
												PaymentBinder binder = activity.paymentBinder;
												if (binder != null) {
													binder.service.startPayment(new FiscalizeResult(invoice, ViewUtil.isActivityChecked(activity, R.id.cbPrintCopy)));
													return;
												}

												new Handler().postDelayed(new DelayedAction(14, activity, invoice), 500L);
												return;
											}

											InvoicePaymentType paywiserPayment = invoice.getPaymentTypesByPaymentTypeCode(ConfigStore.getString("pay_wiser_payment_type"));
											String paywiserPackage = "si.intech.pwminipos";
											PackageManager packageManager = activity.getPackageManager();

											// If the external app is not installed, a dialog is
											// shown and the flow stops.
											try {
												packageManager.getPackageInfo("si.intech.pwminipos", PackageManager.GET_ACTIVITIES);
											} catch (PackageManager.NameNotFoundException e) {
												MessageDialogFragment.newInstance(activity.getString(R.string.app_name), activity.getString(R.string.error_paywiser_not_installed)).show(activity.getSupportFragmentManager(), "paywiser_warning");
												return;
											}

											// Amounts below 0.10 are refused by the dialog below.
											if (paywiserPayment.amount.isAtLeast(new MoneyAmount(0.1D))) {
												PaywiserRequest request = new PaywiserRequest();
												request.transactionId = FormatUtils.randomUuid();
												request.requestType = 1;
												// The amount is sent in cents. For example, 12.34
												// becomes 1234.
												request.amountCents = paywiserPayment.amount.multiply(MoneyAmount.ONE_HUNDRED).intValue();
												request.currency = "EUR";
												request.description = "Payment by invoice: " + invoice.invoice_ref;
												// The random transaction id is saved on the payment
												// before the external app starts.
												paywiserPayment.payment_number = request.transactionId;
												paywiserPayment.save();
												Intent intent = new Intent("android.intent.action.MAIN");
												// The target component depends on this app's own
												// package name, and the request code 1 is passed to
												// startActivityForResult.
												intent.setComponent(ComponentName.unflattenFromString((activity.getPackageName().equals("si.intech.mclanstvo") ? "si.intech.pwminipos.mclanstvo" : paywiserPackage).concat("/si.intech.pwminipos.PaymentTypeActivity")));
												request.printReceipt = false;
												intent.putExtra("PWPaymentRequest", request);
												activity.startActivityForResult(intent, 1);
												return;
											}

											MessageDialogFragment.newInstance(activity.getString(R.string.app_name), activity.getString(R.string.error_paywiser_amount_too_low)).show(activity.getSupportFragmentManager(), "paywiser_warning");
											return;
										}

										MessageDialogFragment.newInstance(activity.getString(R.string.app_name), activity.getString(R.string.new_year_journal_warning)).show(activity.getSupportFragmentManager(), "licence_warning");
										return;
									}

									Log.println(5, "FinishInvoiceViewModel", "Almost midnight! Prevent invoice!");
									CrashReporter.reportException(null, "checkNewYear");
								}
							}

							// Reached after any of the journal or clock guards above, so each of
							// them shows the same dialog.
							MessageDialogFragment.newInstance(activity.getString(R.string.app_name), activity.getString(R.string.new_year_journal_warning)).show(activity.getSupportFragmentManager(), "licence_warning");
							return;
						}

						// An overpayment that cash cannot cover is folded into a single payment by
						// adding the negative remaining to it. For example, one card payment of
						// 120 on a total of 100 becomes 100. With two or more payments the user
						// only gets a toast.
						if (invoice.getPaymentTypes().size() == 1) {
							invoice.getPaymentTypes().get(0).amount = invoice.getPaymentTypes().get(0).amount.add(remaining);
							invoice.getPaymentTypes().get(0).saveAndCommit();
							activity.addPaymentPart(invoice.getPaymentTypes().get(0), true);
						} else {
							ViewUtil.showShortToast(R.string.toast_amount_overpaid);
						}
					}
				}
			}

			// Reached whenever no earlier return happened: when the total or payments were
			// missing, when an owed amount was just added, or after an overpayment adjustment or
			// toast.
			Log.println(3, "FinishInvoiceViewModel", "payment method check not passed");
		}
	}

	public void finishInvoice(boolean printCopy) {
		if (this.isEditable()) {
			// Form fields are copied into the invoice before the background save, so they are
			// included in it.
			this.saveInvoiceFields();
			InvoiceObvimexTask task = new InvoiceObvimexTask(this, printCopy, 4);
			FinishInvoiceActivity activity = (FinishInvoiceActivity)this.activity;
			if (activity != null) {
				UiTaskRunner.INSTANCE.executeBackground(activity, new TaggedAction(this, 3), new InvoiceSavedCallback(this, task, activity), new ItemHelper(13));
			}
		}

	}

	public boolean isEditable() {
		// True when there is no invoice, when the invoice is editable, or while
		// PaymentService.busy is set.
		return ((Invoice)this.invoice) == null || ((Invoice)this.invoice).isEditable() || PaymentService.busy;
	}

	/**
	 * Mode 5 returns the IKOF code (MD5 of the RSA signature over the "|"-joined fields),
	 * otherwise the ZOI code (MD5 of the RSA signature over the concatenated fields).
	 */
	public String computeSignature() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		switch(this.mode) {
			case 5: {
				Signature signature = Signature.getInstance("SHA256withRSA");
				signature.initSign((PrivateKey)this.pending);
				String taxNumber = (String)this.invoice;
				Date issueDate = (Date)this.activity;
				// IKOF payload: the tax number, the issue date in XmlUtil's ISO format, then the
				// five string fields in field order, all joined with "|".
				String toHash = taxNumber + "|" + XmlUtil.isoDateTimeFormat.format(issueDate) + "|" + (String)this.insurance + "|" + (String)this.helper + "|" + (String)this.executor + "|" + (String)this.futures + "|" + (String)this.adapter;
				Log.println(3, "IKOFCreator", "To hash: ".concat(toHash));
				// getBytes() with no argument uses the platform default charset.
				signature.update(toHash.getBytes());
				byte[] signed = signature.sign();
				String signatureHex = ByteArray.of(signed).hex();
				Log.println(3, "IKOFCreator", "The IIC signature is: " + signatureHex);
				// The returned code is the hex MD5 of the raw signature bytes, not of the payload.
				String iic = ByteArray.of(MessageDigest.getInstance("MD5").digest(signed)).hex();
				Log.println(3, "IKOFCreator", "The IIC signature is: " + signatureHex);
				return iic;
			}
			default: {
				Signature signature = Signature.getInstance("SHA256withRSA");
				signature.initSign((PrivateKey)this.pending);
				String taxNumber = (String)this.activity;
				DateFormat dateFormat = (SimpleDateFormat)this.invoice;
				Date issueDate = (Date)this.adapter;
				// ZOI payload: tax number, date in the "dd.MM.yyyy HH:mm:ss" format from the
				// mode-7 constructor, invoice number, premise id, device id and amount,
				// concatenated with no separators and encoded as UTF-8.
				String formattedDate = dateFormat.format(issueDate);
				String invoiceNumber = (String)this.insurance;
				String premiseId = (String)this.helper;
				String deviceId = (String)this.executor;
				String amount = (String)this.futures;
				Log.println(3, "ZOICreator", "To hash: ".concat(taxNumber + formattedDate + invoiceNumber + premiseId + deviceId + amount));
				// The date is formatted a second time here. With the same Date and format it gives
				// the same text as the logged payload.
				signature.update((taxNumber + dateFormat.format(issueDate) + invoiceNumber + premiseId + deviceId + amount).getBytes("UTF-8"));
				byte[] signed = signature.sign();
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(signed);
				ByteArray zoi = ByteArray.of(md5.digest());
				Log.println(3, "ZOICreator", "ZOI: " + zoi.hex());
				return zoi.hex();
			}
		}
	}

	public PasswordResetTask createIkofSignature() throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign((PrivateKey)this.pending);
		String taxNumber = (String)this.invoice;
		Date issueDate = (Date)this.activity;
		String toHash = taxNumber + "|" + XmlUtil.isoDateTimeFormat.format(issueDate) + "|" + (String)this.insurance + "|" + (String)this.helper + "|" + (String)this.executor + "|" + (String)this.futures + "|" + (String)this.adapter;
		Log.println(3, "IKOFCreator", "To hash: ".concat(toHash));
		signature.update(toHash.getBytes());
		byte[] signed = signature.sign();
		String signatureHex = ByteArray.of(signed).hex();
		Log.println(3, "IKOFCreator", "The IIC signature is: " + signatureHex);
		String iic = ByteArray.of(MessageDigest.getInstance("MD5").digest(signed)).hex();
		Log.println(3, "IKOFCreator", "The IIC signature is: " + signatureHex);
		// Returns both results: userName holds the hex RSA signature and password holds the hex
		// MD5 of that signature, which is the same code that computeSignature returns in mode 5.
		PasswordResetTask result = new PasswordResetTask();
		result.userName = signatureHex;
		result.password = iic;
		return result;
	}

	public MoneyAmount getRemainingAmount(boolean allowNegative) {
		Invoice invoice = (Invoice)this.invoice;
		MoneyAmount remaining = invoice.total_amount_with_tax;
		InvoiceVetInsurance insurance = (InvoiceVetInsurance)this.insurance;
		PaymentType insurancePaymentType = null;
		if (insurance != null) {
			CursorUtils.getInvoiceCalculator().updateInsuranceAmount(invoice, insurance);
			// Insurance paid by account is taken off the total at once. In any other setup a
			// warning toast is shown and the insurance is not subtracted.
			if (isVetInsurancePaidByAccount()) {
				insurancePaymentType = (new PaymentType()).get(ConfigStore.getString("vet_insurance_payment_type"));
				remaining = remaining.subtract(insurance.insurance_amount);
			} else {
				ViewUtil.showShortToast(R.string.toast_insurance_payment_method_warning);
			}
		}

		ArrayList paymentTypes = invoice.getPaymentTypes();
		int index = 0;

		for(int size = paymentTypes.size(); index < size; ++index) {
			InvoicePaymentType invoicePaymentType = (InvoicePaymentType)paymentTypes.get(index);
			// For the insurance payment type, only the part above the insurance amount counts as
			// paid. For example, a total of 100 with insurance of 30, an insurance payment of 40
			// and cash of 50 gives 70, then 60, then 10.
			if (insurance != null && insurancePaymentType != null && invoicePaymentType.payment_type_id.equals(insurancePaymentType.id) && insurance.insurance_amount.isGreaterThan(MoneyAmount.ZERO)) {
				MoneyAmount overInsurance = invoicePaymentType.amount.subtract(insurance.insurance_amount);
				if (overInsurance.isGreaterThan(MoneyAmount.ZERO)) {
					remaining = remaining.subtract(overInsurance);
				}
			} else {
				remaining = remaining.subtract(invoicePaymentType.amount);
			}
		}

		// A result of zero or below comes back as ZERO unless allowNegative is set, in which case
		// a negative value means change is owed.
		if (remaining.isGreaterThan(0) || allowNegative) {
			return remaining;
		} else {
			return MoneyAmount.ZERO;
		}
	}

	public void hideUndoBar(boolean immediate) {
		ViewPropertyAnimator animator = (ViewPropertyAnimator)this.insurance;
		View bar = (View)this.invoice;
		((Handler)this.helper).removeCallbacks((DeferredTask)this.pending);
		// The pending hide callback was removed just before this, so a scheduled hide cannot run
		// after this call. The immediate path also drops the message and undo token.
		if (immediate) {
			bar.setVisibility(View.GONE);
			bar.setAlpha(0.0F);
			this.adapter = null;
			this.futures = null;
		} else {
			animator.cancel();
			// The fade-out uses the platform's short animation time, and its AnimatorListener
			// takes over once the animation ends.
			animator.alpha(0.0F).setDuration((long)bar.getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new AnimatorListener(this, 5));
		}

	}

	public void saveLanbeVelNumber(int counterId, EditText input, LinearLayout layout, Spinner spinner, Button button) {
		// Parses the number the same way as saveStartNumber: empty or non-numeric text becomes
		// null. The spinner, layout and button are handed to the YearLoader task.
		String text = input.getText().toString();
		Long number;
		if (TextUtils.isEmpty(text)) {
			number = null;
		} else {
			try {
				number = Long.parseLong(text.trim());
			} catch (final NumberFormatException e) {
				number = null;
			}
		}

		FragmentActivity host = (FragmentActivity)this.insurance;
		ConfigFiskalCounterFragment fragment = (ConfigFiskalCounterFragment)this.activity;
		Future future = ((ExecutorService)this.executor).submit(new YearLoader(this, counterId, number, host, fragment, input, layout, spinner, button));
		((CopyOnWriteArrayList)this.futures).add(future);
	}

	public void refreshLanbeVelView() {
		View root = (View)this.invoice;
		// No root view means nothing to refresh, so no task is submitted.
		if (root != null) {
			FragmentActivity host = (FragmentActivity)this.insurance;
			Future future = ((ExecutorService)this.executor).submit(new ViewStateRunnable(this, root, host, 0));
			((CopyOnWriteArrayList)this.futures).add(future);
		}
	}

	public void loadCounterSettings(int counterId, Spinner spinner, EditText input, Button button) {
		// Loading is queued behind any earlier counter task on the same single thread.
		Future future = ((ExecutorService)this.executor).submit(new ReportCallbackTask(this, counterId, spinner, input, button, 1));
		((CopyOnWriteArrayList)this.futures).add(future);
	}

	public void removePaymentType(InvoicePaymentType paymentType) {
		Invoice invoice = (Invoice)this.invoice;
		// An unsaved entry, with a null or 0 id, is replaced by the invoice's first payment that
		// has the same payment method, so the stored row is the one removed. If none matches, the
		// given object is used.
		if (paymentType.id == null || paymentType.id == 0L) {
			// unsaved entry: remove the invoice's payment type with the same payment method
			Iterator iterator = invoice.getPaymentTypes().iterator();

			while(iterator.hasNext()) {
				InvoicePaymentType candidate = (InvoicePaymentType)iterator.next();
				if (candidate.getPaymentMethod() == paymentType.getPaymentMethod()) {
					paymentType = candidate;
					break;
				}
			}
		}

		// Removes the entry from the invoice list, the activity and the database in that order,
		// then resets the adapter from the list that is left.
		invoice.getPaymentTypes().remove(paymentType);
		((FinishInvoiceActivity)this.activity).removePaymentPart(paymentType.payment_type_id);
		paymentType.deleteAndCommit();
		((ConfigurableListAdapter)this.adapter).setItems(invoice.getPaymentTypes());
	}

	public void clearDiscount() {
		Invoice invoice = (Invoice)this.invoice;
		if (this.isEditable()) {
			// Only the invoice factor is cleared, and item-level discounts are left for
			// recalculateInvoice to resolve.
			invoice.discount_factor = null;
			((InvoiceCalculator)this.helper).recalculateInvoice(invoice, true);
			invoice.saveAndCommit();
			this.updateDiscountView();
			this.updateTotalView();
			this.updateToPayView();
		}
	}

	/** Connects to the USB device if needed and sends the data on a background thread. */
	public void connectFiscalDevice(byte[] data, UsbManager manager) {
		try {
			switch(this.mode) {
				case 0: {
					UsbDevice device = (UsbDevice)this.invoice;
					UsbInterface usbInterface = (UsbInterface)this.insurance;
					// The connection is rebuilt if any of the interface, the two endpoints or the
					// connection is missing. An existing connection is released and closed first,
					// and the worker flag is cleared.
					if (usbInterface == null || (UsbEndpoint)this.helper == null || (UsbEndpoint)this.executor == null || (UsbDeviceConnection)this.futures == null) {
						UsbDeviceConnection oldConnection = (UsbDeviceConnection)this.futures;
						if (oldConnection != null) {
							if (oldConnection != null) {
								oldConnection.releaseInterface(usbInterface);
								((UsbDeviceConnection)this.futures).close();
							}

							this.insurance = null;
							this.helper = null;
							this.executor = null;
							this.futures = null;
							this.startWorker(false);
						}

						Logger.debug("connecting to usb device: %s", device);
						Logger.debug("detecting interface...");

						connect: {
							// Takes the first interface of class 10. If that interface lacks a
							// bulk IN or bulk OUT endpoint, the method throws instead of trying
							// later interfaces.
							for(int interfaceIndex = 0; interfaceIndex < device.getInterfaceCount(); ++interfaceIndex) {
								UsbInterface candidate = device.getInterface(interfaceIndex);
								if (candidate.getInterfaceClass() == 10) {
									Logger.debug("interface detected %s", candidate);
									this.insurance = candidate;
									Logger.debug("detecting input endpoint...");

									for(int inputIndex = 0; inputIndex < candidate.getEndpointCount(); ++inputIndex) {
										UsbEndpoint inputEndpoint = candidate.getEndpoint(inputIndex);
										// Type 2 with direction 128 is a bulk IN endpoint, and
										// type 2 with direction 0 below is bulk OUT.
										if (inputEndpoint.getType() == 2 && inputEndpoint.getDirection() == 128) {
											Logger.debug("input endpoint detected %s", inputEndpoint);
											this.helper = inputEndpoint;
											UsbInterface detected = (UsbInterface)this.insurance;
											Logger.debug("detecting output endpoint...");

											for(int outputIndex = 0; outputIndex < detected.getEndpointCount(); ++outputIndex) {
												UsbEndpoint outputEndpoint = detected.getEndpoint(outputIndex);
												if (outputEndpoint.getType() == 2 && outputEndpoint.getDirection() == 0) {
													Logger.debug("output endpoint detected %s", outputEndpoint);
													this.executor = outputEndpoint;
													// The interface is claimed with force true, which
													// lets Android detach a kernel driver, and then
													// startWorker(true) blocks until its latch is
													// released.
													UsbDeviceConnection connection = manager.openDevice(device);
													this.futures = connection;
													connection.claimInterface((UsbInterface)this.insurance, true);
													this.startWorker(true);
													break connect;
												}
											}

											throw new FiscalException("Output endpoint not found");
										}
									}

									throw new FiscalException("Input endpoint not found");
								}
							}

							throw new FiscalException("Interface not found");
						}
					}

					// Each send runs on its own new thread, so this method returns before the data
					// is written.
					DispatchTask task = new DispatchTask(0);
					task.value = ByteArray.of(data);
					task.instance = this;
					new Thread(task).start();
					return;
				}
				default: {
					UsbDevice device = (UsbDevice)this.invoice;
					UsbInterface usbInterface = (UsbInterface)this.insurance;
					if (usbInterface == null || (UsbEndpoint)this.helper == null || (UsbEndpoint)this.executor == null || (UsbDeviceConnection)this.futures == null) {
						UsbDeviceConnection oldConnection = (UsbDeviceConnection)this.futures;
						if (oldConnection != null) {
							if (oldConnection != null) {
								oldConnection.releaseInterface(usbInterface);
								((UsbDeviceConnection)this.futures).close();
							}

							this.insurance = null;
							this.helper = null;
							this.executor = null;
							this.futures = null;
							this.startWorker(false);
						}

						Logger.debug("connecting to usb device: %s", device);
						Logger.debug("detecting interface...");

						connect: {
							for(int interfaceIndex = 0; interfaceIndex < device.getInterfaceCount(); ++interfaceIndex) {
								UsbInterface candidate = device.getInterface(interfaceIndex);
								// Same connection steps as mode 0, but it looks for a
								// vendor-specific interface of class 255 and first logs every
								// endpoint's type and direction.
								if (candidate.getInterfaceClass() == 255) {
									Logger.debug("interface detected %s", candidate);
									this.insurance = candidate;
									Logger.debug("detecting endpoints...");

									for(int endpointIndex = 0; endpointIndex < candidate.getEndpointCount(); ++endpointIndex) {
										UsbEndpoint endpoint = candidate.getEndpoint(endpointIndex);
										Object[] details = new Object[]{endpoint, endpoint.getType(), endpoint.getDirection()};
										Logger.debug("endpoint detected %s type: %s direction: %s", details);
									}

									UsbInterface detected = (UsbInterface)this.insurance;
									Logger.debug("detecting input endpoint...");

									for(int inputIndex = 0; inputIndex < detected.getEndpointCount(); ++inputIndex) {
										UsbEndpoint inputEndpoint = detected.getEndpoint(inputIndex);
										if (inputEndpoint.getType() == 2 && inputEndpoint.getDirection() == 128) {
											Logger.debug("input endpoint detected %s", inputEndpoint);
											this.helper = inputEndpoint;
											UsbInterface current = (UsbInterface)this.insurance;
											Logger.debug("detecting output endpoint...");

											for(int outputIndex = 0; outputIndex < current.getEndpointCount(); ++outputIndex) {
												UsbEndpoint outputEndpoint = current.getEndpoint(outputIndex);
												if (outputEndpoint.getType() == 2 && outputEndpoint.getDirection() == 0) {
													Logger.debug("output endpoint detected %s", outputEndpoint);
													this.executor = outputEndpoint;
													UsbDeviceConnection connection = manager.openDevice(device);
													this.futures = connection;
													// After claiming the interface, four vendor control
													// transfers are sent before the worker starts.
													connection.claimInterface((UsbInterface)this.insurance, true);
													((UsbDeviceConnection)this.futures).controlTransfer(64, 0, 0, 0, (byte[])null, 0, 0);
													((UsbDeviceConnection)this.futures).controlTransfer(64, 0, 1, 0, (byte[])null, 0, 0);
													((UsbDeviceConnection)this.futures).controlTransfer(64, 0, 2, 0, (byte[])null, 0, 0);
													((UsbDeviceConnection)this.futures).controlTransfer(64, 3, 26, 0, (byte[])null, 0, 0);
													this.startWorker(true);
													break connect;
												}
											}

											throw new PrinterIoException("Output endpoint not found");
										}
									}

									throw new PrinterIoException("Input endpoint not found");
								}
							}

							throw new PrinterIoException("Interface not found");
						}
					}

					DispatchTask task = new DispatchTask(15);
					task.value = ByteArray.of(data);
					task.instance = this;
					new Thread(task).start();
					return;
				}
			}
		} catch (Throwable thrown) {
			// Rethrows FiscalException, PrinterIoException or any other throwable unchanged and
			// without wrapping.
			throw sneakyThrow(thrown);
		}
	}

	public void updateDiscountView() {
		FinishInvoiceActivity activity = (FinishInvoiceActivity)this.activity;
		Invoice invoice = (Invoice)this.invoice;
		// A null or zero factor hides the discount container (8 is View.GONE). A positive factor
		// is shown as a percentage, the factor times 100 followed by "%".
		if (invoice.discount_factor != null && invoice.discount_factor.isGreaterThan(MoneyAmount.ZERO)) {
			String discountText = invoice.discount_factor.multiply(MoneyAmount.ONE_HUNDRED).toPlainString() + "%";
			ViewUtil.setActivityText(activity, R.id.textDiscount, discountText);
			ViewUtil.setActivityText(activity, R.id.textDiscountScreen, discountText);
			ViewUtil.setActivityVisibility(activity, R.id.discount_container, 0);
		} else {
			ViewUtil.setActivityText(activity, R.id.textDiscount, (String)null);
			ViewUtil.setActivityText(activity, R.id.textDiscountScreen, (String)null);
			ViewUtil.setActivityVisibility(activity, R.id.discount_container, 8);
		}

	}

	public void updateToPayView() {
		// Asks for a signed remainder, so a negative result switches the label to change while the
		// same amount text is shown.
		MoneyAmount remaining = this.getRemainingAmount(true);
		String amountText = FormatUtils.formatMoney(remaining) + Currency.getDefaultCurrencySign();
		boolean isChange = remaining.isNegative();
		FinishInvoiceActivity activity = (FinishInvoiceActivity)this.activity;
		if (!isChange) {
			ViewUtil.setActivityText(activity, R.id.textViewPaid, activity.getString(R.string.label_to_pay));
			ViewUtil.setActivityText(activity, R.id.textViewPaidAmount, amountText);
		} else {
			ViewUtil.setActivityText(activity, R.id.textViewPaid, activity.getString(R.string.label_pay_change));
			ViewUtil.setActivityText(activity, R.id.textViewPaidAmount, amountText);
		}

	}

	public void updateTotalView() {
		MoneyAmount total = ((Invoice)this.invoice).total_amount_with_tax;
		// A null total shows as zero without any insurance deduction. Otherwise the insurance
		// amount is taken off, so a total of 100 with insurance of 30 shows 70.
		if (total == null) {
			total = MoneyAmount.ZERO;
		} else {
			InvoiceVetInsurance insurance = (InvoiceVetInsurance)this.insurance;
			if (insurance != null) {
				total = total.subtract(insurance.insurance_amount);
			}
		}

		FinishInvoiceActivity activity = (FinishInvoiceActivity)this.activity;
		String totalText = FormatUtils.formatMoneyWithCurrency(total);
		ViewUtil.setActivityText(activity, R.id.textViewTotal, totalText);
	}

	public void showUndoBar(boolean immediate, CharSequence message, UndoToken token) {
		ViewPropertyAnimator animator = (ViewPropertyAnimator)this.insurance;
		// Stores the token and message for later and resets the hide timer to undobar_hide_delay,
		// so showing the bar again pushes back its automatic hide.
		this.futures = token;
		this.adapter = message;
		((TextView)this.activity).setText(message);
		Handler handler = (Handler)this.helper;
		DeferredTask hideTask = (DeferredTask)this.pending;
		handler.removeCallbacks(hideTask);
		View bar = (View)this.invoice;
		handler.postDelayed(hideTask, (long)bar.getResources().getInteger(R.integer.undobar_hide_delay));
		bar.setVisibility(View.VISIBLE);
		// immediate sets full opacity at once. Otherwise any running fade is cancelled and the bar
		// fades in with the listener cleared, so the listener set by hideUndoBar does not run at
		// the end.
		if (immediate) {
			bar.setAlpha(1.0F);
		} else {
			animator.cancel();
			animator.alpha(1.0F).setDuration((long)bar.getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
		}

	}

	public void updateInsuranceView() {
		InvoiceVetInsurance insurance = (InvoiceVetInsurance)this.insurance;
		// insurance must be non-null here. A positive factor is shown as a percent without
		// trailing zeros, so 0.25 shows "25", and the container becomes visible (0 is
		// View.VISIBLE).
		if (insurance.insurance_factor.isGreaterThan(MoneyAmount.ZERO)) {
			String factorText = insurance.insurance_factor.multiply(MoneyAmount.ONE_HUNDRED).stripTrailingZeros().toPlainString();
			FinishInvoiceActivity activity = (FinishInvoiceActivity)this.activity;
			ViewUtil.setActivityText(activity, R.id.insuranceFactorExtra, factorText);
			ViewUtil.setActivityText(activity, R.id.insuranceFactor, factorText);
			int visibility;
			if (factorText != null) {
				visibility = 0;
			} else {
				visibility = 8;
			}

			ViewUtil.setActivityVisibility(activity, R.id.insurance_container, visibility);
		} else {
			FinishInvoiceActivity activity = (FinishInvoiceActivity)this.activity;
			ViewUtil.setActivityText(activity, R.id.insuranceFactorExtra, (String)null);
			ViewUtil.setActivityText(activity, R.id.insuranceFactor, (String)null);
			ViewUtil.setActivityVisibility(activity, R.id.insurance_container, 8);
		}

	}

	/** Rethrows any throwable, including checked ones, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable leaves unchanged. The
		// RuntimeException return type lets callers write "throw sneakyThrow(...)".
		throw (T)thrown;
	}
}
