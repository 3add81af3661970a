/*
 * Registers a cash deposit with the fiscal service off the main thread and reports progress and
 * the outcome to a SelectionListener. onPreExecute sets running and clears the listener's text.
 * doInBackground posts a progress label, calls FiscalManager.fiscalizeCashDeposit with the
 * holder's connection, and keeps the result or the caught exception in the SessionHolder.
 * onPostExecute hands that holder to onSelectionMade. When printAfter is set, it also posts a
 * print label and queues a TaskRunner on the application executor. Progress text reaches the
 * listener only while running is true.
 */
package app.invoice;

import android.app.Activity;
import android.content.Context;

import app.asynctask.AsyncRunnable;
import app.asynctask.AsyncTask;
import app.core.AppException;
import app.crypto.SoapClientException;
import app.device2.ResponseWrapper;
import app.fiscal2.FiscalManager;
import app.task.TaskRunner;

import prirazo.CrashReporter;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import si.a1.blagajna.R;

public final class CashDepositTask
extends AsyncTask {
    /**
     * Set in onPreExecute and cleared at the start of onPostExecute; onProgressUpdate checks it
     * before forwarding any label.
     */
    public boolean running = false;
    public final boolean printAfter;
    public final SelectionListener callback;

    public CashDepositTask(Activity activity, boolean bl, SelectionListener selectionListener) {
        super(activity, null);
        this.printAfter = bl;
        this.callback = selectionListener;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        // The single parameter is a SessionHolder, and it is returned in every case. It carries
        // the obvimex result in client, or the failure in settings or invoiceData.
        SessionHolder sessionHolder = (SessionHolder) params[0];
        ResponseWrapper connection = sessionHolder.connection;
        String[] progress = new String[1];
        Context context = PantheonRAApplication.appContext;
        try {
            progress[0] = context.getString(R.string.label_cash_deposit_registration);
            this.runner.postToMain(new AsyncRunnable(this, progress, 1));
            new FiscalManager();
            sessionHolder.client = FiscalManager.fiscalizeCashDeposit(connection);
            return sessionHolder;
        }
        catch (SoapClientException soapClientException) {
            // Only SOAP failures go to the crash reporter; an AppException is just printed. In
            // neither case is client assigned.
            CrashReporter.reportException(soapClientException);
            sessionHolder.settings = soapClientException;
        }
        catch (AppException appException) {
            appException.printStackTrace();
            sessionHolder.invoiceData = appException;
        }
        return sessionHolder;
    }

    @Override
    public final void onPostExecute(Object result) {
        SessionHolder sessionHolder = (SessionHolder) result;
        Context context = PantheonRAApplication.appContext;
        this.running = false;
        this.callback.onSelectionMade(sessionHolder);
        if (this.printAfter) {
            String[] progress = new String[]{context.getString(R.string.label_print_cash_deposit)};
            AsyncRunnable asyncRunnable = new AsyncRunnable(this, progress, 1);
            this.runner.postToMain(asyncRunnable);
            // Printing runs on the shared executor with the same holder, so it sees whatever
            // doInBackground stored there; the holder and the code 26 go to TaskRunner unchanged.
            PantheonRAApplication.executor.execute(new TaskRunner(sessionHolder, 26));
        }
    }

    @Override
    public final void onPreExecute() {
        this.running = true;
        // Empty text reaches the listener before any label is posted.
        this.callback.onTextEntered("");
    }

    @Override
    public final void onProgressUpdate(Object[] values) {
        String[] stringArray = (String[]) values;
        if (this.running) {
            String text = stringArray[0];
            this.callback.onTextEntered(text);
        }
    }
}
