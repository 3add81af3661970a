/*
 * Caches the views of one configuration row: the payment-type name, the allowed switch and the
 * default check box. PaymentTypeCheckListener asks it for its adapter position whenever a toggle
 * fires.
 */
package app.paymenttypes.config;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import app.holder.BaseViewHolder;

import si.a1.blagajna.R;

public class PaymentTypeDetailHolder extends BaseViewHolder {

	/** Texts */
	public final TextView nameView;

	/** Check boxes */
	public final Switch enabledSwitch;
	public final CheckBox defaultCheckBox;

	public PaymentTypeDetailHolder(View itemView) {
		super(itemView);
		nameView = itemView.findViewById(R.id.name);
		enabledSwitch = itemView.findViewById(R.id.enabledSwitch);
		defaultCheckBox = itemView.findViewById(R.id.defaultCB);
	}
}
