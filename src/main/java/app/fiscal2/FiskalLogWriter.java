/*
 * Runnable that records one fiscal log entry holding only the request and response times, so it
 * can be handed to a thread or executor. Kind 0 writes request type E and any other kind writes S;
 * references, invoice id, zki and jir are left null and the error count is zero.
 */
package app.fiscal2;

import eu.ralsaren.pantheonra.entity.FiskalLog;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

public final class FiskalLogWriter implements Runnable {
    public final Date requestTime;
    public final Date responseTime;
    public final int kind;

    public FiskalLogWriter(Date requestTime, Date responseTime, int kind) {
        this.kind = kind;
        this.requestTime = requestTime;
        this.responseTime = responseTime;
    }

    @Override
    public void run() {

        switch (this.kind) {
            case 0:
                FiskalLog fisklog = new FiskalLog();
                fisklog.request_type = "E";
                fisklog.request_ref = null;
                fisklog.request_uts = requestTime;
                fisklog.response_ref = null;
                fisklog.response_uts = responseTime;
                fisklog.invoice_id = null;
                fisklog.zki = null;
                fisklog.jir = null;
                fisklog.error_count = 0;

                // The entry is logged at level 4 before saving, and the level 3 line follows only
                // if save returns without throwing.
                Log.log(4, "Fiskal", fisklog.toString());
                fisklog.save();
                Log.log(3, "Fiskal", "saved log");
                break;

            default:
                FiskalLog fisklog2 = new FiskalLog();
                fisklog2.request_type = "S";
                fisklog2.request_ref = null;
                fisklog2.request_uts = requestTime;
                fisklog2.response_ref = null;
                fisklog2.response_uts = responseTime;
                fisklog2.invoice_id = null;
                fisklog2.zki = null;
                fisklog2.jir = null;
                fisklog2.error_count = 0;

                Log.log(4, "Fiskal", fisklog2.toString());
                fisklog2.save();
                Log.log(3, "Fiskal", "saved log");
        }
    }
}
