/*
 * Broadcast receiver that ends a transaction flow. On a GET_SIGNAL_STRENGTH broadcast whose extras
 * include ELEMENT_VALUE_MAP, it sets RESULT_OK on one activity and finishes both.
 */
package app.invoice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import eu.ralsaren.pantheonra.view.register.FinishInvoiceActivity;
import eu.ralsaren.pantheonra.view.register.TransactionInitiationActivity;

import java.util.Map;

public final class SignalStrengthReceiver extends BroadcastReceiver {
    /**
     * Both references are TransactionInitiationActivity instances passed in by the creator; the
     * second is the one that gets the result.
     */
    public final TransactionInitiationActivity transactionActivity;
    public final TransactionInitiationActivity invoiceActivity;

    public SignalStrengthReceiver(TransactionInitiationActivity transactionInitiationActivity, TransactionInitiationActivity invoiceActivity) {
        this.transactionActivity = transactionInitiationActivity;
        this.invoiceActivity = invoiceActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Broadcasts with another action, or without extras, are ignored.
        if (intent.getAction().equals("GET_SIGNAL_STRENGTH") && bundle != null) {
            int i = FinishInvoiceActivity.NONE;
            // Without the ELEMENT_VALUE_MAP extra nothing happens, even for the right action.
            if (bundle.containsKey("ELEMENT_VALUE_MAP")) {
                Map map = (Map) bundle.getSerializable("ELEMENT_VALUE_MAP");
                // The invoice activity reports it to its caller before
                // both activities finish.
                this.invoiceActivity.setResult(Activity.RESULT_OK);
                this.invoiceActivity.finish();
                this.transactionActivity.finish();
            }
        }
    }
}
