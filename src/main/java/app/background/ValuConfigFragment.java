/*
 * Screen for loading a PKCS#12 certificate and registering a terminal. A headless
 * ValuRegistrationFragment, found or added by tag in onCreate, does the registration; onResume
 * makes this fragment its resultListener and replays its resultCode through applyWorkerState, and
 * onPause detaches it. Background work goes through UiTaskRunner.executeIo, each task carrying the
 * current value of one of the counters so results from superseded requests can be recognized. The
 * certificate password dialog and the terminal name dialog both start a BackgroundRunnable with a
 * password, and loadKeyStore saves the password that opened the key store for the later
 * terminal-name step.
 */
package app.background;

import androidx.activity.result.contract.ActivityResultContracts;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import app.asynctask.UiTaskRunner;
import app.bill.layout.PrintHelper;
import app.config.ConfigStore;
import app.dialog.NoteDialogFragment;
import app.dialog.YesNoDialogListener;
import app.document.scan.BackgroundRunnable;
import app.document.scan.BackgroundTask;
import app.document.scan.DispatchingListener;
import app.navigation.HeaderHelpFragment;
import app.product.SpinnerSelectionListener;
import app.util.AppUtils;
import app.util.DeduplicatingItemSelectedListener;
import app.util.ViewUtil;
import fiscal.rs.RsPrinterAdapter;

import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.webservice.valu.RegistrationTerminalResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import si.a1.blagajna.R;

public class ValuConfigFragment extends HeaderHelpFragment implements YesNoDialogListener {

    public final UiTaskRunner backgroundExecutor = UiTaskRunner.INSTANCE;

    public RegistrationTerminalResponse terminalResponse;

    public ValuRegistrationFragment walletWorker;

    public final ActivityResultLauncher filePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new DispatchingListener(this, 26));

    /**
     * Bumped on each view creation; the load task for that view carries the new value.
     */
    public int loadCounter = 0;

    public int pendingCounter = 0;

    /**
     * Shared by the password and terminal-name requests, so a newer request of either kind
     * supersedes an older one.
     */
    public int passwordRequestCount = 0;

    /**
     * Bumped when registration succeeds and the follow-up task starts.
     */
    public int progressCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String valuTid = ConfigStore.getString("valu_tid");

        // A stored terminal id, e.g. "42", recreates a response with iTId 42; a non-numeric value
        // makes parseInt throw.
        terminalResponse = !TextUtils.isEmpty(valuTid) ? new RegistrationTerminalResponse() : null;
        if (terminalResponse != null) terminalResponse.iTId = Integer.parseInt(valuTid);

        ValuRegistrationFragment worker =
                (ValuRegistrationFragment) getParentFragmentManager().findFragmentByTag("tag_ts_wallet_worker");

        // Reusing the worker found by tag avoids a second worker after recreation, so a running
        // registration keeps its state.
        if(worker == null){
            worker = new ValuRegistrationFragment();
            getParentFragmentManager().beginTransaction()
                    .add(worker, "tag_ts_wallet_worker").commit();
        }

        walletWorker = worker;

        Log.log(3, "ConfigValuFragment", "ClientCertificate exist " +
                AppUtils.internalFileExists("ClientCert.p12"));
        Log.log(3, "ConfigValuFragment", "ServerCertificate exist " +
                AppUtils.internalFileExists("ServerCert.p7b"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View currentView = inflater.inflate(R.layout.fragment_config_valu_detail,
                container, false);

        currentView.findViewById(R.id.buttonLoadCertificate).setOnClickListener(
                new ValuButtonListener(this, 0));
        currentView.findViewById(R.id.buttonRegister).setOnClickListener(
                new ValuButtonListener(this, 1));
        // The spinner starts with one placeholder entry, which is selected.
        PaymentType firstElement = new PaymentType();
        firstElement.name="...";
        ArrayList<PaymentType> listPt = new ArrayList<>();
        listPt.add(firstElement);
        ViewUtil.populateListSpinner(currentView, R.id.spinPaymentType, getActivity(),
                listPt, firstElement);
        Spinner spin = currentView.findViewById(R.id.spinPaymentType);
        SpinnerSelectionListener original = new SpinnerSelectionListener(this, 6);
        // The wrapper gets the position selected at setup, 0 for the placeholder.
        final int lastPosition = spin.getSelectedItemPosition();
        spin.setOnItemSelectedListener(new DeduplicatingItemSelectedListener(original, lastPosition));

        final int myLoadCounter = ++loadCounter;

        backgroundExecutor.executeIo(new BackgroundTask(
                this, myLoadCounter, currentView, 12));

        // Sets the certificate rows first; the stored terminal id is then shown if there is one.
        updateCertificateState(currentView);
        if (terminalResponse != null) ViewUtil.setViewText(currentView, R.id.textName,
                terminalResponse.iTId.toString());

        return currentView;
    }

    // Results of stale background tasks are ignored once the counter has moved on
    public static boolean isAttachedAndAlive(ValuConfigFragment fragment, int taskId, int currentId) {
        if (taskId != currentId || !fragment.isAdded()) return false;
        final Activity activity = fragment.getActivity();
        return (activity != null) && !activity.isFinishing() && !activity.isDestroyed();
    }

    // Also stores the password that opened the certificate
    public static KeyStore loadKeyStore(ValuConfigFragment _this, FragmentActivity activity, String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // A null password is passed to load as an empty char array.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");

        // The stream is closed even if load throws; a missing file or wrong password propagates as
        // an exception, so the password is saved below only after a successful load.
        try (FileInputStream certInput = activity.openFileInput("ts_wallet_cert.p12")) {
            keyStore.load(certInput, (password == null) ? new char[0] : password.toCharArray());
        }
        ConfigStore.setString("valu_initial_pass", password, true);
        return keyStore;
    }

    /**
     * Without the certificate file the login details and button are hidden and a red status is
     * shown; with it the button is shown, and the details only when a terminal id is known.
     */
    public void updateCertificateState(View currentView) {
        boolean hasCertificate = AppUtils.internalFileExists("ts_wallet_cert.p12");
        if (!hasCertificate) {
            ViewUtil.setViewVisibility(currentView, R.id.layoutLoginDetails, View.GONE);
            ViewUtil.setViewVisibility(currentView, R.id.buttonLogin, View.GONE);
            showCertificateStatus(currentView, getString(R.string.label_valu_no_certificate), false);
        } else {
            showCertificateStatus(currentView, getString(R.string.label_valu_certificate_loaded), true);
            ViewUtil.setViewVisibility(currentView, R.id.buttonLogin, View.VISIBLE);
            ViewUtil.setViewVisibility(currentView, R.id.layoutLoginDetails,
                    (terminalResponse != null) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Green with the online icon for good, red with the offline icon otherwise.
     */
    public void showCertificateStatus(View view, String text, boolean good) {

        int colorRes;
        int drawableRes;

        if (good) {
            drawableRes = android.R.drawable.presence_online;
            colorRes = R.color.green;
        } else {
            drawableRes = android.R.drawable.presence_offline;
            colorRes = R.color.red;
        }

        TextView txtStatus = view.findViewById(R.id.textCertificateStatus);

        // Needs an attached activity, as getActivity() is dereferenced.
        txtStatus.setTextColor(getActivity().getColor(colorRes));
        txtStatus.setText(text);
        txtStatus.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaying the worker's current code shows any state change that happened while this
        // fragment was paused.
        walletWorker.resultListener = this;
        applyWorkerState(walletWorker.resultCode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the worker calling into a paused fragment; onResume replays its state later.
        walletWorker.resultListener = null;
    }

    /**
     * Codes 0, 1, 3 and 4 each set the progress, error and login-detail rows; any other code
     * changes nothing.
     */
    public void applyWorkerState(int state) {

        switch (state) {

            case 0: {

                View currentView = getView();
                updateCertificateState(currentView);
                ViewUtil.setViewVisibility(currentView, R.id.progress, View.GONE);
                ViewUtil.setViewVisibility(currentView, R.id.error, View.GONE);
                break;
            }

            case 1: {

                View currentView = getView();
                ViewUtil.setViewVisibility(currentView, R.id.layoutLoginDetails, View.GONE);
                ViewUtil.setViewVisibility(currentView, R.id.progress, View.VISIBLE);
                ViewUtil.setViewVisibility(currentView, R.id.error, View.GONE);
                break;
            }

            case 3: {

                View currentView = getView();
                ViewUtil.setViewVisibility(currentView, R.id.layoutLoginDetails, View.GONE);
                ViewUtil.setViewVisibility(currentView, R.id.progress, View.GONE);
                ViewUtil.setViewVisibility(currentView, R.id.error, View.VISIBLE);
                // The error text is read from the worker, which owns the failure message.
                ViewUtil.setViewText(currentView, R.id.error, walletWorker.errorMessage);
                break;
            }

            case 4: {

                // Success adopts the worker's response and starts a follow-up task tagged with a
                // fresh progressCounter value.
                this.terminalResponse = walletWorker.registrationResponse;
                final int currentRequest = ++progressCounter;
                ViewUtil.setViewVisibility(getView(), R.id.progress, View.VISIBLE);
                ViewUtil.setViewVisibility(getView(), R.id.error, View.GONE);

                RegistrationTerminalResponse terminalResponse = this.terminalResponse;
                backgroundExecutor.executeIo(new BackgroundTask(
                        currentRequest, 14, this,
                        terminalResponse));
                break;
            }

        }
    }

    @Override
    public void onPositive(DialogFragment dialog) {

        // The entered password and the next step object go to a background runnable, which can
        // load the key store with it.
        if ("tag_certificate_password".equals(dialog.getTag())) {

            NoteDialogFragment passwordDialog = (NoteDialogFragment) dialog;
            String password = passwordDialog.getNoteText();

            RsPrinterAdapter nextAction = new RsPrinterAdapter(this, 19);
            FragmentActivity activity = getActivity();

            // With no activity attached, nothing is started.
            if (activity != null) {

                final int currentRequest = ++passwordRequestCount;

                this.backgroundExecutor.executeIo(new BackgroundRunnable(
                        this, activity, password,
                        currentRequest, nextAction, 3));
            }
        } else if ("tag_terminal_name".equals(dialog.getTag())) {

            NoteDialogFragment nameDialog = (NoteDialogFragment) dialog;
            String terminalName = nameDialog.getNoteText();

            // Reuses the password that loadKeyStore saved after the certificate was last opened.
            String password = ConfigStore.getString("valu_initial_pass");

            PrintHelper nextAction = new PrintHelper(this, terminalName, 10);
            FragmentActivity activity = getActivity();

            if (activity != null) {

                final int currentRequest = ++passwordRequestCount;

                this.backgroundExecutor.executeIo(new BackgroundRunnable(
                        this, activity, password,
                        currentRequest, nextAction, 3));
            }
        }
    }

    @Override
    public void onNegative(DialogFragment dialog) {

    }

    @Override
    public void onCancelled(DialogFragment dialog) {

    }
}
