/*
 * Shows the account's device licences and lets the user refresh them or deactivate this device.
 * Two headless fragments in the parent fragment manager keep the work alive when this fragment is
 * recreated. The retained LicenseWorkerFragment starts the device-list load, keeps the result in
 * devicesInfo and draws it into the list and the quantity text. A RetainedStateFragment runs the
 * deactivation cloud task and reports integer states back through onStateChanged. This fragment
 * attaches itself as owner and listener in onResume and detaches in onPause, so results that
 * arrive while it is paused are drawn on the next resume.
 */
package app.background;

import androidx.fragment.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import app.asynctask.UiTaskRunner;
import app.bill.ItemHelper;
import app.config.ConfigStore;
import app.core.Site;
import app.database.DbSession;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.dialog.YesNoDialogListener;
import app.document.scan.DispatchingListener;
import app.document.scan.RecordListAdapter;
import app.home.callbacks.RetainedStateFragment;
import app.home.callbacks.StateListener;
import app.home.callbacks.LicenseCloudTask;
import app.navigation.HeaderHelpFragment;
import app.print.PrinterSession;
import app.protocol.DiffHelper;
import app.util.AppUtils;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.types.DeviceLicenseInfo;
import eu.ralsaren.pantheonra.cloud.types.DevicesInfo;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.LicenseCheckWorker;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import si.a1.blagajna.R;

public class LicenseDetailFragment extends HeaderHelpFragment implements YesNoDialogListener, StateListener {

    /**
     * Menu item ids for the two options-menu entries.
     */
    private static final int MENU_DEACTIVATE_LICENSE = 1;
    private static final int MENU_LICENSE_REFRESH = 15;
    /**
     * Request code set on the deactivation confirmation dialog.
     */
    private static final int REQ_LICENSE_DEACTIVATE_OK = 101;
    /**
     * Status values accepted by setViewState; each one selects which of the four views are
     * visible.
     */
    private static final int STATUS_IN_PROGRESS = 0;
    private static final int STATUS_OK = 1;
    private static final int STATUS_ERROR = 2;
    /**
     * Tag used to find the retained LicenseWorkerFragment again after this fragment is recreated.
     */
    private static final String LICENSE_WORKER_TAG = "worker_fragment";

    /**
     * Assigned in onCreate and never null afterwards; onPause, onResume and refreshLicenseData
     * dereference it without a check.
     */
    public LicenseWorkerFragment worker = null;

    public RecyclerView licenseList;
    public RecordListAdapter adapter;

    /**
     * The same list instance is handed to the adapter, and updateDeviceUi clears and refills it in
     * place.
     */
    public ArrayList deviceList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Looking the worker up before creating one lets a recreated fragment reuse the retained
        // worker and its already loaded data instead of starting a second load.
        worker = (LicenseWorkerFragment)getParentFragmentManager().findFragmentByTag(LICENSE_WORKER_TAG);
        if (worker == null) {
            worker = new LicenseWorkerFragment();

            FragmentManager fm = getParentFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            fragmentTransaction.add(worker, LICENSE_WORKER_TAG);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_DEACTIVATE_LICENSE, 0, R.string.menu_deactivate).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, MENU_LICENSE_REFRESH, 1, R.string.menu_refresh).setIcon(R.drawable.ic_reload_grey).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_licenses_detail, container, false);
        licenseList = rootView.findViewById(R.id.licenseList);
        licenseList.setLayoutManager(new LinearLayoutManager(getActivity()));
        deviceList = new ArrayList<>();
        adapter = new RecordListAdapter(getActivity(), deviceList);
        adapter.extra = new DispatchingListener(this, 23);
        licenseList.setAdapter(adapter);
        return rootView;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // This only asks for confirmation. The deactivation itself starts in
            // onDateRangeConfirmed when the dialog tagged "tag_deactivate" reports a positive
            // answer.
            case MENU_DEACTIVATE_LICENSE: {
                YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(getString(R.string.menu_deactivate), getActivity().getString(R.string.label_deactivate_question));
                dialog.setTargetFragment(this, REQ_LICENSE_DEACTIVATE_OK);
                dialog.show(getParentFragmentManager(), "tag_deactivate");
                return true;
            }
            case MENU_LICENSE_REFRESH: {
                  refreshLicenseData();
                  return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching the owner makes updateDeviceUi return early, so the worker never touches the
        // views of a paused fragment.
        worker.owner = null;
        // Passing false means pausing never creates the deactivation fragment; the listener is
        // cleared only if that fragment already exists.
        if (getDeactivateWorker(false) != null) getDeactivateWorker(false).listener = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        // Starts in the progress layout; updateDeviceUi later switches the view to the OK or the
        // error state.
        setViewState(view, STATUS_IN_PROGRESS);
        worker.owner = this;
        // If there is no data yet, a load starts unless one is already running. Cached data is
        // redrawn without a network call.
        if (worker.devicesInfo == null) {
            if (!worker.checkRunning) worker.refreshData();
        } else {
            worker.updateDeviceUi();
        }

        if (getDeactivateWorker(false) != null) {
            getDeactivateWorker(false).listener = this;
            // Replays the current deactivation state so the progress dialog matches a task that
            // kept running, or finished, while this fragment was paused.
            onStateChanged(getDeactivateWorker(false).state);
        }
    }


    /**
     * Reloads the device list and enqueues a forced LicenseCheckWorker run that needs a connected
     * network. The run is enqueued under the unique name "license_check" with REPLACE, so it takes
     * the place of any pending check.
     */
    public void refreshLicenseData() {
        View view = getView();
        setViewState(view, STATUS_IN_PROGRESS);
        // refreshData returns at once if a load is already running; the progress view then stays
        // until that earlier load's result is drawn.
        worker.refreshData();
        // Forced license check, replacing any pending one
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LicenseCheckWorker.class)
                .setInputData(new Data.Builder().putBoolean("force", true).build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        int result = AppUtils.enqueueIfChanged(worker.getActivity(), "license_check", ExistingWorkPolicy.REPLACE,
                request, "LicenseCheckWorker", "license_check_forced", 10000L);
        // Only result codes 3 and 4 are logged, as a WorkManager that is not ready and a failed
        // enqueue; any other result passes without a log line.
        if (result == 3) {
            Log.log(5, "LicenseCheckScheduler", "Forced license check skipped: WorkManager not ready");
        } else if (result == 4) {
            Log.error("LicenseCheckScheduler", "Forced license check enqueue failed");
        }
    }

    /**
     * Static, so it works on any view passed in. Each known status shows exactly one of progress,
     * error, or the quantity-and-list pair. An unknown status leaves all visibility unchanged.
     */
    public static void setViewState(View v, int status) {
        switch (status) {
            case STATUS_IN_PROGRESS: {
                ViewUtil.setViewVisibility(v, R.id.licenseQuantity, View.GONE);
                ViewUtil.setViewVisibility(v, R.id.licenseList, View.GONE);
                ViewUtil.setViewVisibility(v, R.id.error, View.GONE);
                ViewUtil.setViewVisibility(v, R.id.progress, View.VISIBLE);

                break;
            }
            case STATUS_OK: {
                ViewUtil.setViewVisibility(v, R.id.licenseQuantity, View.VISIBLE);
                ViewUtil.setViewVisibility(v, R.id.licenseList, View.VISIBLE);
                ViewUtil.setViewVisibility(v, R.id.error, View.GONE);
                ViewUtil.setViewVisibility(v, R.id.progress, View.GONE);
                break;
            }
            case STATUS_ERROR: {
                ViewUtil.setViewVisibility(v, R.id.licenseQuantity, View.GONE);
                ViewUtil.setViewVisibility(v,    R.id.licenseList, View.GONE);
                ViewUtil.setViewVisibility(v, R.id.error, View.VISIBLE);
                ViewUtil.setViewVisibility(v, R.id.progress, View.GONE);

                break;
            }
        }
    }

    @Override
    public void onNegative(DialogFragment dialog) {

    }

    /**
     * Acts only on the dialog tagged "tag_deactivate"; a positive answer from any other dialog is
     * ignored.
     */
    @Override
    public void onDateRangeConfirmed(DialogFragment dialog) {
        if ("tag_deactivate".equals(dialog.getTag())) {
            // Creates the deactivation fragment on first use so the task outlives this fragment.
            RetainedStateFragment worker = getDeactivateWorker(true);
            worker.listener = this;
            // State 1 means a deactivation is already running. A repeated confirmation then only
            // re-notifies the listener instead of starting a second task. A new task first takes a
            // fresh id from requestToken, and notifyListener runs before the task starts so the
            // progress dialog appears immediately.
            if (worker.state != 1) {
                // Allowed only if already not running
                int requestId = ++worker.requestToken;
                worker.state = 1;
                worker.notifyListener();
                worker.executor.executeIo(new LicenseCloudTask(worker, requestId, 0));
            } else {
                worker.notifyListener();
            }
        }
    }

    @Override
    public void onCancelled(DialogFragment dialog) {

    }

    /**
     * States 0 and 5 hide the progress dialog, 1 shows it, and 2 hides it and wipes local data.
     * Any other value is ignored.
     */
    @Override
    public void onStateChanged(int newState) {
        switch (newState) {
            case 0:
                setProgressVisible(false);
                break;

            case 1:
                setProgressVisible(true);

                break;
            case 2: {
                setProgressVisible(false);

                // Confirmed remote deactivation => remove all local data
                PantheonRAApplication.resetSession();
                AppUtils.deleteInternalFile(Site.getSitePrefix().concat("settings.json"));
                AppUtils.deleteInternalFile(Site.getSitePrefix().concat("settings.sig"));
                // The database session is closed before deleteDatabase so the file is not removed
                // from under an open session.
                DbSession.close();
                Context context = PantheonRAApplication.instance;
                context.deleteDatabase(Site.getDatabasePath());
                com.bumptech.glide.QueryHelpers.o();
                AppUtils.deleteInternalFile(Site.getSitePrefix().concat("lcinfo.sup"));
                ConfigStore.clear();
                PrinterSession.clearLogin();
                // commit() writes synchronously, so the cleared preferences are on disk before the
                // activity restarts.
                PantheonRAApplication.getPrefs().edit().clear().commit();

                // Reload sites list
                Site.loadSites();

                Intent intent = new Intent(getActivity(), HomeActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP drops any activities above an existing HomeActivity. The
                // "exit" extra is left for HomeActivity to act on, and this activity is then
                // finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("exit", true);
                startActivity(intent);
                getActivity().finish();

                break;
            }
            case 5:
                setProgressVisible(false);
                break;
        }
    }

    /**
     * The dialog is looked up by tag, so repeated calls with true show only one dialog and calls
     * with false are harmless when none is showing.
     */
    public void setProgressVisible(boolean visible) {
        FragmentManager fm = getParentFragmentManager();
        ProgressDialogFragment fragment = (ProgressDialogFragment) fm.findFragmentByTag("tag_progress");
        if (visible) {
            if (fragment == null) {
                ProgressDialogFragment frag = ProgressDialogFragment.newInstance(null, getString(R.string.label_please_wait), false);
                frag.show(fm, "tag_progress");
            }
        } else {
            if (fragment != null) {
                // dismissAllowingStateLoss avoids the state-loss exception after state has been
                // saved, and any other exception is swallowed so hiding never fails the caller.
                try { fragment.dismissAllowingStateLoss(); } catch (Exception ignore) {}
            }
        }
    }

    /**
     * With false this is a pure lookup and may return null. With true it also adds a new fragment
     * if none is found.
     */
    public RetainedStateFragment getDeactivateWorker(boolean createIfMissing) {
        FragmentManager fm = getParentFragmentManager();
        RetainedStateFragment workerFragment = (RetainedStateFragment) fm.findFragmentByTag("tag_license_worker_fragment");
        if (workerFragment == null && createIfMissing) {
            workerFragment = new RetainedStateFragment();

            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            fragmentTransaction.add(workerFragment, "tag_license_worker_fragment");
            // The commit runs asynchronously, so findFragmentByTag may not see the new fragment
            // yet; callers should use the returned reference.
            fragmentTransaction.commit();
        }

        return workerFragment;
    }

    /**
     * Headless fragment kept across configuration changes. It owns the device-list load and the
     * loaded data, and draws them into whichever LicenseDetailFragment is currently set as owner.
     */
    public static class LicenseWorkerFragment extends Fragment {

        public DevicesInfo devicesInfo = null;

        public LicenseDetailFragment owner = null;

        /**
         * Set when a load starts; refreshData refuses to start another load while it is true.
         */
        public boolean checkRunning = false;
        public final UiTaskRunner executor = UiTaskRunner.INSTANCE;
        /**
         * Each load gets the next value as its request id.
         */
        public int requestCounter = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retain this fragment across configuration changes.
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Runs when the retained worker is finally destroyed, not on rotation, and cancels
            // work through the shared runner.
            executor.cancelAll();
        }

        public void refreshData() {
            if (checkRunning) return;
            int requestId = ++requestCounter;
            checkRunning = true;
            executor.executeIo(new DevicesInfoLoaderRunnable(this, requestId));
        }

        /**
         * Returns without drawing when there is no owner or no view, and keeps devicesInfo for the
         * next resume.
         */
        public void updateDeviceUi() {
            if (owner == null) return;
            DevicesInfo data = devicesInfo;
            if (owner.getView() == null) return;
            if (data != null && data.devices != null && data.devices.size() != 0) {
                // Refills the shared list with the loaded devices and then updates the adapter
                // through DiffHelper.
                owner.deviceList.clear();
                owner.deviceList.addAll(data.devices);
                DiffHelper.applyDiff(owner.adapter, (ArrayList) owner.adapter.sourceList,
                        (List) owner.adapter.items, new ItemHelper(5));
                // Counts activated devices against the licence count. For example, 4 activated
                // devices with license_count 3 turn the text red, while 3 against 3 stays black.
                int nActive = 0;
                for (Object deviceLicenseInfo : owner.deviceList)
                    if (((DeviceLicenseInfo) deviceLicenseInfo).is_activated) nActive++;
                String text = owner.getString(R.string.label_available_licenses) + " "
                        + data.license_count + "\n"
                        + owner.getString(R.string.label_active_devices) + nActive;
                TextView value = owner.getView().findViewById(R.id.licenseQuantity);
                value.setText(text);
                value.setTextColor(owner.getActivity().getColor(nActive > data.license_count ? R.color.red : R.color.black));
                owner.setViewState(owner.getView(), STATUS_OK);
            } else {
                owner.setViewState(owner.getView(), STATUS_ERROR);
                // Prefers the server's error text and falls back to the generic error label when
                // it is null or empty.
                if (data != null && !TextUtils.isEmpty(data.error)) {
                    ViewUtil.setViewText(owner.getView(), R.id.error, data.error);
                } else {
                    ViewUtil.setViewText(owner.getView(), R.id.error, owner.getString(R.string.label_error));
                }
            }
        }
    }
}
