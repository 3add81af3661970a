package si.a1.blagajna.stub.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the card terminal's payment app ("hr.lakaindustrija.pa.mstart", a device app that is not
 * rebuilt here): its transaction interface takes a sale as a hex TLV payload with the status listener's
 * binder, and answers the listener at once: approved, with the sale's own elements, when the payload
 * holds any; aborted when it is empty. {@link #lastPayload} keeps the last sale handed over.
 */
public final class CardPaymentApp extends Binder {
  static final String INTERFACE = "hr.lakaindustrija.pa.ITransactionInterface";
  static final String LISTENER = "hr.lakaindustrija.pa.IOnTransactionStatusChangedListener";
  static final int APPROVED = 0, ABORTED = 2;
  public static final CardPaymentApp INSTANCE = new CardPaymentApp();
  public volatile String lastPayload;

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    if (code != 1) {
      return super.onTransact(code, data, reply, flags);
    }
    data.enforceInterface(INTERFACE);
    String payload = data.readString();
    IBinder listener = data.readStrongBinder();
    lastPayload = payload;
    boolean sale = payload != null && !payload.isEmpty();
    System.out.println("[card app] sale " + payload + " -> " + (sale ? "APPROVED" : "ABORTED")); // what the payment app was handed and answered
    Parcel status = Parcel.obtain();
    Parcel answer = Parcel.obtain();
    try {
      status.writeInterfaceToken(LISTENER);
      status.writeInt(sale ? APPROVED : ABORTED);
      status.writeString(sale ? payload : null);
      status.writeString("");
      listener.transact(1, status, answer, 0);
      answer.readException();
    } finally {
      answer.recycle();
      status.recycle();
    }
    reply.writeNoException();
    return true;
  }
}
