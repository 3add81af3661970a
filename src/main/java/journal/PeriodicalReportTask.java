package journal;

import app.fiscal4.CashRegisterContract;
import app.fiscal4.ObvimexException;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Task initiating a obvimex report for the supplied date interval
 *
 */
public final class PeriodicalReportTask implements Runnable {

    public Date fromDate;
    public Date toDate;
    public CashRegisterContract printer;
    public boolean succeeded;

    @Override
    public void run() {
        // The fields are read once into locals, so the whole run uses one set of values.
        Date from = fromDate;
        Date to = toDate;
        CashRegisterContract printer = this.printer;

        try {
            // Start printing periodical report
            try {
                // Validate parameters
                if (printer == null) {
                    throw new IllegalStateException("Obvimex printer instance is null");
                }
                if (from == null || to == null) {
                    throw new IllegalArgumentException("Periodical report dates are null");
                }

                // connect() is called only when the printer is not valid, so an open printer is not
                // reopened.
                if (!printer.isValid()) {
                    // Reopen printer as needed
                    printer.connect();
                }
                printer.setPeriod(from, to);
                // succeeded becomes true only after setPeriod returns without throwing.
                succeeded = true;

            } catch (ObvimexException e) {
                succeeded = false;
                Log.errorWithException("PeriodicalReport", "Obvimex printer exception while printing periodical report", e);
            } catch (Throwable e) {
                succeeded = false;
                Log.errorWithException("PeriodicalReport", "Unexpected error while printing periodical report", e);
                if (!(e instanceof Exception)) {
                    throw new RuntimeException(e);
                }
            }
        } finally {
            // finally gives exactly one post per run, whatever the outcome.
            EventBus.getDefault().post(this); // Notify after the report is complete
        }
    }
}
