/*
 * Lets the user split an invoice total across payment types. The stored parts live in
 * storageFragment.paymentTypes, a fragment added under "tagStorage" and found again by that tag
 * after recreation. The activity mirrors each part as a row in layoutPaymentParts, matched by
 * payment_type_id through the row's tag. Checking a type adds the whole remaining amount to that
 * type's part. A numpad confirm applies, merges or removes pendingPart, with editedPart as the
 * part it replaces, and pendingPart must be set before the numpad confirms. Every add or remove
 * refreshes the to-pay and change labels.
 */
package eu.ralsaren.pantheonra.view.bill;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bill.BillPaymentFragment;
import app.bill.PaymentClickListener;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.dialog.NumpadDialogFragment;
import app.dialog.YesNoDialogListener;
import app.fiscal2.MoneyAmount;
import app.layout.RecyclerViewLayouts;
import app.navigation.BaseHelpActivity;
import app.orders.ConfigurableListAdapter;
import app.payment.ui.PaymentTypeListener;
import app.document.scan.DispatchingListener;
import app.util.FormatUtils;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.PaymentType;

import androidx.appcompat.app.ActionBar;


import java.util.ArrayList;
import java.util.Date;

import si.a1.blagajna.R;

import app.enums.PaymentMethod3;

public class BillPaymentActivity extends BaseHelpActivity
	implements YesNoDialogListener, PaymentTypeListener {
	
	public ConfigurableListAdapter methodAdapter;
	/**
	 * Selectable types; forced configuration cuts this list down to one type.
	 */
	public ArrayList<PaymentType> paymentTypes = new ArrayList<>();
	/**
	 * The part the open numpad applies to. It is cleared after every confirm, cancel or negative
	 * answer.
	 */
	public InvoicePaymentType pendingPart = null;
	/**
	 * Stored part being replaced by the numpad. While it is set, an empty or zero entry leaves
	 * every part unchanged.
	 */
	public InvoicePaymentType editedPart = null;

	public BillPaymentFragment storageFragment;
	public static final int DEFAULT_VALUE = 0; 

	@Override
	public void onDateRangeConfirmed(DialogFragment dialog) {
		// Only the numpad dialog is handled; other dialogs fall through untouched.
		if ("tagNumdial".equals(dialog.getTag())) {
			NumpadDialogFragment npdf = (NumpadDialogFragment)dialog;
			MoneyAmount val = null;
			String entered = npdf.getDisplayText();
			// Empty input leaves val null, which is treated below like zero.
			if (!TextUtils.isEmpty(entered)) {
				val = new MoneyAmount(entered);
				
				PaymentType method = PaymentType.get((long) pendingPart.payment_type_id);
				// Non-cash amounts are capped to what is still owed, while cash may exceed it
				// because the excess becomes change. Example: total 100, a stored card part of 30
				// being edited: remaining is 70, adding back 30 gives 100, so an entry of 120 is
				// cut to 100.
				if (method.payment_method != PaymentMethod3.CASH) {
					MoneyAmount paymentPartsTotal = getRemainingAmount(true);
					// The part being replaced is no longer counted: the edited one, or else the
					// stored part that the numpad edits in place.
					final InvoicePaymentType replaced = (editedPart != null) ? editedPart : pendingPart;
					if (storageFragment.paymentTypes.contains(replaced) && (replaced.amount != null)) {
						paymentPartsTotal = paymentPartsTotal.add(replaced.amount);
					}
					// A negative or zero cap becomes zero, so the entry is capped to zero and goes
					// to the removal branch.
					if (!paymentPartsTotal.isGreaterThan(0)) {
						paymentPartsTotal = MoneyAmount.ZERO;
					}
					// Non-cash amounts cannot exceed the remaining amount.
					if (val.isGreaterThan(paymentPartsTotal)) {
						val = paymentPartsTotal;
					}
				}
			}
	
			if ((val == null) || val.isZero()) {
				if (editedPart != null) {
					// Ignore edit.
					editedPart = null;
					pendingPart = null;
					return;
				}
				
				// Remove the whole payment line.
				storageFragment.paymentTypes.remove(pendingPart);
				removePaymentPartView(pendingPart.payment_type_id);
			} else {
				// The amount is set first so that a merge below copies it.
				pendingPart.amount = val;
				// Clear edited part only after the new amount has been set.
				if (editedPart != null) {
					// The replaced part leaves both the list and its row before pendingPart is
					// merged in.
					storageFragment.paymentTypes.remove(editedPart);
					removePaymentPartView(editedPart.payment_type_id);
					editedPart = null;
				}
				// Merge into a stored part of the same payment type, if there is one.
				InvoicePaymentType part = pendingPart;
				InvoicePaymentType existing = null;
				// If pendingPart is itself stored, it already holds the new amount. Otherwise the
				// first stored part of the same type takes that amount.
				if (storageFragment.paymentTypes.contains(part)) {
					existing = part;
				} else {
					for (InvoicePaymentType candidate : storageFragment.paymentTypes) {
						if (candidate.payment_type_id.equals(part.payment_type_id)) {
							existing = candidate;
							break;
						}
					}
					if (existing != null) {
						existing.amount = part.amount;
					}
				}
				if (existing == null) {
					// A new part is stored only with a positive amount; otherwise no row is kept.
					if ((part.amount != null) && part.amount.isGreaterThan(0)) {
						storageFragment.paymentTypes.add(part);
					} else {
						part = null;
					}
				} else if ((existing.amount != null) && existing.amount.isGreaterThan(0)) {
					part = existing;
				} else {
					// A merged part left with no positive amount is dropped.
					storageFragment.paymentTypes.remove(existing);
					part = null;
				}
				// The row is then synced to the outcome, removed by type id or added and updated.
				if (part == null) {
					removePaymentPartView(pendingPart.payment_type_id);
				} else {
					addPaymentPartView(part);
				}
			}
			pendingPart = null;
		}
	}

	@Override
	public void onPaymentTypeSelected(PaymentType method) {
		// Removes the stored part of this payment type.

		for (InvoicePaymentType part : storageFragment.paymentTypes) {
			// Removes the first part of this type and its row. The break is needed, because
			// removing during a for-each would throw ConcurrentModificationException on the next
			// step.
			if (part.payment_type_id.equals(method.id)) {
				storageFragment.paymentTypes.remove(part);
				removePaymentPartView(part.payment_type_id);
				break;
			}
		}
	}

	@Override
	public void onPaymentTypeChecked(PaymentType method, CompoundButton button) {
		// This will add or append something to the payment.

		final MoneyAmount paymentPartsTotal = getRemainingAmount(false);

		if (paymentPartsTotal.isGreaterThan(0)) {

			InvoicePaymentType existing = null;
			for (InvoicePaymentType candidate : storageFragment.paymentTypes) {
				if (candidate.payment_type_id.equals(method.id)) {
					existing = candidate;
					break;
				}
			}
			InvoicePaymentType part = null;
			if (!paymentPartsTotal.isGreaterThan(0)) {
				if (existing != null) {
					storageFragment.paymentTypes.remove(existing);
				}
			} else {
				if (existing == null) {
					part = new InvoicePaymentType();
					part.payment_type_id = method.id;
					part.payment_type_name = method.name;
					part.invoice_id = storageFragment.invoice.id;
					storageFragment.paymentTypes.add(part);
				} else {
					part = existing;
				}
				if (part.amount == null) {
					part.amount = MoneyAmount.ZERO;
				}
				// The whole remaining amount is added to the part. Example: total 50 with a cash
				// part of 20: checking card creates a card part of 30.
				part.amount = part.amount.add(paymentPartsTotal);
			}

			addPaymentPartView(part);

		} else {

			ViewUtil.showShortToast(R.string.toast_amount_already_paid);
			// When nothing is left to pay, the check mark is undone.
			if (button != null) button.setChecked(false);

		}
	}

	@Override
	public void onCancelled(DialogFragment dialog) {
		// Clear any edited part upon dialog cancel.
		editedPart = null;
		pendingPart = null;
	}
	
	@Override
	public void onNegative(DialogFragment dialog) {
		// Clear any edited part upon dialog cancel.
		editedPart = null;
		pendingPart = null;
	}

	public void addPaymentPartView(InvoicePaymentType part) {
		// Looks for the row whose tagged part has the same type id and inflates a new row only if
		// none is found, so there is at most one row per type.
		LinearLayout panel = findViewById(R.id.layoutPaymentParts);

		View view = null;
		for (int i = 0; i < panel.getChildCount(); i++) {
			InvoicePaymentType partInLayout = (InvoicePaymentType) panel.getChildAt(i).getTag();
			if (part.payment_type_id.equals(partInLayout.payment_type_id)) {
				view = panel.getChildAt(i);
				break;
			}
		}

		if (view == null) {
			view = getLayoutInflater().inflate(R.layout.list_item_payment_part, panel, false);
			view.setTag(part);
			ImageButton remove = view.findViewById(R.id.buttonRemove);
			// The row's tag holds its part, and removePaymentPartView relies on that tag.
			remove.setTag(view); // Row view to remove on click.
			remove.setOnClickListener(new PaymentClickListener(this, 2));
			panel.addView(view);
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
		}
		// Make sure focus is on updated view.
		view.requestFocus();
		ViewUtil.setViewText(view, R.id.name, part.payment_type_name);
		ViewUtil.setViewText(view, R.id.amount, FormatUtils.formatMoney(part.amount));

		updatePaidLabels();
	}

	/**
	 * Total amount of invoice - total amount of parts.
	 */
	public MoneyAmount getRemainingAmount(boolean includeChange) {
		// Subtracts every stored part from the invoice total. With includeChange a negative result
		// is kept and means change is owed. Example: total 100 with parts 60 and 50 gives -10 with
		// change and 0 without.
		MoneyAmount remaining = storageFragment.invoice.total_amount_with_tax;
		for (InvoicePaymentType part : storageFragment.paymentTypes) {
			remaining = remaining.subtract(part.amount);
		}
		
		// Without change, nothing left to pay counts as zero.
		if (!remaining.isGreaterThan(0) && !includeChange) {
			remaining = MoneyAmount.ZERO;
		}
		
		return remaining;
	}
	
	public void removePaymentPartView(Long tag) {
		// Removes only the first row whose part has this type id.
		LinearLayout panel = findViewById(R.id.layoutPaymentParts);
		for (int i = 0; i < panel.getChildCount(); i++) {
			InvoicePaymentType part = (InvoicePaymentType) panel.getChildAt(i).getTag();
			if (tag.equals(part.payment_type_id)) {
				panel.removeViewAt(i);
				break;
			}
		}
		
		updatePaidLabels();
	}

	public void updatePaidLabels() {
		MoneyAmount paid_amount = getRemainingAmount(true);
		
		// Zero or more shows the to-pay label. A negative remainder means overpayment, so the
		// change label is shown with the amount formatted as is.
		if (!paid_amount.isNegative()) {
			ViewUtil.setActivityText(this, R.id.textViewPaid,
					getString(R.string.label_to_pay));
		} else {
			ViewUtil.setActivityText(this, R.id.textViewPaid,
					getString(R.string.label_pay_change));
		}
		
		ViewUtil.setActivityText(this, R.id.textViewPaidAmount,
				FormatUtils.formatMoney(paid_amount));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
			actionBar.setCustomView(R.layout.action_bar_pantheon);
			actionBar.setDisplayShowCustomEnabled(true);
			View customNav = actionBar.getCustomView();
			if (customNav != null) {
				TextView title = customNav.findViewById(R.id.title);
				if (title != null) {
					CharSequence currentTitle = getTitle();
					title.setText(currentTitle);
				}
			}
		}

		setContentView(R.layout.activity_bill_payment);

		// After recreation the fragment is found by tag with its parts intact. It is only created,
		// and its invoice loaded from the "entity_id" extra, on first launch.
		storageFragment = (BillPaymentFragment) getSupportFragmentManager()
			.findFragmentByTag("tagStorage");
		if (storageFragment == null) {
			Bundle e = getIntent().getExtras();
			long id = e.getLong("entity_id");
			storageFragment = new BillPaymentFragment();
			Bundle args = new Bundle();
			args.putLong("entity_id", id);
			storageFragment.setArguments(args);
			// Loaded before use, because storageFragment.invoice is read a few lines below.
			storageFragment.loadInvoice(id);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fmTransaction = fm.beginTransaction();
			fmTransaction.add(storageFragment, "tagStorage");
			fmTransaction.commit();
		}

		paymentTypes = PaymentType.query();

		Date croatiaDeadline = FiscalConfig.croatiaDeadline;

		final String preferred = ConfigStore.getString("preferred_payment_type");
		if (!TextUtils.isEmpty(preferred)) {
			final boolean forced = ConfigStore.getBooleanOrDefault("force_payment_type", false);
			// Applies only when a preferred code is set.
			if (forced) {
				// Completely restrict the payment dialog to only this one method.
				paymentTypes.clear();
				paymentTypes.add(PaymentType.getByCode(preferred));
			}
		}

		// The invoice is read again by id, and its stored payment types go to the adapter along
		// with the selectable types.
		Invoice invoice = Invoice.get((long) storageFragment.invoice.id);
		methodAdapter = new ConfigurableListAdapter(
				this, paymentTypes, invoice.getPaymentTypes(),
				this);
		RecyclerView listView = findViewById(R.id.listMethod);
		RecyclerViewLayouts.setLayoutManager(1, listView);
		methodAdapter.pendingAction = new DispatchingListener(this, 20);
		listView.setAdapter(methodAdapter);
		ViewUtil.setActivityText(this, R.id.textViewTotal, FormatUtils.formatMoney(storageFragment.invoice.total_amount_with_tax));
		
		// Restore list of payment parts.
		for (InvoicePaymentType part : storageFragment.paymentTypes) {
			addPaymentPartView(part);
		}
		
		findViewById(R.id.buttonOk).setOnClickListener(
				new PaymentClickListener(this, 0));
		findViewById(R.id.buttonCancel).setOnClickListener(
				new PaymentClickListener(this, 1));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the labels each time the screen returns.
		updatePaidLabels();
	}
}
