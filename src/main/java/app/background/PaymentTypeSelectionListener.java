/*
 * Stores the payment type chosen in the Moneta settings spinner. On each selection it reads the
 * selected entity id from R.id.spinPaymentType in the fragment's view. It saves that PaymentType's
 * code under "moneta_payment_type", or null when no entity is selected. Both action branches do
 * exactly the same thing.
 */
package app.background;

import android.view.View;
import android.widget.AdapterView;

import app.config.ConfigStore;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.PaymentType;

import si.a1.blagajna.R;

public final class PaymentTypeSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int action;
    public final MonetaConfigFragment fragment;

    public PaymentTypeSelectionListener(MonetaConfigFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @SuppressWarnings("unused")
    private void clearSelectionA(AdapterView<?> parent) {
    }

    @SuppressWarnings("unused")
    private void clearSelectionB(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (action) {
            case 0: {
                // The id is read from the fragment's spinner, not from the position argument, so a
                // listener attached to another spinner would still save this spinner's value.
                Long paymentCodeId = ViewUtil.getEntityId(fragment.getView(), R.id.spinPaymentType, PaymentType.class);
                if (paymentCodeId == null) {
                    ConfigStore.setString("moneta_payment_type", null, true);
                } else {
                    final PaymentType payType = PaymentType.get(paymentCodeId);
                    ConfigStore.setString("moneta_payment_type", payType.code, true);
                }
                break;
            }
            default: {
                Long paymentCodeId = ViewUtil.getEntityId(fragment.getView(), R.id.spinPaymentType, PaymentType.class);
                if (paymentCodeId == null) {
                    ConfigStore.setString("moneta_payment_type", null, true);
                } else {
                    final PaymentType payType = PaymentType.get(paymentCodeId);
                    ConfigStore.setString("moneta_payment_type", payType.code, true);
                }
                break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
