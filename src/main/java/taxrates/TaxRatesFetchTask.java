/*
 * Loads fiscal tax rate definitions in the background through a sender built for a Croatian fiscal
 * environment, and reports the result to the host activity. A progress dialog is added under the
 * tag cert_work in onPreExecute and found again by that tag in onPostExecute. doInBackground
 * returns null on success or an error message string. That value chooses the toast and is passed
 * to onTaxRatesFetched. The host must be an AppCompatActivity that implements TaxRatesListener.
 */
package taxrates;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.asynctask.AsyncTask;
import app.crypto.FiscalApi;
import app.crypto.FiscalBase;
import app.database.DbSession;
import app.dialog.ProgressDialogFragment;
import app.fiscal2.CloudJsonException;
import app.fiscal2.CroatiaFiscalEnvironment;
import app.fiscal2.FiskalLogWriter;
import app.util.ViewUtil;

import java.util.Date;

import si.a1.blagajna.R;

/**
 * Asynchronous task that fetches the fiscal tax rate definitions
 *
 */
public final class TaxRatesFetchTask extends AsyncTask<Void, Void, String> {

    public TaxRatesFetchTask(Activity hostActivity, String progressTag) {
        super(hostActivity, progressTag);
    }

    @Override
    public final void onPreExecute() {
        // Show work in progress
        final ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(
                null, getActivity().getString(R.string.label_fetching_tax_rates), false);
        dialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "cert_work");
    }

    @Override
    public final String doInBackground(Void... voids) {
        // Any exception from creating the sender or loading the rates becomes a message string
        // instead of propagating.
        try {

            // Execute obvimex request
            final FiscalApi fiscal = FiscalBase.createSender(new CroatiaFiscalEnvironment(1));
            // The timestamps bracket only loadTaxRates(), so the log records the request duration alone.
            final Date startUTS = new Date();
            fiscal.loadTaxRates();
            final Date endUTS = new Date();

            // Fiskal log
            final FiskalLogWriter fiskalLogWriter = new FiskalLogWriter(startUTS, endUTS, 1);
            // The log entry is written only after the request returned, so a failed request leaves
            // no entry.
            DbSession.runInBackground(fiskalLogWriter);

            // A null result reports success
            return null;
        }catch(Exception e){
            // Report the fetch error
            return new CloudJsonException(e, R.string.error_fiskal_fetch_tax_rates).getMessage();
        }
    }

    @Override
    public final void onPostExecute(String error) {
        // Remove progress dialog
        final DialogFragment progress = (DialogFragment)((AppCompatActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("cert_work");
        if (progress != null) {
            progress.dismissAllowingStateLoss();
        }

        // Show message
        if (error == null) {
            ViewUtil.showShortToast(R.string.toast_tax_rates_fetched);
        } else {
            ViewUtil.showShortToast(R.string.toast_tax_rates_fetch_failed);
        }

        // Notify host
        final TaxRatesListener host = (TaxRatesListener) getActivity();
        // A host that does not implement TaxRatesListener fails here with ClassCastException.
        host.onTaxRatesFetched(error);
    }

}
