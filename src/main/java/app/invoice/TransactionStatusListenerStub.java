/*
 * Implements the receiving side of a one-call Binder interface by hand: the constructor registers
 * the descriptor, and onTransact checks it, unpacks call 1, forwards it and writes the reply.
 */
package app.invoice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.transactionerror.TransactionException;
import app.transaction.TransactionStatus;

import java.util.function.Consumer;

/**
 * Binder stub for the transaction status listener interface. Each incoming status call is handed
 * to listener as a TlvDecoder result.
 */
public final class TransactionStatusListenerStub extends Binder implements IInterface {
    public final Consumer listener;

    public TransactionStatusListenerStub(Consumer listener) {
        // attachInterface lets queryLocalInterface on this binder return the stub itself for
        // callers in the same process.
        attachInterface(this, "hr.lakaindustrija.pa.IOnTransactionStatusChangedListener");
        this.listener = listener;
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Calls in the user transaction range, 1 to 0xFFFFFF, must carry the matching descriptor,
        // or enforceInterface throws a SecurityException.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("hr.lakaindustrija.pa.IOnTransactionStatusChangedListener");
        }
        // interface descriptor query
        if (code == 1598968902) {
            reply.writeString("hr.lakaindustrija.pa.IOnTransactionStatusChangedListener");
            return true;
        } else if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        } else {
            // Arguments are read in the order the caller wrote them: an int status, a message
            // string, and a third string that is read and discarded.
            int status = data.readInt();
            String message = data.readString();
            data.readString();
            try {
                Consumer transactionStatusConsumer = this.listener;
                if (transactionStatusConsumer != null) {
                    transactionStatusConsumer.accept(new TlvDecoder(status, message));
                }
            } catch (TransactionException ex) {
                this.listener.accept(new TlvDecoder(TransactionStatus.APPLICATION_ERROR, null));
            }
            // writeNoException tells the caller the call completed, and returning true marks the
            // code as handled.
            reply.writeNoException();
            return true;
        }
    }
}
