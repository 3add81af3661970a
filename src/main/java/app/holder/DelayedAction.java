package app.holder;

import android.util.Pair;

import app.tasks.FiscalizeResult;
import app.util.ViewUtil;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.register.FinishInvoiceActivity;
import si.a1.blagajna.R;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Kind 1: the table of USB serial drivers, keyed by Pair(vendor id, product id), that
 * TypedHolder.openMatchingDevices probes. Kind 14: starts the payment of an invoice once the
 * finish screen's payment service is bound.
 */
public class DelayedAction implements Runnable {
    public final int kind;
    public final HashMap map = new HashMap();
    public final Object target;
    public final Invoice invoice;

    public DelayedAction(int kind) {
        this(kind, null, null);
    }

    public DelayedAction(int kind, Object target, Invoice invoice) {
        this.kind = kind;
        this.target = target;
        this.invoice = invoice;
    }

    @Override
    public void run() {
        if (kind == 14) {
            FinishInvoiceActivity activity = (FinishInvoiceActivity) target;
            activity.paymentBinder.service.startPayment(new FiscalizeResult(invoice, ViewUtil.isActivityChecked(activity, R.id.cbPrintCopy)));
        }
    }

    /** Called by FiskalServiceRs when the reply parses as an error body; the caller then returns null. */
    public static void trigger() {
    }

    /** Adds each (vendor, product) pair that the driver class lists in its static getSupportedDevices(). */
    public DelayedAction addDriver(Class driverClass) {
        try {
            Method method = driverClass.getMethod("getSupportedDevices");
            Map<Integer, int[]> devices = (Map<Integer, int[]>) method.invoke(null);
            for (Map.Entry<Integer, int[]> entry : devices.entrySet()) {
                for (int productId : entry.getValue()) {
                    map.put(Pair.create(entry.getKey(), productId), driverClass);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return this;
    }
}
