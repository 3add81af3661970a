package si.intech.pwminipos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import app.cardpayment.PwPaymentResponse;
import paywiser.PaywiserRequest;

/**
 * Stand-in for the PayWiser card-payment app's payment screen (an outside app on the device, not rebuilt here).
 * It shows the payment asked for in the "PWPaymentRequest" extra; the card presented pays it while the amount fits
 * the card's remaining {@link #limit} (status 3, paid), else the payment is declined with the reason. The answer
 * goes back as the "PWPaymentResponse" extra of an OK result.
 */
public class PaymentTypeActivity extends Activity {
    static final int PAID = 3, DECLINED = 4;
    /** What the card may still spend, in cents. */
    public static volatile long limit = 1_000_000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaywiserRequest request = getIntent().getParcelableExtra("PWPaymentRequest");
        TextView asked = new TextView(this);
        asked.setText(request.description + ": " + request.amountCents / 100 + "." + String.format("%02d", request.amountCents % 100) + " " + request.currency);
        setContentView(asked);
        new Handler(Looper.getMainLooper()).post(() -> pay(request)); // the card is presented as the screen shows
    }

    private void pay(PaywiserRequest request) {
        PwPaymentResponse response = new PwPaymentResponse();
        if (request.amountCents <= limit) {
            limit -= request.amountCents;
            response.status = PAID;
        } else {
            response.status = DECLINED;
            response.errorMessage = "Declined: over the card's limit";
        }
        System.out.println("[paywiser] payment " + request.amountCents + " " + request.currency + " -> " + (response.status == PAID ? "PAID" : response.errorMessage));
        setResult(RESULT_OK, new Intent().putExtra("PWPaymentResponse", response));
        finish();
    }
}
