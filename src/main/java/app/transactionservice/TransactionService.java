package app.transactionservice;

import android.os.IInterface;
import android.os.RemoteException;

import app.invoice.TransactionStatusListenerStub;

/**
 * The card terminal app's transaction interface ("hr.lakaindustrija.pa.ITransactionInterface"):
 * one call hands over the TLV payload of a sale and the listener that receives its status.
 */
public interface TransactionService extends IInterface {
    void processTransaction(String payload, TransactionStatusListenerStub listener) throws RemoteException;
}
