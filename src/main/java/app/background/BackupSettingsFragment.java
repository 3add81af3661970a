/*
 * Shows the backup settings screen: status lines for cloud, USB and email backups, one button per
 * backup and restore path, and two spinners for automatic backup periods over Wi-Fi and mobile
 * data. Long-running work goes through a BackupWorkerFragment found or added under the tag
 * tag_backup_worker. This fragment attaches itself to the worker as callbacks only between
 * onResume and onPause. Confirmations come back through onDateRangeConfirmed and are told apart by
 * the dialog's tag. A USB restore takes two steps: a question, then a password dialog whose
 * confirmation starts the restore with restorePath.
 */
package app.background;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.asynctask.UiTaskRunner;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.dialog.NoteDialogFragment;
import app.dialog.YesNoDialogListener;
import app.enums.ScheduleInterval;
import app.home.callbacks.ProgressState;
import app.navigation.HeaderHelpFragment;
import app.progress.ProgressRequest;
import app.util.FormatUtils;
import app.util.ViewUtil;

import com.bumptech.glide.AppHelpers;

import java.util.Date;

import si.a1.blagajna.R;

public class BackupSettingsFragment extends HeaderHelpFragment implements YesNoDialogListener {
    public final UiTaskRunner state = UiTaskRunner.INSTANCE;
    /**
     * Set in onCreate before any view exists; onCreateView, onResume, onPause and the dialog
     * handlers all dereference it.
     */
    public BackupWorkerFragment worker;

    public int pendingOps = 0;
    /**
     * backupFile and restorePath survive recreation through the state_backup_file and
     * state_restore_backup_path keys, written in onSaveInstanceState and read in onCreate.
     */
    public Uri backupFile;
    public String restorePath;

    /**
     * UsbBackupResultListener kind 0 handles createDocumentLauncher results and kind 1 handles
     * openDocumentLauncher results.
     */
    public final ActivityResultLauncher createDocumentLauncher;
    public final ActivityResultLauncher openDocumentLauncher;

    public BackupSettingsFragment() {
        // Registration happens in the constructor because AndroidX requires
        // registerForActivityResult to be called before the fragment reaches the created state.
        this.createDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new UsbBackupResultListener(this, 0));
        this.openDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new UsbBackupResultListener(this, 1));
    }

    // --- Fragment lifecycle ---
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Reusing a worker already registered under the tag keeps a single worker across fragment
        // recreation. Because commit runs later, a new worker is kept through the local reference
        // rather than looked up again.
        BackupWorkerFragment wf = (BackupWorkerFragment) getParentFragmentManager().findFragmentByTag("tag_backup_worker");
        if (wf == null) {
            wf = new BackupWorkerFragment();
            FragmentManager fmgr = getParentFragmentManager();
            FragmentTransaction ft = fmgr.beginTransaction();
            ft.add(wf, "tag_backup_worker");
            ft.commit();
        }
        worker = wf;
        if (b != null) {
            if (b.containsKey("state_backup_file")) {
                // The URI is stored as a string, so it is parsed back here.
                backupFile = Uri.parse(b.getString("state_backup_file"));
            }
            if (b.containsKey("state_restore_backup_path")) {
                restorePath = b.getString("state_restore_backup_path");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        if (backupFile != null) {
            b.putString("state_backup_file", backupFile.toString());
        }
        if (restorePath != null) {
            b.putString("state_restore_backup_path", restorePath);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While resumed, the worker has this fragment as its callbacks and is then asked to show
        // any pending progress and to dismiss progress, the same two calls made in onPause.
        worker.callbacks = this;
        worker.showPendingProgress();
        worker.dismissProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing callbacks means the worker holds no reference to this fragment while it is
        // paused.
        worker.callbacks = null;
        worker.showPendingProgress();
        worker.dismissProgress();
    }

    // --- UI creation ---
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle b) {
        View view = inflater.inflate(R.layout.fragment_config_backup_detail, parent, false);
        updateBackupStatus(view);

        // Each button gets a BackupClickListener whose kind picks the action: 0 cloud backup, 1
        // cloud restore, 2 stick backup, 3 USB restore, 4 email backup.
        view.findViewById(R.id.button_cloud_backup).setOnClickListener(new BackupClickListener(this, 0));

        Button restore = view.findViewById(R.id.button_cloud_restore);
        // The restore button starts hidden with the checking indicator shown, while
        // worker.startCloudCheck is started.
        restore.setVisibility(View.GONE);
        ViewUtil.setViewVisibility(view, R.id.layoutCheckingRestoreProgress, View.VISIBLE);
        worker.startCloudCheck();

        restore.setOnClickListener(new BackupClickListener(this, 1));

        view.findViewById(R.id.button_stick_backup).setOnClickListener(new BackupClickListener(this, 2));
        view.findViewById(R.id.button_usb_restore).setOnClickListener(new BackupClickListener(this, 3));
        view.findViewById(R.id.button_email_backup).setOnClickListener(new BackupClickListener(this, 4));

        FragmentActivity activity = getActivity();
        Date now = FiscalConfig.croatiaDeadline;
        // The spinners are first filled using the ScheduleInterval codes stored in ConfigStore,
        // then setSelection below overrides the selection with positions saved in BackupPrefs.
        ViewUtil.populateEnumSpinner(view, R.id.spinner_custom_time_of_auto_backup_wi_fi, activity, ScheduleInterval.class, ScheduleInterval.BY_CODE.get(ConfigStore.getString("type_custom_period_auto_backup_wi_fi")));
        ViewUtil.populateEnumSpinner(view, R.id.spinner_custom_time_of_auto_backup_mobile_data, getActivity(), ScheduleInterval.class, ScheduleInterval.BY_CODE.get(ConfigStore.getString("type_custom_period_auto_backup_mobile_data")));
        Spinner wifiSpinner = (Spinner) view.findViewById(R.id.spinner_custom_time_of_auto_backup_wi_fi);
        Spinner mobileSpinner = (Spinner) view.findViewById(R.id.spinner_custom_time_of_auto_backup_mobile_data);
        SharedPreferences prefs = view.getContext().getSharedPreferences("BackupPrefs", Context.MODE_PRIVATE);
        // The saved values are positions in ScheduleInterval.values(). The defaults 2 and 3 map to
        // 86400000 ms (one day) and 172800000 ms (two days) in BackupTimeSpinnerListener.
        int savedWifi = prefs.getInt("WiFiBackupTime", 2);
        int saved5g = prefs.getInt("MobileDataBackupTime", 3);
        wifiSpinner.setSelection(savedWifi);
        mobileSpinner.setSelection(saved5g);
        // Kind 0 writes the Wi-Fi settings and kind 1 the mobile-data settings; both write
        // positions to the same BackupPrefs file read above.
        AdapterView.OnItemSelectedListener spinnerListener = new BackupTimeSpinnerListener(0, this, prefs);
        wifiSpinner.setOnItemSelectedListener(spinnerListener);
        AdapterView.OnItemSelectedListener mobileListener = new BackupTimeSpinnerListener(1, this, prefs);
        mobileSpinner.setOnItemSelectedListener(mobileListener);
        return view;
    }

    public final void updateBackupStatus(View root) {
        Date now = FiscalConfig.croatiaDeadline;
        // A null timestamp means that backup was never made and selects the not-created label;
        // otherwise the label is followed by the timeSince text for that date.
        Date cloudBackupDate = ConfigStore.getDate("cloud_backup_timestamp");
        Date usbBackupDate = ConfigStore.getDate("usb_backup_timestamp");
        Date emailBackupDate = ConfigStore.getDate("email_backup_timestamp");
        String cloudAgo = FormatUtils.timeSince(cloudBackupDate);
        String usbAgo = FormatUtils.timeSince(usbBackupDate);
        String emailAgo = FormatUtils.timeSince(emailBackupDate);
        boolean cloudBackupExists = cloudBackupDate != null;
        boolean usbBackupExists = usbBackupDate != null;
        boolean hasEmailBackup = emailBackupDate != null;
        String cloudStatus = cloudBackupExists ? getString(R.string.label_backup_last_cloud) + cloudAgo : getString(R.string.label_backup_cloud_not_created);
        String usbStatus = usbBackupExists ? getActivity().getString(R.string.label_backup_last_usb) + usbAgo : getString(R.string.label_backup_usb_not_created);
        String emailStatus = hasEmailBackup ? getString(R.string.label_backup_last_email) + emailAgo : getString(R.string.label_backup_email_not_created);
        setStatusText(root, R.id.cloud_backup_status, cloudStatus, cloudBackupExists);
        setStatusText(root, R.id.usb_backup_status, usbStatus, usbBackupExists);
        setStatusText(root, R.id.email_backup_status, emailStatus, hasEmailBackup);
    }

    public final void setStatusText(final View root, final int viewId,
            final String text, boolean isOn) {
        // An existing backup gets the online icon and a missing one the offline icon; the text
        // color is black in both cases.
        final int icon = isOn ? android.R.drawable.presence_online : android.R.drawable.presence_offline;

            final TextView statusView = (TextView) root.findViewById(viewId);

            statusView.setTextColor(getActivity().getColor(R.color.black));

            statusView.setText(text);

            statusView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    /**
     * No action is taken when a dialog is cancelled.
     */
    @Override
    public void onCancelled(DialogFragment q0) {
    }

    @Override
    public void onDateRangeConfirmed(DialogFragment form) {
        // The dialog is identified by the tag it was shown with.
        if ("tag_restore_question".equals(form.getTag())) {
            BackupWorkerFragment backupWorker = this.worker;
            // requestCounter is incremented before the task starts, and the new value is passed to
            // BackupTask as its request id.
            int requestId = ++backupWorker.requestCounter;
            backupWorker.progress = new ProgressRequest(R.string.label_backup_download_progress, "tag_restore_backup_progress", true);
            backupWorker.showPendingProgress();
            backupWorker.executor.executeIo(new BackupTask(backupWorker, requestId, 2));
        } else if ("tag_backup_stick".equals(form.getTag())) {
            NoteDialogFragment noteForm = (NoteDialogFragment) form;
            String note = noteForm.getNoteText();
            // A null note becomes an empty string, so the worker never receives null here.
            if (note == null) note = "";
            worker.startStickBackup(note);
        } else if ("tag_backup_email".equals(form.getTag())) {
            NoteDialogFragment noteForm = (NoteDialogFragment) form;
            String note = noteForm.getNoteText();
            if (note == null) note = "";
            worker.startEmailBackup(note);
        } else if ("tag_restore_usb_question".equals(form.getTag())) {
            // The question only opens a password dialog. Its result comes back here under
            // tag_restore_usb, with this fragment as target and request code 102.
            NoteDialogFragment noteForm = NoteDialogFragment.newInstance(getString(R.string.label_backup_password), null, false);
            noteForm.setTargetFragment(this, 102);
            noteForm.show(getParentFragmentManager(), "tag_restore_usb");
        } else if ("tag_restore_usb".equals(form.getTag())) {
            NoteDialogFragment noteForm = (NoteDialogFragment) form;
            // The password is passed on as returned and is not replaced when null, unlike the
            // notes above. It goes with restorePath to ProgressState kind 2 on the worker's
            // executor, using the same counter and progress request as the cloud restore.
            String password = noteForm.getNoteText();
            BackupWorkerFragment backupWorker = this.worker;
            String path = this.restorePath;
            int requestId = ++backupWorker.requestCounter;
            backupWorker.progress = new ProgressRequest(R.string.label_backup_download_progress, "tag_restore_backup_progress", true);
            backupWorker.showPendingProgress();
            backupWorker.executor.executeIo(new ProgressState(backupWorker, password, path, requestId, 2));
        }
    }

    /**
     * None of these dialogs needs any action on a negative answer.
     */
    @Override
    public void onNegative(DialogFragment q0) {
    }
}
