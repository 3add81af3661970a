/*
 * Sends a sale to the terminal app across processes: processTransaction packs the interface token,
 * payload and listener binder into a parcel, waits for the reply, and rethrows any exception the
 * remote side recorded.
 */
package app.transactionservice;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.invoice.TransactionStatusListenerStub;

/**
 * Calls the terminal app's transaction interface through its binder (transaction code 1: the
 * payload string, then the status listener's binder).
 */
public final class TransactionServiceProxy implements TransactionService {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void processTransaction(String payload, TransactionStatusListenerStub listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("hr.lakaindustrija.pa.ITransactionInterface");
            data.writeString(payload);
            data.writeStrongBinder(listener);
            remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            // Both parcels go back to the pool even when the call or readException throws.
            reply.recycle();
            data.recycle();
        }
    }
}
