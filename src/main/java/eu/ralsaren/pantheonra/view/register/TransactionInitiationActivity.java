/*
 * Starts the transaction service with the "amount" intent extra and a fixed action string, then
 * listens for "GET_SIGNAL_STRENGTH" broadcasts until the activity is destroyed.
 */
package eu.ralsaren.pantheonra.view.register;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.invoice.SignalStrengthReceiver;
import app.util.AppUtils;

import com.bumptech.glide.AppHelpers;


import si.a1.blagajna.R;

/**
 * Starts the Dorvovan transaction service for the given amount and listens for signal strength updates.
 */
public class TransactionInitiationActivity extends AppCompatActivity {
    public String amount;
    public SignalStrengthReceiver signalReceiver;

    @Override
    public final void attachBaseContext (Context newBase) {
        // The context returned by AppHelpers.T is attached in place of newBase.
        super.attachBaseContext(AppHelpers.T(newBase));
    }

    @Override
    public final void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelpers.e(this);
        setContentView(R.layout.transaction_initiation_activity);

        // The amount is kept as the raw string extra and is null when the extra is absent.
        amount = getIntent().getStringExtra("amount");

        Intent intent = new Intent(this, DorvovanTransactionService.class);
        intent.putExtra("amount", amount);
        intent.setAction("hr.lakaindustrija.pa.mstart.service.action.PROCESS_TRANSACTION");
        AppUtils.startServiceSafely(this, intent, "TransactionInitiationActivity");

        signalReceiver = new SignalStrengthReceiver(this, this);
        AppUtils.registerReceiverCompat(this, signalReceiver, new IntentFilter("GET_SIGNAL_STRENGTH"));
    }

    @Override
    public final void onDestroy () {
        super.onDestroy();
        // The null check avoids unregistering when onCreate never reached registration.
        if (signalReceiver != null) {
            unregisterReceiver(signalReceiver);
        }
    }
}
