package app.tasks;

import android.os.Binder;

import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;

/** What a screen bound to the payment service gets: the running service. */
public final class PaymentBinder extends Binder {
    public final PaymentService service;

    public PaymentBinder(PaymentService service) {
        this.service = service;
    }
}
