package app.payment;

import android.content.Intent;

import androidx.fragment.app.d0_2;

/**
 * Builds the launch Intent for a payment screen and turns its result back into an object.
 */
public abstract class PaymentContract {
    public abstract Intent createIntent(d0_2 sourceFragment, Object payload);
    public abstract Object parseResult(int resultCode, Intent intent);
    /**
     * Returns null by default. Subclasses may return a processor built around the given lock.
     */
    public PaymentProcessor createProcessor(d0_2 sourceFragment, Object lock) {
        return null;
    }
}
