/*
 * Shows and edits the header of one invoice obtained from the host activity: partner, paid and
 * delivered switches, delivery date, number, note and, for cash receipts, the payment method.
 * bindViews fills the views from the invoice and attaches the click and switch listeners. Those
 * listeners and the dialog callbacks write into the same Invoice object, then call refreshInvoice,
 * which starts a FiscalConfigTask in the background under a new sequence number. onAttach must run
 * before onCreate, because the invoice is read through the listener that onAttach sets. String
 * events arrive only between onStart and onStop.
 */
package app.invoice;

import androidx.activity.result.contract.ActivityResultContracts;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import androidx.activity.result.ActivityResultLauncher;

import app.asynctask.UiTaskRunner;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.dialog.NoteDialogFragment;
import app.dialog.YesNoDialogListener;
import app.enums.DocumentType2;
import app.fiscal2.MoneyAmount;
import app.lanbevel.ui.FiscalConfigTask;
import app.util.WindowInsetsPadding;
import app.product.SpinnerSelectionListener;
import app.product3.ResultDispatcher;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

public class InvoiceDataFragment extends Fragment implements DatePickerDialog.OnDateSetListener, YesNoDialogListener
{
	public final UiTaskRunner executor = UiTaskRunner.INSTANCE;
	/**
	 * refreshInvoice increments this and passes the new value to each FiscalConfigTask;
	 * isActiveFragment returns false when two such numbers differ, for example 3 against 4.
	 */
	public int updateSequence = 0;
	public int pendingSequence = 0;
	/**
	 * Registered in a field initializer, so it exists before the fragment is created, as
	 * registerForActivityResult requires; results go to ResultDispatcher with code 2.
	 */
	public final ActivityResultLauncher partnerPicker =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					new ResultDispatcher(this, 2));
	public Invoice invoice;
	public InvoiceEditListener editListener;
	public TextView partnerView;
	public TextView dateView;
	/**
	 * Restored by id from saved state or set in bindViews to the first offered method; it is used
	 * for cash receipts only.
	 */
	public PaymentType paymentType;

	/**
	 * True only when both numbers match, the fragment is added, and its activity is neither
	 * finishing nor destroyed.
	 */
	public static boolean isActiveFragment(InvoiceDataFragment context, int gen, int sub)
	{
		if (gen != sub || !context.isAdded()) return false;
		Activity activity = context.getActivity();
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}

	@Override
	public final void onDateRangeConfirmed(DialogFragment dialogFragment)
	{
		// Only the note dialog, shown under tag_note, is handled. A null text clears the note and
		// always refreshes. Other text is written and refreshed only when it differs, so
		// confirming an unchanged note starts no task.
		if (dialogFragment.getTag().equals("tag_note"))
		{
			String text = ((NoteDialogFragment) dialogFragment).getNoteText();
			Invoice invoice = this.invoice;
			if (text == null)
			{
				invoice.note = null;
				refreshInvoice(false);
				ViewUtil.setViewText(getView(), R.id.note, this.invoice.note);
			}
			else if (!text.equals(invoice.note))
			{
				this.invoice.note = text;
				refreshInvoice(false);
				ViewUtil.setViewText(getView(), R.id.note, this.invoice.note);
			}
		}
	}

	@Override
	public final void onCancelled(DialogFragment dialogFragment)
	{
	}

	@Override
	public final void onAttach(Context context)
	{
		super.onAttach(context);
		// The host context must implement InvoiceEditListener; otherwise missingInterface is
		// called and editListener stays null.
		try
		{
			editListener = (InvoiceEditListener) context;
		}
		catch (ClassCastException e)
		{
			org.apache.xml.security.stax.ext.ErrorsAndCallbacks.missingInterface(getTargetFragment(), " must implement IInvoiceEditListener");
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// paymentMethod is saved only for cash receipts; when it is absent, Bundle.getLong returns
		// 0, and that 0 is passed to PaymentType.get.
		if (savedInstanceState != null)
		{
			long paymentMethodId = savedInstanceState.getLong("paymentMethod");
			paymentType = PaymentType.get(paymentMethodId);
		}

		invoice = editListener.getInvoice();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_incoming_invoice_data, container, false);
		bindViews(view);

		// From API level VANILLA_ICE_CREAM, the first child of the activity content view gets a
		// WindowInsetsPadding listener, and requestApplyInsets dispatches the insets again so the
		// listener applies at once.
		View root = getActivity().findViewById(android.R.id.content);
		if (root instanceof ViewGroup)
		{
			ViewGroup rootGroup = (ViewGroup) root;
			if (rootGroup.getChildCount() > 0)
			{
				View contentView = rootGroup.getChildAt(0);

				if (contentView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
				{
					contentView.setOnApplyWindowInsetsListener(new WindowInsetsPadding());
					contentView.requestApplyInsets();
				}
			}
		}

		Button close = view.findViewById(R.id.closeButton);
		close.setOnClickListener(new InvoiceDataClickListener(this, 0));

		return view;
	}

	@Override
	public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
	{
		Calendar calendar = Calendar.getInstance();
		// Calendar.set keeps the current time of day. The month is zero-based, as DatePicker
		// supplies it.
		calendar.set(year, month, dayOfMonth);
		// The date is shown in the user's locale date format and stored as the delivery time.
		dateView.setText(DateFormat.getDateFormat(getActivity()).format(calendar.getTime()));
		invoice.delivery_uts = calendar.getTime();
		refreshInvoice(false);
	}

	@Override
	public final void onDetach()
	{
		super.onDetach();
		editListener = null;
	}

	/**
	 * Called on the main thread for String events posted to the default EventBus while the
	 * fragment is started; other strings are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(String text)
	{
		if (text.equals("setPartner"))
		{
			PartnerActivity.launchRegister(partnerPicker, requireContext());
		}
		else if (text.equals("setPaymentType"))
		{
			// The current payment type is added for the full taxed total. paid_amount is then
			// rebuilt as the sum of all payment amounts, with return amounts cleared; for example,
			// 4.00 and 6.00 give 10.00.
			invoice.addPaymentType(paymentType, invoice.total_amount_with_tax, false);

			MoneyAmount total = MoneyAmount.ZERO;
			for (InvoicePaymentType list : invoice.getPaymentTypes())
			{
				list.return_amount = null;
				total = total.add(list.amount);
			}
			invoice.paid_amount = total;
			invoice.is_paid = true;
			refreshInvoice(true);
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle bundle)
	{
		// Only cash receipts save the payment id; bindViews sets paymentType for them.
		if (invoice.invoice_type == DocumentType2.CASH_RECEIPT)
			bundle.putLong("paymentMethod", paymentType.id);
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public final void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public final void onNegative(DialogFragment dialogFragment)
	{
	}

	/**
	 * Does nothing without an invoice; otherwise it runs FiscalConfigTask on the executor's IO
	 * path with the next sequence number.
	 */
	public final void refreshInvoice(boolean refreshGrid)
	{
		if (invoice != null)
		{
			int seq = ++updateSequence;
			FiscalConfigTask task = new FiscalConfigTask(this, refreshGrid, seq, 1);
			executor.executeIo(task);
		}
	}

	public final void bindViews(View rootView)
	{
		View selectPartner = rootView.findViewById(R.id.buttonPartner);
		selectPartner.setOnClickListener(new InvoiceDataClickListener(this, 1));

		partnerView = rootView.findViewById(R.id.partner);
		// The subject recorded for an invoice with an id takes precedence; the partner name is
		// used only when there is no such subject.
		MoveSubject moveSubject = null;
		if (invoice.id != null)
			moveSubject = MoveSubject.queryInvoiceSubjectForInvoice(invoice.id);

		if (moveSubject != null)
		{
			partnerView.setText(moveSubject.name);
		}
		else if (invoice != null && invoice.partner_id != null)
		{
			Partner partner = Partner.get(invoice.partner_id);
			partnerView.setText(partner.name);
		}

		Switch sbPaid = rootView.findViewById(R.id.paid);
		Switch sbDelivered = rootView.findViewById(R.id.delivered);
		TextView note = rootView.findViewById(R.id.note);

		if (invoice != null)
		{
			sbPaid.setChecked(invoice.is_paid);
			sbDelivered.setChecked(invoice.is_delivered);
			note.setText(invoice.note);
		}

		// The listeners are attached after the initial setChecked calls, so filling the switches
		// starts no refresh.
		sbPaid.setOnCheckedChangeListener(new PaidToggleListener(this, 0));
		sbDelivered.setOnCheckedChangeListener(new PaidToggleListener(this, 1));

		View changeDate = rootView.findViewById(R.id.buttonDate);
		changeDate.setOnClickListener(new InvoiceDataClickListener(this, 2));

		dateView = rootView.findViewById(R.id.date);
		if (invoice != null && invoice.delivery_uts != null)
		{
			java.text.DateFormat df = DateFormat.getDateFormat(getActivity());
			dateView.setText(df.format(invoice.delivery_uts));
		}

		TextView numberTextView = rootView.findViewById(R.id.number);
		if (invoice != null && invoice.invoice_num != null)
			numberTextView.setText(String.valueOf(invoice.invoice_num));

		View buttonNote = rootView.findViewById(R.id.buttonNote);
		buttonNote.setOnClickListener(new InvoiceDataClickListener(this, 3));

		if (invoice.invoice_type == DocumentType2.INTERNAL)
			ViewUtil.setViewVisibility(rootView, R.id.layoutPaid, View.GONE);

		// Cash receipts relabel the note as a comment, hide the date and paid rows, and fill the
		// payment method spinner; other types hide the spinner.
		if (invoice.invoice_type != DocumentType2.CASH_RECEIPT)
		{
			ViewUtil.setViewVisibility(rootView, R.id.layout_payment_method, View.GONE);
		}
		else
		{
			TextView noteLabelTextView = rootView.findViewById(R.id.label_note_tv);
			noteLabelTextView.setText(R.string.label_comment);
			ViewUtil.setViewVisibility(rootView, R.id.layout_invoice_date, View.GONE);
			ViewUtil.setViewVisibility(rootView, R.id.layoutPaid, View.GONE);

			ArrayList<PaymentType> paymentMethods = FiscalConfig.getActivePaymentTypes();
			String preferredPaymentType = ConfigStore.getString("preferred_payment_type");

			// With a preferred code set and force_payment_type true, the list holds only that one
			// type.
			if (!TextUtils.isEmpty(preferredPaymentType)
					&& ConfigStore.getBooleanOrDefault("force_payment_type", false))
			{
				paymentMethods.clear();
				paymentMethods.add(PaymentType.getByCode(preferredPaymentType));
			}

			// paymentMethods must be non-empty here, because get(0) throws on an empty list.
			if (paymentType == null)
				paymentType = paymentMethods.get(0);

			ViewUtil.populateObjectSpinner(rootView, R.id.payment_method, getActivity(), paymentMethods.toArray(), paymentType);

			Spinner spinner = rootView.findViewById(R.id.payment_method);
			spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 8));
		}
	}
}
