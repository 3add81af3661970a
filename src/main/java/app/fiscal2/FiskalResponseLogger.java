/*
 * Runnable that stores one fiscal request and response exchange as a FiskalLog row, copying the
 * payloads, references, timestamps, invoice id and the zki and jir values captured at
 * construction, then logging and saving it.
 */
package app.fiscal2;

import android.text.TextUtils;

import eu.ralsaren.pantheonra.entity.FiskalLog;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

public final class FiskalResponseLogger implements Runnable {
    public final Character requestType;
    public final String request;
    public final String response;
    public final String requestRef;
    public final String responseRef;
    public final String errorCode;
    public final String errorMessage;
    public final Date requestTime;
    public final Date responseTime;
    public final String jir;
    public final String zki;
    public final Long invoiceId;

    public FiskalResponseLogger(Character requestType, String request, String response, String requestRef, Date requestTime, String responseRef, Date responseTime, Long invoiceId, String zki, String jir, String errorCode, String errorMessage) {
        this.requestType = requestType;
        this.request = request;
        this.response = response;
        this.requestRef = requestRef;
        this.requestTime = requestTime;
        this.responseRef = responseRef;
        this.responseTime = responseTime;
        this.invoiceId = invoiceId;
        this.zki = zki;
        this.jir = jir;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
    @Override
    public void run() {
        FiskalLog fisklog = new FiskalLog();
        // requestType must be non-null; calling toString on a null Character throws
        // NullPointerException before anything is saved.
        fisklog.request_type = requestType.toString();
        fisklog.request = request;
        fisklog.response = response;
        fisklog.request_ref = requestRef;
        fisklog.request_uts = requestTime;
        fisklog.response_ref = responseRef;
        fisklog.response_uts = responseTime;
        fisklog.invoice_id = invoiceId;
        fisklog.zki = zki;
        fisklog.jir = jir;
        String errorCode = this.errorCode;
        // A null or empty error code counts as success: error_count is 0 and error_code and
        // error_message are never assigned, so errorMessage is dropped even when it is set. Any
        // non-empty code sets the count to 1 and stores both values.
        if (TextUtils.isEmpty(errorCode)) {
            fisklog.error_count = 0;
        } else {
            fisklog.error_count = 1;
            fisklog.error_code = errorCode;
            fisklog.error_message = errorMessage;
        }
        // Same order as the timing-only writer: debug line, save, then confirmation.
        Log.log(4, "Fiskal", fisklog.toString());
        fisklog.save();
        Log.log(3, "Fiskal", "saved log");
    }
}
