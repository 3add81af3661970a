/*
 * Stand-in for the payment request of the Paywiser card-payment app (an outside app that is not
 * available here). It carries the fields the register sets and travels in an Intent as a
 * Parcelable, as the real one does.
 */
package paywiser;

import android.os.Parcel;
import android.os.Parcelable;

public final class PaywiserRequest implements Parcelable {
    public String transactionId;
    public int requestType;
    public int amountCents;
    public String currency;
    public String description;
    public boolean printReceipt;

    public PaywiserRequest() {
    }

    PaywiserRequest(Parcel in) {
        transactionId = in.readString();
        requestType = in.readInt();
        amountCents = in.readInt();
        currency = in.readString();
        description = in.readString();
        printReceipt = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(transactionId);
        out.writeInt(requestType);
        out.writeInt(amountCents);
        out.writeString(currency);
        out.writeString(description);
        out.writeInt(printReceipt ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PaywiserRequest> CREATOR = new Creator<PaywiserRequest>() {
        @Override
        public PaywiserRequest createFromParcel(Parcel in) {
            return new PaywiserRequest(in);
        }

        @Override
        public PaywiserRequest[] newArray(int size) {
            return new PaywiserRequest[size];
        }
    };
}
