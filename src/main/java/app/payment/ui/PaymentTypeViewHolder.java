/*
 * Caches the views of one payment-type row, looked up once by resource id: the name container, the
 * name text and the payment-type check box.
 */
package app.payment.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.holder.BaseViewHolder;

import si.a1.blagajna.R;

public final class PaymentTypeViewHolder extends BaseViewHolder {

    public final View nameContainer;

    public final TextView nameView;

    public final CheckBox checkBox;

    public PaymentTypeViewHolder(View itemView) {
        super(itemView);
        nameContainer = itemView.findViewById(R.id.payment_type_name);
        nameView = itemView.findViewById(R.id.name);
        // The cast assumes the layout declares this view as a CheckBox; any other widget makes
        // construction throw ClassCastException.
        checkBox = (CheckBox) itemView.findViewById(R.id.CheckBoxPaymentType);
    }
}
