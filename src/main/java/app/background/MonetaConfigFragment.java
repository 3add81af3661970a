/*
 * Configuration screen for a certificate-based login. It reads stored login data from ConfigStore
 * JSON, shows whether a PKCS12 certificate file is present, and mirrors the state of a separate
 * login worker fragment. onCreate finds or adds that worker under "tag_worker". onResume attaches
 * this screen as the worker's callback and applies its current state through handleLoginState, and
 * onPause detaches it. Confirming the password or PIN dialogs starts a BackgroundRunnable with a
 * new pinRequestId. loadKeyStore opens the stored certificate with a given password and persists
 * that password. Three request counters let isCurrentRequest tell current background results from
 * stale ones.
 */
package app.background;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentTransaction;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.webservice.moneta.LogInWs;
import eu.ralsaren.webservice.moneta.MonetaUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.asynctask.UiTaskRunner;
import app.bill.layout.PrintHelper;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.dialog.NoteDialogFragment;
import app.dialog.YesNoDialogListener;
import app.document.scan.BackgroundRunnable;
import app.document.scan.BackgroundTask;
import app.document.scan.DispatchingListener;
import app.navigation.HeaderHelpFragment;
import app.util.AppUtils;
import app.util.DeduplicatingItemSelectedListener;
import app.util.ViewUtil;
import fiscal.rs.RsPrinterAdapter;

import si.a1.blagajna.R;

public class MonetaConfigFragment extends HeaderHelpFragment implements YesNoDialogListener {
    public final UiTaskRunner executor = UiTaskRunner.INSTANCE;
    /**
     * Counter for the loads that onCreateView starts; compared with the callback's id in
     * isCurrentRequest.
     */
    public int loadRequestId = 0;
    public int saveRequestId = 0;
    /**
     * Shared by the password and PIN jobs, so whichever was started last is the current one.
     */
    public int pinRequestId = 0;
    /**
     * Registered as a field initializer so the launcher exists before the fragment reaches the
     * created state.
     */
    public final ActivityResultLauncher certPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new DispatchingListener(this, 24)
    );
    public MonetaLogInFragment worker;
    @Nullable
    public LogInWs login;

    /**
     * For example, a result tagged with id 3 that arrives after a new load has taken id 4 returns
     * false. It also returns false while the activity is finishing or destroyed, so no views are
     * touched then.
     */
    public static boolean isCurrentRequest(MonetaConfigFragment monetaConfigFragment, int callbackRequestId, int activeRequestId) {
        if (callbackRequestId != activeRequestId) return false;
        if (!monetaConfigFragment.isAdded()) return false;
        Activity activity = monetaConfigFragment.getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        return true;
    }


    //-------------------------------------------------------------
    // LIFECYCLE
    //-------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Date endDate = FiscalConfig.croatiaDeadline;
        String jsonLogin = ConfigStore.getString("moneta_login_json");
        LogInWs loginData = null;
        // A missing or empty stored value leaves login null without showing a toast.
        if (!TextUtils.isEmpty(jsonLogin)) {
            try {
                JSONObject json = new JSONObject(jsonLogin);
                loginData=MonetaUtil.fromJson(json,new LogInWs());
            } catch (JSONException e) {
                Log.debugWithException("ConfigMonetaFragment", "error loading login data from config", e);
                ViewUtil.showShortToast(R.string.toast_moneta_error_loading_old_data);
            }
        }
        this.login = loginData;

        // Reuse the worker fragment if present, otherwise add a new one
        final String tag="tag_worker";
        // The lookup and the add both use the parent manager, so the worker is a sibling of this
        // fragment. Because commit runs asynchronously, the new instance is kept directly instead
        // of being looked up again.
        MonetaLogInFragment worker = (MonetaLogInFragment) getParentFragmentManager().findFragmentByTag(tag);
        if (worker == null) {
            worker = new MonetaLogInFragment();
            final FragmentManager fragmentManager = getParentFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(worker, tag);
            transaction.commit();

        }
        this.worker = worker;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_config_moneta_detail, container, false);

        // Gives the spinner a single placeholder entry, so it has something to show before the
        // background load started below runs.
        PaymentType mockPaymentType = new PaymentType();
        mockPaymentType.name = "...";
        ArrayList<PaymentType> mockPaymentTypes = new ArrayList<>();
        mockPaymentTypes.add(mockPaymentType);
        ViewUtil.populateListSpinner(fragmentView, R.id.spinPaymentType, getActivity(), mockPaymentTypes, mockPaymentType);
        final Spinner paymentTypeSp = fragmentView.findViewById(R.id.spinPaymentType);
        int initialPosition = paymentTypeSp.getSelectedItemPosition();
        // This listener is replaced further down, because setOnItemSelectedListener keeps only the
        // most recently set listener.
        paymentTypeSp.setOnItemSelectedListener(new DeduplicatingItemSelectedListener(new PaymentTypeSelectionListener(this, 1), initialPosition));

        // Each new view gets a new id, so isCurrentRequest can reject a load result that belongs
        // to an earlier view.
        int thisRequest=++loadRequestId;
        BackgroundTask start = new BackgroundTask(this, thisRequest, fragmentView, 8);
        executor.executeIo(start);


        fragmentView.findViewById(R.id.buttonLoadCertificate).setOnClickListener(new ActionClickListener2(this, 0));
        fragmentView.findViewById(R.id.buttonLogin).setOnClickListener(new ActionClickListener2(this, 1));

        final Spinner paymentTypeSp2 = fragmentView.findViewById(R.id.spinPaymentType);
        int initialPosition2 = paymentTypeSp2.getSelectedItemPosition();
        // This mode-0 listener is the one that stays active on the spinner.
        paymentTypeSp2.setOnItemSelectedListener(new DeduplicatingItemSelectedListener(new PaymentTypeSelectionListener(this, 0), initialPosition2));
        // The initial visibility depends on the certificate file and on any stored login, before
        // the worker state is applied in onResume.
        updateCertificateState(fragmentView);
        showLoginDetails(fragmentView);
        return fragmentView;
    }




    @Override
    public void onResume() {
        super.onResume();
        worker.callback = this;
        int state=worker.state;
        // Apply the worker's current state, it may have changed while paused
        handleLoginState(state);
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the callback cleared, the worker cannot update views while this fragment is paused.
        worker.callback = null;
    }


    //-------------------------------------------------------------
    // HELPERS
    //-------------------------------------------------------------

    public final void updateCertificateState(View fragmentView) {
        // Only the presence of the internal certificate file decides this, not whether it can be
        // opened.
        boolean certificateLoaded = AppUtils.internalFileExists("moneta_cert.p12");
        if (certificateLoaded) {
            setCertificateStatus(fragmentView, getString(R.string.label_moneta_certificate_loaded), true);
            ViewUtil.setViewVisibility(fragmentView, R.id.buttonLogin, View.VISIBLE);
            // Login details show only when a certificate exists and login data is present.
            ViewUtil.setViewVisibility(fragmentView, R.id.layoutLoginDetails, login != null ? View.VISIBLE : View.GONE);
        } else {
            ViewUtil.setViewVisibility(fragmentView, R.id.layoutLoginDetails, View.GONE);
            ViewUtil.setViewVisibility(fragmentView, R.id.buttonLogin, View.GONE);
            setCertificateStatus(fragmentView, getString(R.string.label_moneta_no_certificate), false);
        }
    }

    public final void setCertificateStatus(View fragmentView, String statusText, boolean certificateLoaded) {
        @DrawableRes int iconResource;
        @ColorRes int colorResource;
        if (certificateLoaded) {
            colorResource = R.color.green;
            iconResource = android.R.drawable.presence_online;
        } else {
            colorResource = R.color.red;
            iconResource = android.R.drawable.presence_offline;
        }
        TextView certificateStatus = fragmentView.findViewById(R.id.textCertificateStatus);
        certificateStatus.setTextColor(getActivity().getColor(colorResource));
        certificateStatus.setText(statusText);
        certificateStatus.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0);
    }

    public final void showLoginDetails(View fragmentView) {
        if (login != null) {
            ViewUtil.setViewText(fragmentView, R.id.textName, login.Name);
            ViewUtil.setViewText(fragmentView, R.id.textCustomName,login.CustomName);
            ViewUtil.setViewText(fragmentView, R.id.textMid, login.Mid);
            // Pid is an Integer that is widened to long for setLongText.
            ViewUtil.setLongText(fragmentView, R.id.textPid, (long) login.Pid.intValue());
        }
    }



    //-------------------------------------------------------------
    // PROCESS RESULT
    //-------------------------------------------------------------

    // Updates the view for the given worker login state
    public final void handleLoginState(int state) {
        // Only states 0, 1, 3 and 4 are handled. Any other value leaves the views unchanged.
        switch (state) {
            case 3: // failed
                ViewUtil.setViewVisibility(getView(), R.id.layoutLoginDetails, View.GONE);
                ViewUtil.setViewVisibility(getView(), R.id.progress, View.GONE);
                ViewUtil.setViewVisibility(getView(), R.id.error, View.VISIBLE);
                ViewUtil.setViewText(getView(), R.id.error, worker.errorMessage);
                break;
            case 4: // logged in
                // If the worker supplies no login data, login becomes null and the stored JSON is
                // left as it was.
                login = worker.logInService;
                if (login != null) {
                    try {
                        String loginJson = MonetaUtil.toJson(login).toString();
                        Date endDate = FiscalConfig.croatiaDeadline;
                        ConfigStore.setString("moneta_login_json", loginJson, true);
                    } catch (JSONException e) {
                        Log.debugWithException("ConfigMonetaFragment", "error saving login data to config", e);
                        ViewUtil.showShortToast(R.string.toast_moneta_error_saving_login_data);
                        Date endDate = FiscalConfig.croatiaDeadline;
                        // The stored login is cleared so that the next onCreate does not load data
                        // inconsistent with the new login.
                        ConfigStore.setString("moneta_login_json", null, true);
                    }
                }
                // Because login is set by now, this also shows the details section when a
                // certificate exists.
                updateCertificateState(getView());
                ViewUtil.setViewVisibility(getView(), R.id.progress, View.GONE);
                ViewUtil.setViewVisibility(getView(), R.id.error, View.GONE);
                showLoginDetails(getView());
                break;
            case 1: // logging in
                ViewUtil.setViewVisibility(getView(), R.id.layoutLoginDetails, View.GONE);
                ViewUtil.setViewVisibility(getView(), R.id.progress, View.VISIBLE);
                ViewUtil.setViewVisibility(getView(), R.id.error, View.GONE);
                break;
            case 0: // ready
                updateCertificateState(getView());
                ViewUtil.setViewVisibility(getView(), R.id.progress, View.GONE);
                ViewUtil.setViewVisibility(getView(), R.id.error, View.GONE);
                break;
        }
    }

    @Override
    public void onDateRangeConfirmed(DialogFragment dialog) {
        String dialogTag = dialog.getTag();
        // Comparing the constant first avoids a NullPointerException if the dialog has no tag.
        if ("tag_certificate_password".equals(dialogTag)) {
            String password = ((NoteDialogFragment) dialog).getNoteText();
            // Callback that receives the result of opening the certificate with the entered
            // password.
            RsPrinterAdapter onResult = new RsPrinterAdapter(this,17);
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                int thisRequest=++pinRequestId;
                // Without an activity, no job starts and pinRequestId is not incremented.
                executor.executeIo(new BackgroundRunnable(this, activity, password,thisRequest, onResult, 2));
            }
        }else
        if ("tag_pin".equals(dialogTag)) {
            final String pin = ((NoteDialogFragment) dialog).getNoteText();
            Date endDate = FiscalConfig.croatiaDeadline;
            // The PIN is stored before the job runs and is reused together with the password saved
            // earlier.
            ConfigStore.setString("moneta_pin", pin, true);
            final String password = ConfigStore.getString("moneta_pass");
            final PrintHelper request = new PrintHelper(this, pin, 8);
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                int thisRequest=++pinRequestId;
                executor.executeIo(new BackgroundRunnable(this, activity, password, thisRequest,request, 2));
            }
        }
    }


    //-------------------------------------------------------------
    // USER INPUT
    //-------------------------------------------------------------

    @Override
    public void onNegative(DialogFragment dialog) {}

    //-------------------------------------------------------------
    // BACKGROUND WORK
    //-------------------------------------------------------------

    @Override
    public void onCancelled(DialogFragment dialog) {}

    /**
     * Opens the internal PKCS12 certificate file with the given password; a null password is
     * treated as an empty one. A wrong password makes load throw before the save below, so only a
     * password that opened the file is persisted.
     */
    public static KeyStore loadKeyStore(MonetaConfigFragment monetaConfigFragment, FragmentActivity appContext, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream certStream = appContext.openFileInput("moneta_cert.p12")) {
            keyStore.load(certStream, password != null ? password.toCharArray() : new char[0]);
        }
        Date endDate = FiscalConfig.croatiaDeadline;
        ConfigStore.setString("moneta_pass", password, true);
        return keyStore;
    }
}
