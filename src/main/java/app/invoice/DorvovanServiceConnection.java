/*
 * Binds a DorvovanTransactionService to an external transaction service and, once connected,
 * submits one transaction request for the service's amount. onServiceConnected stores either a
 * local interface or a binder proxy in externalService. It then uses a PrintHelper to build a
 * payload from four data elements and passes it with a status listener whose updates go to a
 * TransactionResultConsumer. The service is stopped after submission and after each caught
 * failure. The disconnect, dead binding and null binding callbacks all clear externalService; only
 * a disconnect also clears isBound.
 */
package app.invoice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import app.bill.layout.PrintHelper;
import app.transaction.DataElement;
import app.transaction.TransactionType;
import app.transactionerror.TransactionException;
import app.transactionservice.TransactionService;
import app.transactionservice.TransactionServiceProxy;

import eu.ralsaren.pantheonra.view.register.DorvovanTransactionService;

import java.util.Currency;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class DorvovanServiceConnection
implements ServiceConnection {
    public final DorvovanTransactionService service;
    /**
     * Only its ISO 4217 numeric code is used, padded to four digits for the currency element; for
     * EUR that gives 0978.
     */
    public final Currency currency = Currency.getInstance("EUR");

    public DorvovanServiceConnection(DorvovanTransactionService dorvovanTransactionService) {
        this.service = dorvovanTransactionService;
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        int flags = DorvovanTransactionService.defaultFlags;
        Log.e("TransactionInitiationActivity", "Binding to " + componentName.flattenToShortString() + " is dead.");
        this.service.externalService = null;
    }

    @Override
    public final void onNullBinding(ComponentName componentName) {
        int flags = DorvovanTransactionService.defaultFlags;
        Log.e("TransactionInitiationActivity", "Service " + componentName.flattenToShortString() + " returned null to binding request.");
        this.service.externalService = null;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        int flags = DorvovanTransactionService.defaultFlags;
        Log.i("TransactionInitiationActivity", "Service has connected to " + componentName.toShortString() + ".");
        DorvovanTransactionService service = this.service;
        // Marked bound before the binder is checked, so a null binder also leaves isBound true.
        service.isBound = true;
        TransactionService transactionService;
        if (binder == null) {
            transactionService = null;
        } else {
            // When the service lives in this process, a local interface of the right type is used
            // directly. Otherwise calls go through a TransactionServiceProxy that holds the remote
            // binder.
            IInterface localInterface = binder.queryLocalInterface("hr.lakaindustrija.pa.ITransactionInterface");
            if (localInterface != null && localInterface instanceof TransactionService) {
                transactionService = (TransactionService) localInterface;
            } else {
                TransactionServiceProxy proxy = new TransactionServiceProxy();
                transactionService = proxy;
                proxy.remote = binder;
            }
        }
        service.externalService = transactionService;
        if (binder != null) {
            IInterface localInterface = binder.queryLocalInterface("hr.lakaindustrija.pa.IOnTransactionStatusChangedListener");
            if (localInterface != null && localInterface instanceof TransactionStatusListenerStub) {
                TransactionStatusListenerStub statusListener = (TransactionStatusListenerStub) localInterface;
            }
        }
        try {
            PrintHelper printHelper = new PrintHelper(23, false);
            printHelper.first = new ConcurrentHashMap<>();
            printHelper.second = new ConcurrentLinkedQueue<>();
            // the amount is sent without decimal point and currency sign
            if ((service.amount = service.amount.replace(".", "")).contains("\u20ac")) {
                // Example: "12.50 €" loses the point to become "1250 €", then loses the sign, and
                // trimming the leftover space gives "1250".
                service.amount = service.amount.replace("\u20ac", "").trim();
            }
            HashMap byCode = TransactionType.byCode;
            // Transaction type 0 is written as two digits, "00".
            printHelper.putValue(DataElement.APPLICATION_TRANSACTION_TYPE, String.format("%02d", Integer.valueOf(0)));
            printHelper.putValue(DataElement.AMOUNT_AUTHORISED, service.amount);
            printHelper.putValue(DataElement.TRANSACTION_CURRENCY_CODE, String.format("%04d", Integer.valueOf(this.currency.getNumericCode())));
            printHelper.putValue(DataElement.RECEIPT_REQUIRED_INDICATOR, "00");
            String payload = printHelper.buildPayload();
            TransactionService externalService = service.externalService;
            TransactionStatusListenerStub listener = new TransactionStatusListenerStub(new TransactionResultConsumer(this));
            ((TransactionServiceProxy) externalService).processTransaction(payload, listener);
            // The service stops right after submitting; results arrive later through the listener
            // and TransactionResultConsumer.
            service.stopSelf();
            service.isBound = true;
            return;
        }
        catch (RemoteException remoteException) {
            // Failures are logged and the service is stopped.
            int flags1 = DorvovanTransactionService.defaultFlags;
            Log.e("TransactionInitiationActivity", "Failed to process the transaction.");
            service.stopSelf();
        }
        catch (TransactionException transactionException) {
            // Logged with its stack trace, unlike the RemoteException case, and the service is
            // stopped the same way.
            int flags1 = DorvovanTransactionService.defaultFlags;
            Log.e("TransactionInitiationActivity", "Failed to process the transaction. Invalid element value.", transactionException);
            service.stopSelf();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        int flags = DorvovanTransactionService.defaultFlags;
        Log.e("TransactionInitiationActivity", "Service has unexpectedly disconnected from " + componentName.flattenToShortString() + ".");
        DorvovanTransactionService service = this.service;
        // Unlike the dead and null binding callbacks, this one also marks the service as unbound.
        service.externalService = null;
        service.isBound = false;
    }
}
