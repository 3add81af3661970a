/*
 * Reacts to toggles in payment-type configuration rows and keeps two flags on the adapter's shared
 * PaymentTypeItem list consistent. Position 0 drives the single default choice, and any other
 * value drives the allowed switch. The row index is read from the holder when the event fires, so
 * events from a holder no longer bound to a row are ignored.
 */
package app.paymenttypes.config;

import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.tables.TableAdapter;
import app.util.ViewUtil;

import java.util.Iterator;
import java.util.List;

import si.a1.blagajna.R;

public class PaymentTypeCheckListener implements CompoundButton.OnCheckedChangeListener {

	public final int position;
	public final TableAdapter adapter;
	public final PaymentTypeDetailHolder dataSource;

	/**
	 * @param position - 0 - the listener used only for the single default payment type selection
	 *                 - any other value - the listener used for the multiselect allowed switches
	 */
	public PaymentTypeCheckListener(TableAdapter adapter, PaymentTypeDetailHolder dataSource, int position) {
		this.position = position;
		this.adapter = adapter;
		this.dataSource = dataSource;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		switch (position) {
			case 0: {
				// Read at event time rather than stored, because recycled holders move between
				// rows; NO_POSITION means the holder is currently unbound.
				int adapterPosition = dataSource.getAdapterPosition();
				if (adapterPosition != RecyclerView.NO_POSITION) {
					List<PaymentTypeItem> paymentItems = (List<PaymentTypeItem>) adapter.source;
					PaymentTypeItem changedPaymentItem = paymentItems.get(adapterPosition);
					if (isChecked) {
						for (int i = 0; i < paymentItems.size(); ++i) {
							// Every other default row is cleared and rebound, so at most one row
							// stays the default.
							if (i != adapterPosition && paymentItems.get(i).selected == true) {
								paymentItems.get(i).selected = false;
								adapter.notifyItemChanged(i);
							}
						}
						changedPaymentItem.selected = true;
						// A default type must also be allowed, so its allowed switch is turned on
						// as well.
						if (changedPaymentItem.allowed == false) {
							changedPaymentItem.allowed = true;
						}
						adapter.notifyItemChanged(adapterPosition);

					} else {
						// No rebind here; the check box already shows the unchecked state.
						changedPaymentItem.selected = false;
					}
				}
				break;
			}
			default: {
				int adapterPosition = dataSource.getAdapterPosition();
				if (adapterPosition != RecyclerView.NO_POSITION) {
					List<PaymentTypeItem> paymentItems = (List<PaymentTypeItem>) adapter.source;
					PaymentTypeItem changedPaymentItem = paymentItems.get(adapterPosition);
					changedPaymentItem.allowed = isChecked;
					// A type that is no longer allowed cannot stay the default, so its default
					// flag is cleared and the row redrawn.
					if (changedPaymentItem.selected == true && isChecked == false) {
						changedPaymentItem.selected = false;
						adapter.notifyItemChanged(adapterPosition);
					}

					/* in case all items are unchecked, force at least one payment type as allowed */
					boolean isAnyAllowed = false;
					Iterator<PaymentTypeItem> iterator = paymentItems.iterator();
					while (iterator.hasNext()) {
						if (iterator.next().allowed == true) {
							isAnyAllowed = true;
							break;
						}
					}
					// Example: with one allowed row left, switching it off leaves none allowed, so
					// it is set back to allowed and rebound, which turns its switch on again.
					if (isAnyAllowed == false) {
						changedPaymentItem.allowed = true;
						adapter.notifyItemChanged(adapterPosition);
						ViewUtil.showShortToast(R.string.toast_at_least_one_payment_type_required);
					}

				}
				break;
			}
		}
	}
}
