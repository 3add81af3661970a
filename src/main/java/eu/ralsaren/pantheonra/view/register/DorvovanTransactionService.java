/*
 * Reads an "amount" string from each start intent and, while not bound, binds to a service in
 * another app through an explicit intent that carries that amount and a transaction action. The
 * binding goes through the shared connection object, which receives this service, and onDestroy
 * releases it when isBound is set. Clients cannot bind to this service itself, because onBind
 * returns null.
 */
package eu.ralsaren.pantheonra.view.register;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.invoice.DorvovanServiceConnection;

import app.transactionservice.TransactionService;

public class DorvovanTransactionService extends Service {
    public static final int defaultFlags = 0;
    public boolean isBound = false;
    public TransactionService externalService;
    public String amount;
    /**
     * The same connection instance must be passed to both bindService and unbindService for the
     * unbind to match.
     */
    public final DorvovanServiceConnection connection = new DorvovanServiceConnection(this);

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.isBound) {
            unbindService(this.connection);
            this.isBound = false;
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {


        // The amount is stored before binding because bindToExternalService copies this field into
        // the outgoing intent.
        this.amount = intent.getStringExtra("amount");


        if (!this.isBound) {
            // Otherwise try to bind to the service
            synchronized (this) {
                // The null check is repeated under the lock, so concurrent starts cannot issue a
                // second bind before the connection sets externalService.
                if (this.externalService == null) {
                    bindToExternalService();
                }
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    private void bindToExternalService() {
        Intent explicitIntent;

        // The action given to the constructor is replaced by setAction below, so only the later
        // action string reaches the target.
        Intent implicitIntent = new Intent(TransactionService.class.getName());
        implicitIntent.putExtra("amount", amount);

        implicitIntent.setAction("hr.lakaindustrija.pa.mstart.service.action.PROCESS_TRANSACTION");

        ComponentName componentName = new ComponentName("hr.lakaindustrija.pa.mstart",
                "hr.lakaindustrija.pa.mstart.service.ExternalInterfaceService");
        explicitIntent = new Intent(implicitIntent);
        // bindService needs an explicit component here, because Android rejects implicit intents
        // for binding to services.
        explicitIntent.setComponent(componentName);

        this.bindService(explicitIntent, connection, Context.BIND_AUTO_CREATE | (defaultFlags));
        Log.d("TransactionInitiationActivity", "Transaction service connected.");
    }
}
