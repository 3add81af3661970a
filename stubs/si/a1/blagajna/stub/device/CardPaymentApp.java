package si.a1.blagajna.stub.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the card terminal's payment app ("hr.lakaindustrija.pa.mstart", a device app that is not
 * rebuilt here): its transaction interface takes a sale as a hex TLV payload with the status listener's
 * binder, and answers the listener at once: approved, with the sale's own elements, while the sale's
 * amount (AMOUNT_AUTHORISED) fits the card's remaining {@link #limit}, declined over it; aborted when the
 * payload is empty. {@link #lastPayload} keeps the last sale handed over.
 */
public final class CardPaymentApp extends Binder {
  static final String INTERFACE = "hr.lakaindustrija.pa.ITransactionInterface";
  static final String LISTENER = "hr.lakaindustrija.pa.IOnTransactionStatusChangedListener";
  static final int APPROVED = 0, DECLINED = 1, ABORTED = 2;
  public static final CardPaymentApp INSTANCE = new CardPaymentApp();
  public volatile String lastPayload;
  /** The card's remaining limit in cents (10 000.00). */
  public static volatile long limit = 1_000_000;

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
    long amount = sale ? amountOf(payload) : 0;
    int result = !sale ? ABORTED : amount > 0 && amount <= limit ? APPROVED : DECLINED;
    if (result == APPROVED) {
      limit -= amount;
    }
    System.out.println("[card app] sale " + payload + " amount " + amount + " -> " + (result == APPROVED ? "APPROVED" : result == DECLINED ? "DECLINED" : "ABORTED")); // what the payment app was handed and answered
    Parcel status = Parcel.obtain();
    Parcel answer = Parcel.obtain();
    try {
      status.writeInterfaceToken(LISTENER);
      status.writeInt(result);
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

  /** The sale's AMOUNT_AUTHORISED (tag 9F02, BCD digits) in cents, read from the hex TLV payload; 0 without one. */
  static long amountOf(String payload) {
    for (int i = 0; i + 4 <= payload.length(); ) {
      int tag = Integer.parseInt(payload.substring(i, i + 2), 16);
      i += 2;
      if ((tag & 0x1F) == 0x1F) { // a tag of more bytes: each but the last has its top bit set
        int next;
        do {
          next = Integer.parseInt(payload.substring(i, i + 2), 16);
          tag = tag << 8 | next;
          i += 2;
        } while ((next & 0x80) != 0);
      }
      int length = Integer.parseInt(payload.substring(i, i + 2), 16);
      i += 2;
      if (length > 0x80) { // long form: the low bits give the count of length bytes
        int count = length & 0x7F;
        length = Integer.parseInt(payload.substring(i, i + 2 * count), 16);
        i += 2 * count;
      }
      if (tag == 0x9F02) {
        return Long.parseLong(payload.substring(i, i + 2 * length));
      }
      i += 2 * length;
    }
    return 0;
  }
}
