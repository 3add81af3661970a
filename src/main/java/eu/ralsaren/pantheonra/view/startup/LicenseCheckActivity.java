/*
 * Shows a licence message and reacts to licence-check states held by a retained worker fragment.
 * The activity re-renders from that state in onResume and whenever onStateChanged is called. Its
 * three buttons each get a LicenseCheckClickListener with codes 0, 1 and 2. While fiscal is
 * enabled, startObvimex starts one OwnerTask, and each ObvimexFinishedEvent received between
 * onResume and onPause starts the next. State 4 goes to HomeActivity when QueryHelpers.l() is 0.
 * State 3 deletes the current site's settings files, database and config, then closes the screen.
 */
package eu.ralsaren.pantheonra.view.startup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.emoji2.text.OwnerTask;

import app.dialog.ProgressDialogFragment;

import app.home.callbacks.LicenseCheckClickListener;
import app.home.callbacks.RetainedStateFragment;
import app.home.callbacks.StateListener;

import com.bumptech.glide.AppHelpers;
import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.types.LicenseCheck;

import app.util.AppUtils;
import app.util.ViewUtil;

import app.asynctask.UiTaskRunner;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.FiscalConfig;
import app.config.ConfigStore;
import app.core.AppException;
import app.core.Site;
import app.database.DbSession;
import app.print.PrinterSession;

import licensing.LicenseCheckScheduler;

import app.fiscal4.ObvimexFinishedEvent;

import si.a1.blagajna.R;

public class LicenseCheckActivity extends AppCompatActivity implements StateListener {

    public static final int DEFAULT_STATE = 0;
    public RetainedStateFragment workerFragment = null;
    public ProgressDialogFragment progressFragment;
    public final UiTaskRunner presenter = UiTaskRunner.INSTANCE;
    /**
     * Raised on every start and once more in onDestroy, so successive tasks receive 1, 2, 3 and so
     * on, and the count moves past the last task's number on destroy.
     */
    public int obvimexAttempts = 0;

    public static void launch(final HomeActivity activity, final String licenseText) {
        final Intent intent = new Intent(activity.getApplicationContext(), LicenseCheckActivity.class);
        if (licenseText != null) intent.putExtra("licence_text", licenseText);
        // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
        // starting another.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    public final void startObvimex() {
        // With obvimex off, the fiscal section is hidden and no task runs.
        if (!FiscalConfig.isFiscalEnabled()) {
            ViewUtil.setActivityVisibility(this, R.id.layoutFiscalize, View.GONE);
            return;
        }

        obvimexAttempts++;
        // The current attempt number is passed to each new task.
        final OwnerTask task = new OwnerTask(obvimexAttempts, 1, this);
        presenter.executeIo(task);
    }

    public final void showProgress(final boolean show) {
        // Looking up the tag recovers a dialog the fragment manager restored after recreation.
        if (progressFragment == null) {
            progressFragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("tag_progress");
        }

        // Showing while a dialog already exists does nothing. The new dialog is not kept in the
        // field; later calls find it by its tag.
        if (show && progressFragment == null) {
            ProgressDialogFragment.newInstance(null, getString(R.string.label_please_wait), false)
                    .show(getSupportFragmentManager(), "tag_progress");
            return;
        }

        // Hiding with no dialog present does nothing.
        if (!show && progressFragment != null) {
            progressFragment.dismissAllowingStateLoss();
            progressFragment = null;
        }
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppHelpers.T(newBase));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelpers.e(this);
        setContentView(R.layout.activity_license_check);

        workerFragment = (RetainedStateFragment)
                getSupportFragmentManager().findFragmentByTag("tag_worker");

        if (workerFragment == null) {
            workerFragment = new RetainedStateFragment();
            // Added with container id 0, so the worker has no view and lives only to hold state.
            getSupportFragmentManager().beginTransaction().add(0, workerFragment, "tag_worker").commit();
        }
        // Set on every create so the retained worker reports to this activity and not to a
        // destroyed one.
        workerFragment.listener = this;

        // The intent's text is applied only on a fresh start, not after recreation.
        if (savedInstanceState == null) {
            final Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                final String message = bundle.getString("licence_text");
                ViewUtil.setActivityText(this, R.id.licenceMessage, message);
            }
        }

        try {
            final Date limitDate = FiscalConfig.croatiaDeadline;
            final String licenseJson = ConfigStore.getString("license_json");

            // A non-empty error_message in the stored licence JSON replaces the text that came
            // with the intent.
            final LicenseCheck licenseCheck = new LicenseCheck(new JSONObject(licenseJson));
            if (!TextUtils.isEmpty(licenseCheck.error_message)) {
                ViewUtil.setActivityText(this, R.id.licenceMessage, licenseCheck.error_message);
            }


        } catch (AppException e) {
            // no stored licence data, the current message stays
        } catch (JSONException el) {
            // unreadable licence data, the current message stays
        }

        // One listener class serves all three buttons; the second argument picks the action.
        findViewById(R.id.licenceButton).setOnClickListener(new LicenseCheckClickListener(this, 0));
        findViewById(R.id.disableButton).setOnClickListener(new LicenseCheckClickListener(this, 1));
        final View licenseInfo = findViewById(R.id.license_info);
        if (licenseInfo != null)
            licenseInfo.setOnClickListener(new LicenseCheckClickListener(this, 2));
        // The first obvimex run starts here, and later runs follow from finished events.
        startObvimex();
    }

    @Override
    public final void onDestroy() {
        // Raised before cancelAll, so the count no longer equals the last task's number.
        obvimexAttempts++;
        presenter.cancelAll();
        super.onDestroy();
    }

    /**
     * Each finished obvimex starts the next run. Events arrive only between onResume and
     * onPause.
     */
    @Subscribe(
            threadMode = org.greenrobot.eventbus.ThreadMode.MAIN
    )
    public void onObvimexFinished(final ObvimexFinishedEvent event) {
        // Runs on the main thread, which startObvimex needs because it may hide views.
        startObvimex();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so events stop while the activity is paused.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-renders whatever state the worker reached while the activity was away, before events
        // are registered again.
        onStateChanged(workerFragment.state);
        LicenseCheckScheduler.schedule(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStateChanged(int state) {
        // States other than 0, 1, 3, 4 and 5 change nothing on screen.
        switch (state) {
            case 0:
                showProgress(false);
                break;

            case 1:
                showProgress(true);
                break;

            case 5:
                showProgress(false);
                // In state 5 the worker's tag carries the error text to show.
                final String errorMessage = workerFragment.tag;
                if (!TextUtils.isEmpty(errorMessage)) {
                    ViewUtil.showShortToastText(errorMessage);
                }
                break;

            case 4:
                showProgress(false);

                // Only when QueryHelpers.l() returns 0 does it move on to HomeActivity; otherwise
                // it stays here and shows an explanation toast.
                if (QueryHelpers.l() == 0) {
                    final Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                }
                ViewUtil.showShortToast(R.string.label_license_explanation_error);

                break;

            case 3:
                showProgress(false);
                // With no current site nothing is deleted, but the screen still closes.
                if (Site.current != null) {
                    AppUtils.deleteInternalFile(Site.getSitePrefix().concat("settings.json"));
                    AppUtils.deleteInternalFile(Site.getSitePrefix().concat("settings.sig"));
                    // The database session is closed before its file is deleted.
                    DbSession.close();
                    PantheonRAApplication.instance.deleteDatabase(Site.getDatabasePath());
                    ConfigStore.clear();
                    PrinterSession.clearLogin();
                }
                finish();
                break;
        }
    }
}
