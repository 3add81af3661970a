/*
 * Stand-in for the payment response of the Paywiser card-payment app (an outside app that is not
 * available here): the status (3 = paid) and the error message that the register reads. It comes
 * back in the result Intent as a Parcelable.
 */
package app.cardpayment;

import android.os.Parcel;
import android.os.Parcelable;

public final class PwPaymentResponse implements Parcelable {
    public int status;
    public String errorMessage;

    public PwPaymentResponse() {
    }

    PwPaymentResponse(Parcel in) {
        status = in.readInt();
        errorMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(status);
        out.writeString(errorMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PwPaymentResponse> CREATOR = new Creator<PwPaymentResponse>() {
        @Override
        public PwPaymentResponse createFromParcel(Parcel in) {
            return new PwPaymentResponse(in);
        }

        @Override
        public PwPaymentResponse[] newArray(int size) {
            return new PwPaymentResponse[size];
        }
    };
}
