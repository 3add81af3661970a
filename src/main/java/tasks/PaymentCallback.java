package tasks;

import app.tasks.FiscalizeResult;

/** Told by the payment service of the token shown while it works and of each finished operation. */
public interface PaymentCallback {
    void setToken(String value);

    void onResult(FiscalizeResult result);
}
