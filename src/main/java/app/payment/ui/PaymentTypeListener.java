/*
 * Callbacks a payment-type row raises: a toggle that carries its switch view, or a plain
 * selection.
 */
package app.payment.ui;

import android.widget.CompoundButton;

import eu.ralsaren.pantheonra.entity.PaymentType;

public interface PaymentTypeListener {

    void onPaymentTypeChecked(PaymentType selected, CompoundButton switchView);
    
    void onPaymentTypeSelected(PaymentType selected);

}
