/*
 * Builds a launch Intent from a payload, parses the result code and returned Intent back into an
 * object, and by default creates no PaymentProcessor.
 */
package app.payment;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public abstract class PaymentContract {
    public abstract Intent createIntent(FragmentActivity sourceFragment, Object payload);
    public abstract Object parseResult(int resultCode, Intent intent);
    public PaymentProcessor createProcessor(FragmentActivity sourceFragment, Object lock) {
        return null;
    }
}
