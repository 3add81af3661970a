/*
 * Collects the factor of each tax into nine fixed slots indexed by tax type and sends them to the
 * fiscal printer in one addPayments call, posting status snapshots on the default EventBus. A
 * success post ends a normal run. Any AppException reaching the outer catch fills error and posts
 * a failure snapshot instead. The printer field must be set before run().
 */
package app.task;

import app.core.AppException;
import org.greenrobot.eventbus.EventBus;
import app.fiscal4.CashRegisterContract;
import app.fiscal4.ObvimexException;
import eu.ralsaren.pantheonra.entity.Tax;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Upload the tax rates to the printer
 */
public final class TaxUploadTask implements Runnable {

    public final void run() {
        try {
            EventBus eventBus = EventBus.getDefault();

            statusMessage = "Getting taxes";
            eventBus.post(snapshot());
            // Slots with no matching tax stay zero. All nine share one immutable zero BigDecimal,
            // so overwriting one slot never touches the others.
            BigDecimal[] prices = new BigDecimal[9];
            Arrays.fill(prices, new BigDecimal(0));
            ArrayList<Tax> taxes = Tax.query();
            for (Tax tax : taxes) {
                // Taxes with no RSTaxType are skipped. For ordinals 0 to 8, the switch stores the
                // factor at that index, so a type at ordinal 3 with factor 0.25 sets prices[3].
                // Higher ordinals fall to default and are dropped, and when two taxes share a
                // type, the later one in query order wins.
                if (null != tax.getRSTaxType()) {
                    // each tax type fills the slot matching its position in the enum
                    switch (tax.getRSTaxType().ordinal()) {
                        case 0:
                            prices[0] = tax.factor;
                            break;
                        case 1:
                            prices[1] = tax.factor;
                            break;
                        case 2:
                            prices[2] = tax.factor;
                            break;
                        case 3:
                            prices[3] = tax.factor;
                            break;
                        case 4:
                            prices[4] = tax.factor;
                            break;
                        case 5:
                            prices[5] = tax.factor;
                            break;
                        case 6:
                            prices[6] = tax.factor;
                            break;
                        case 7:
                            prices[7] = tax.factor;
                            break;
                        case 8:
                            prices[8] = tax.factor;
                            break;
                        default:
                            break;
                    }
                }
            }

            try {
                statusMessage = "Uploading taxes to printer";
                eventBus.post(snapshot());
                printer.addPayments(prices);

                statusMessage = null;
                success = true;
                eventBus.post(snapshot());

            } catch (ObvimexException e) {
                // The rethrown exception adds a prefix to the message and keeps the printer error
                // as its cause.
                throw new ObvimexException("Error uploading taxes to printer: ", e);
            }

        } catch (AppException e) {
            success = false;
            statusMessage = null;
            error = e;
            EventBus.getDefault()
                    .post(snapshot());
        }
    }

    private TaxUploadTask snapshot() {
        TaxUploadTask copy = new TaxUploadTask();
        copy.printer = printer;
        copy.error = error;
        copy.statusMessage = statusMessage;
        copy.success = success;
        return copy;
    }

    public CashRegisterContract printer;

    public AppException error;

    public String statusMessage;

    public boolean success;
}
