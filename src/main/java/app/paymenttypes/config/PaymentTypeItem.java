package app.paymenttypes.config;

import eu.ralsaren.pantheonra.entity.PaymentType;

public class PaymentTypeItem {

    public PaymentType paymentType;
    /**
     * Selected implies allowed; the check listener keeps both rules.
     */
    public boolean selected;  // preferred (default) payment selected
    public boolean allowed;   // one or more paymentTypes can be selected
}
