package app.bill;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import app.bluetooth.PrinterCommands;
import app.config.ConfigStore;
import app.enums.PaymentMethod3;
import app.fiscal2.MoneyAmount;
import app.task.TaskRunner;
import app.util.ViewUtil;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.monitor.Log;

import si.a1.blagajna.R;

/**
 * Keeps the invoice whose payment is being changed and the edited payment parts across
 * recreation of BillPaymentActivity. Applying the change runs in the background (TaskRunner 17),
 * which reports through ProgressEvents; a successful run closes the activity with RESULT_OK.
 */
public final class BillPaymentFragment extends Fragment {
    public Invoice invoice;
    /** The payment parts as edited on the screen; the stored ones stay on the invoice. */
    public ArrayList<InvoicePaymentType> paymentTypes = new ArrayList<>();
    /** Shows the card terminal's messages while a card payment runs. */
    public final PrinterCommands invoiceSorter = new PrinterCommands(0);
    /** Shows the Moneta token prompt while a Moneta payment runs. */
    public final PrinterCommands processorContext = invoiceSorter;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        EventBus.getDefault().register(this);
    }

    public void loadInvoice(long id) {
        invoice = Invoice.get(id);
        // Separate copies of the stored parts, so editing them leaves the invoice's list as stored.
        paymentTypes = InvoicePaymentType.queryInvoicePaymentTypesForInvoice(id);
    }

    /** Applies the edited parts to the invoice in the background. */
    public void processPayments() {
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.label_loading), true, false);
        PantheonRAApplication.executor.execute(new TaskRunner(this, 17));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(ProgressEvent event) {
        if (!event.done) {
            if (progressDialog != null && event.text != null) {
                progressDialog.setMessage(event.text);
            }
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        Activity activity = getActivity();
        if (event.error) {
            ViewUtil.showShortToastMessage(event.text);
        } else if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    /** Net paid amount of the parts: each amount less its returned change. */
    public static MoneyAmount calculatePaidAmount(ArrayList<InvoicePaymentType> parts, MoneyAmount total) {
        MoneyAmount paid = MoneyAmount.ZERO;
        for (InvoicePaymentType part : parts) {
            if (part.amount != null) {
                paid = paid.add(part.amount);
            }
            if (part.return_amount != null) {
                paid = paid.subtract(part.return_amount);
            }
        }
        return paid;
    }

    /**
     * False when a stored Moneta payment has lost its transaction number, so it could not be
     * reversed.
     */
    public static boolean isMonetaValid(ArrayList<InvoicePaymentType> parts) {
        PaymentType moneta = PaymentType.getByCode(ConfigStore.getString("moneta_payment_type"));
        for (InvoicePaymentType part : parts) {
            if (moneta != null && moneta.id.equals(part.payment_type_id) && part.id != null && part.payment_number == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * False when the card terminal is in use and a stored card payment has no terminal
     * transaction number.
     */
    public static boolean isPosTerminalValid(ArrayList<InvoicePaymentType> parts) {
        if (!ConfigStore.getBoolean("pos_terminal_use")) {
            return true;
        }
        for (InvoicePaymentType part : parts) {
            PaymentType type = PaymentType.get(part.payment_type_id.longValue());
            if (type != null && type.payment_method == PaymentMethod3.CARD && part.id != null && part.payment_number == null) {
                return false;
            }
        }
        return true;
    }

    /** Ends the background run with an error that the screen shows. */
    public static void showPaymentError(String title, String message, Exception e) {
        Log.errorWithException("BillPaymentFragment", title, e);
        EventBus.getDefault().post(new ProgressEvent(message, true, true));
    }
}
