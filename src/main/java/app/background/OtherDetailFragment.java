/*
 * Settings screen for miscellaneous options. onCreateView fills the checkboxes, the thumbnail-mode
 * spinner, the visibility of optional sections and the fiscal log path from ConfigStore and the
 * update preference. It also starts a background task tagged with a view request id and wires the
 * diagnostic and update buttons. onPause writes the controls back: the online-updater checkbox
 * either schedules update checks or clears its preference and cancels scheduled work, and the
 * other checkboxes, the payment type and the log path go to ConfigStore. isActivityAlive lets
 * background work check that its result still matches the current view and that the host activity
 * is usable.
 */
package app.background;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

import si.a1.blagajna.R;
import app.asynctask.UiTaskRunner;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.document.scan.ActionClickListener;
import app.document.scan.BackgroundTask;
import app.document.scan.DispatchingListener;
import app.enums.Country2;
import app.enums.ViewMode;
import app.logic.BusinessHelper;
import app.navigation.HeaderHelpFragment;
import app.update.UpdateScheduler;
import app.util.ViewUtil;
import licensing.LicenseType;

public class OtherDetailFragment extends HeaderHelpFragment {

    /**
     * Set to the view built by the latest onCreateView call.
     */
    public View rootView;
    public final UiTaskRunner uiExecutor = UiTaskRunner.INSTANCE;
    public int troubleshootingClicks = 0;
    /**
     * The launcher is registered during field initialization, before the fragment is created, as
     * AndroidX requires. Its results are dispatched through a DispatchingListener with code 25.
     */
    public final ActivityResultLauncher installPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new DispatchingListener(this, 25));
    /**
     * Raised once per created view, and background tasks are built with its value.
     */
    public int viewRequestCounter = 0;

    /**
     * Returns true only when requestId equals currentViewRequest, the fragment is added, and the
     * activity exists and is neither finishing nor destroyed. For example, requestId 1 with
     * currentViewRequest 2 returns false before the activity is even checked.
     */
    public static boolean isActivityAlive(OtherDetailFragment fragment, int currentViewRequest, int requestId) {
        if (requestId != currentViewRequest || !fragment.isAdded()) {
            return false;
        }
        Activity activity = fragment.getActivity();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_other_detail, container, false);

        ViewUtil.populateEnumSpinner(
                view, R.id.product_thumbnails,
                getActivity(), ViewMode.class, FiscalConfig.getThumbnailsMode()
        );
		
		ViewUtil.setCheckedState(
			view,
			R.id.cb_updater_online,
			PantheonRAApplication.getPrefs().getBoolean("use_update_service", false)
		);

        ViewUtil.setCheckedState(view, R.id.fenraTor, FiscalConfig.isFenraTorEnabled());
        ViewUtil.setViewVisible(view, R.id.layoutFenraTor, com.bumptech.glide.QueryHelpers.Q() != LicenseType.RA);

        ViewUtil.setCheckedState(view, R.id.useTables, ConfigStore.getBooleanOrDefault("use_tables", false));
        ViewUtil.setViewVisible(view, R.id.layoutTableManagement,
                com.bumptech.glide.QueryHelpers.m("TM") && FiscalConfig.getCountry() != Country2.MONTENEGRO);

        ViewUtil.setCheckedState(view, R.id.useUniqueOib, ConfigStore.getBooleanOrDefault("use_unique_oib", false));
        // The vet-insurance controls show only for Slovenia, and elsewhere the checkbox is left
        // unchecked even if the stored flag is true.
        ViewUtil.setViewVisible(view, R.id.layoutVetInsurance, FiscalConfig.getCountry() == Country2.SLOVENIA);
        ViewUtil.setCheckedState(view, R.id.isVetInsurance,
                ConfigStore.getBoolean("vet_insurance_use") && FiscalConfig.getCountry() == Country2.SLOVENIA);

        ViewUtil.setViewText(view, R.id.fiskal_log_save_path, FiscalConfig.getFiskalLogSavePath());
        ViewUtil.setCheckedState(view, R.id.fiskal_log_save_yn, ConfigStore.getBoolean("fiskal_log_save_yn"));

        // The counter is raised before the task is built, so the task carries this view's id, and
        // a task started for an earlier view holds an older number.
        ++viewRequestCounter;
        uiExecutor.executeIo(new BackgroundTask(this, viewRequestCounter, view, 10));

        rootView = view;

        // Dijagnostika
        view.findViewById(R.id.button_troubleshooting).setOnClickListener(new UpdateClickListener(this,0));
        view.findViewById(R.id.button_reconnect).setOnClickListener(new ActionClickListener(this,5));

        view.findViewById(R.id.button_install_new_version).setOnClickListener(new UpdateClickListener(this,1));

        View buttonPath = view.findViewById(R.id.buttonPath);
        // The path button may be missing from the layout, and then no listener is attached.
        if (buttonPath != null) {
            buttonPath.setOnClickListener(new UpdateClickListener(this,2));
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        View view = getView();
        // Without a view there are no controls to read, so nothing is saved.
        if (view == null) return;

        // Turning the box on only schedules update checks here. Turning it off also writes the
        // preference as false and cancels the queued update work.
        if (ViewUtil.isViewChecked(view, R.id.cb_updater_online)) {
            BusinessHelper.scheduleUpdateChecks();
        } else {
            PantheonRAApplication app = PantheonRAApplication.instance;
            Log.log(4, "Updater", "Stop online update checks");

            SharedPreferences prefs = PantheonRAApplication.getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("use_update_service", false);
            editor.apply();

            UpdateScheduler.cancelUpdateWork(app);
        }

        Date croatiaNow = FiscalConfig.croatiaDeadline;
        // The fenraTor checkbox is stored under the key internal_document_enabled, not under a key
        // matching its view id.
        ConfigStore.setBoolean("internal_document_enabled", ViewUtil.isViewChecked(view, R.id.fenraTor), true);
        ConfigStore.setBoolean("use_tables", ViewUtil.isViewChecked(view, R.id.useTables), true);
        ConfigStore.setBoolean("use_unique_oib", ViewUtil.isViewChecked(view, R.id.useUniqueOib), true);
        ConfigStore.setBoolean("vet_insurance_use", ViewUtil.isViewChecked(view, R.id.isVetInsurance), true);

        // When no payment type is selected, the stored value is set to null. Otherwise the
        // selected type's payment_type_uid is stored, not its numeric id.
        Long paymentTypeId = ViewUtil.getEntityId(view, R.id.spinPaymentType, PaymentType.class);
        if (paymentTypeId != null) {
            ConfigStore.setString("vet_insurance_payment_type",
                    PaymentType.get(paymentTypeId).payment_type_uid, true);
        } else {
            ConfigStore.setString("vet_insurance_payment_type", null, true);
        }

        ConfigStore.setString("fiskal_log_save_path",
                ViewUtil.getViewText(view, R.id.fiskal_log_save_path), true);
        ConfigStore.setBoolean("fiskal_log_save_yn",
                ViewUtil.isViewChecked(view, R.id.fiskal_log_save_yn), true);
    }
}
