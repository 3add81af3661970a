/*
 * Drives a remote-support request screen through numbered progress states kept in a
 * SupportFragment, which is found again under the tag "tag_support_worker" when the activity is
 * recreated. Agreeing to the license dialog starts a first LookupTask at progress 1. showState
 * renders each progress value. In state 2 it takes the returned name and starts a second
 * LookupTask. State 4 either launches an external app with the returned session or posts a retry
 * until five minutes have passed. onPause and onResume detach and reattach the activity, and the
 * ids and start time survive recreation through the saved-state bundle.
 */
package eu.ralsaren.pantheonra.view.support;

import androidx.fragment.app.FragmentTransaction;
import app.holder.DeferredTask;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.dialog.YesNoDialogListener;

import support.LookupTask;
import support.SupportClickListener;
import support.SupportFragment;

import eu.ralsaren.pantheonra.monitor.Log;

import app.util.ViewUtil;

import app.navigation.BaseHelpActivity;

import si.a1.blagajna.R;

public class SupportActivity extends BaseHelpActivity implements YesNoDialogListener {

    /**
     * Session code taken from result.userName in state 4 and handed to the external app;
     * resetSession sets it back to null.
     */
    public String sessionId = null;
    /**
     * Filled from result.userName in state 2 and used as the token of the second lookup;
     * resetSession sets it back to null.
     */
    public String supportId = null;
    /**
     * Holds SystemClock.elapsedRealtime() from when the second lookup started, or 0 when no wait
     * is running. It serves as the chronometer base and as the start of the five-minute limit in
     * state 4. It is saved, so a recreated activity keeps counting from the same instant.
     */
    public long startTime = 0;
    public static final int NO_STATE = 0;

    public Chronometer chronometer;
    /**
     * Carries the delayed retries posted by state 4. They are removed in every onPause, and
     * onResume posts a new one through showState when progress is still 4.
     */
    public final Handler handler = new Handler();

    public SupportFragment supportWorker;
    public final SupportClickListener retryListener = new SupportClickListener(this, 0);
    public final SupportClickListener sendListener = new SupportClickListener(this, 1);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        // A new SupportFragment is added only when getSupportFragmentManager().findFragmentByTag("tag_support_worker") yields null.
        // Otherwise the existing one is kept, together with its progress and result.
        SupportFragment worker = (SupportFragment) getSupportFragmentManager().findFragmentByTag("tag_support_worker");
        if (worker == null) {
            worker = new SupportFragment();
            FragmentManager ft = getSupportFragmentManager();
            ft.getClass();
            FragmentTransaction bt = ft.beginTransaction();
            bt.add(worker, "tag_support_worker");
            bt.commit();
        }
        // The field is set on both branches, so onPause and onResume can dereference it.
        supportWorker = worker;

        findViewById(R.id.buttonSend).setOnClickListener(sendListener);
        findViewById(R.id.buttonRetry).setOnClickListener(retryListener);

        // Restored values replace the field defaults only on recreation. A missing key gives null
        // or 0, and onResume reads 0 as no running timer.
        if (savedInstanceState != null) {
            sessionId = savedInstanceState.getString("STATE_SESSION_ID", null);
            supportId = savedInstanceState.getString("STATE_SUPPORT_ID", null);
            startTime = savedInstanceState.getLong("state_start_time", 0);
        }
        chronometer = (Chronometer) findViewById(R.id.chronometer);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate; changing only one side loses the value
        // when the activity is recreated.
        outState.putString("STATE_SESSION_ID", sessionId);
        outState.putString("STATE_SUPPORT_ID", supportId);
        outState.putLong("state_start_time", startTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the activity is paused, the worker holds no reference to it. onResume hands the
        // reference back before calling showState.
        supportWorker.activity = null;
        // Pending retries are dropped on every pause. onResume reruns showState, which posts a new
        // retry when progress is still 4.
        handler.removeCallbacksAndMessages(null);
        // The chronometer stops only when the activity is finishing. On a plain pause, onResume
        // restarts it from startTime.
        if (this.isFinishing()) {
            chronometer.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The worker is reattached first, and then its current progress is rendered, so a result
        // that arrived during the pause shows now. Because showState runs on every resume, its
        // per-state actions run again too; for example, state 4 retries the launch or posts a new
        // retry.
        supportWorker.activity = this;
        showState(supportWorker.progress);
        // A startTime of 0 means no session wait is running, so the chronometer stays stopped.
        if (startTime > 0) {
            chronometer.setBase(startTime);
            chronometer.start();
        }
    }

    @Override
    public void onPositive(DialogFragment dialog) {
        // The dialog tag selects the action; any other tag is ignored.
        if ("tag_install_app".equals(dialog.getTag())) {
            try {
                // Opens the store listing of the external app. If no app handles the market
                // scheme, it opens the web listing instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.islonline.isllight.mobile.android")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.islonline.isllight.mobile.android")));
            }
        } else if ("tag_license_agree".equals(dialog.getTag())) {
            SupportFragment worker = supportWorker;
            String reason = ViewUtil.getActivityText(this, R.id.et_support_reason);
            // Each lookup takes the next value of worker.flags as its id. Progress becomes 1
            // before the task is queued, so a resume during the task shows the spinner. This task
            // passes 0 as its last argument, while the one started in state 2 passes 1.
            int requestId = ++worker.flags;
            worker.setProgress(1);
            worker.presenter.executeIo(new LookupTask(worker, reason, requestId, 0));
        }
    }

    @Override
    public void onNegative(DialogFragment dialog) {
        // not needed
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
        // not needed
    }

    /**
     * Renders one progress value by toggling the four layouts, and states 2, 4 and 6 also act on
     * supportWorker.result. States 2 and 4 read result without a null check, so the worker must
     * hold a result before it reports either one. Values outside 0 to 6 change nothing.
     */
    public void showState(int state) {
        switch (state) {
            case 0:
                ViewUtil.setActivityVisibility(this, R.id.progress, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutSend, View.VISIBLE);
                ViewUtil.setActivityVisibility(this, R.id.layoutWaiting, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutError, View.GONE);
                break;

            case 1:
                ViewUtil.setActivityVisibility(this, R.id.progress, View.VISIBLE);
                ViewUtil.setActivityVisibility(this, R.id.layoutSend, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutWaiting, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutError, View.GONE);
                break;

            case 2:
                ViewUtil.setActivityVisibility(this, R.id.progress, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutSend, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutWaiting, View.VISIBLE);
                ViewUtil.setActivityVisibility(this, R.id.layoutError, View.GONE);

                // get the userName from the support call and save it for later
                supportId = supportWorker.result.userName;

                // An empty or null name ends the attempt with a toast and resetSession, which
                // returns progress to 0.
                if (!TextUtils.isEmpty(supportId)) {
                    // we have the userName, start timer and look up the support session
                    startTime = SystemClock.elapsedRealtime();
                    // The start instant is recorded in startTime and applied as the chronometer
                    // base, as onResume also does.
                    chronometer.setBase(startTime);
                    chronometer.start();
                    // Progress becomes 3 before the second lookup is queued. A resume during that
                    // lookup then shows the waiting layout instead of starting the lookup again.
                    SupportFragment worker = supportWorker;
                    String token = supportId;
                    int requestId = ++worker.flags;
                    worker.setProgress(3);
                    worker.presenter.executeIo(new LookupTask(worker, token, requestId, 1));
                } else {
                    ViewUtil.showShortToastText(getString(R.string.toast_remote_support_create_request_failed));
                    resetSession();
                }

                break;
            case 3:
                ViewUtil.setActivityVisibility(this, R.id.progress, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutSend, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutWaiting, View.VISIBLE);
                ViewUtil.setActivityVisibility(this, R.id.layoutError, View.GONE);
                break;
            case 4:
                ViewUtil.setActivityVisibility(this, R.id.progress, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutSend, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutWaiting, View.VISIBLE);
                ViewUtil.setActivityVisibility(this, R.id.layoutError, View.GONE);

                // start the ISL app with the received sessionId
                sessionId = supportWorker.result.userName;
                // A non-empty session launches the external app. An empty one means the lookup has
                // no session yet.
                if (!TextUtils.isEmpty(sessionId)) {
                    String session = sessionId;
                    try {
                        Intent intentIslOnline = new Intent(Intent.ACTION_VIEW);
                        intentIslOnline.setPackage("com.islonline.isllight.mobile.android");
                        intentIslOnline.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle b = new Bundle();
                        // The session is passed in the cmdline extra after --connect; the other
                        // two extras hold fixed values.
                        b.putString("connect", "conference.example");
                        b.putString("httpt_port", "7615,443,80");
                        b.putString("cmdline", "--connect " + session);
                        intentIslOnline.putExtras(b);
                        Log.log(3, "SupportActivity", "calling intent: " + intentIslOnline.toUri(Intent.URI_INTENT_SCHEME));
                        startActivity(intentIslOnline);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        // When the app is not installed, the store listing opens instead, with the
                        // web listing as a fallback, and a toast reports the failed launch.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.islonline.isllight.mobile.android")));
                        } catch (android.content.ActivityNotFoundException anfe2) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.islonline.isllight.mobile.android")));
                        }
                        ViewUtil.showShortToastText(getString(R.string.toast_remote_support_open_isl_failed));
                    }
                    // finish runs both after a launch and after the store fallback, so the screen
                    // closes once a session is received.
                    finish();
                } else {
                    // keep waiting for a session, for at most 300 seconds in total
                    if (SystemClock.elapsedRealtime() - startTime < (60 * 5000)) {
                        // try again in 3 seconds
                        DeferredTask dt = new DeferredTask(this, 10);
                        // Worked example: with startTime at 10,000 ms of elapsed time, a check at
                        // 250,000 ms gives 240,000, which is below 300,000, so another retry is
                        // posted. At 311,000 ms the difference is 301,000, and state 6 follows.
                        handler.postDelayed(dt, 3000);
                    } else {
                        // This branch is also reached when startTime is 0. The difference is then
                        // the whole time since boot, which passes the limit on any device that has
                        // been up for more than five minutes.
                        showState(6);
                    }
                }
                break;
            // Shows the same layout as state 0 but resets nothing.
            case 5:
                ViewUtil.setActivityVisibility(this, R.id.progress, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutSend, View.VISIBLE);
                ViewUtil.setActivityVisibility(this, R.id.layoutWaiting, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutError, View.GONE);
                break;
            case 6: // error
                ViewUtil.setActivityVisibility(this, R.id.progress, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutSend, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutWaiting, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.layoutError, View.VISIBLE);

                // Uses the text in result.password as the message; if the result or password is
                // missing, the generic failure string is shown.
                if (supportWorker.result != null && supportWorker.result.password != null) {
                    ViewUtil.setActivityText(this, R.id.textError, supportWorker.result.password);
                } else {
                    ViewUtil.setActivityText(this, R.id.textError, getString(R.string.toast_remote_support_request_failed2));
                }

                // resetSession puts progress back to 0, so the error layout lasts only until the
                // next showState call, such as the one in onResume, which shows the send form.
                resetSession();
                break;
            default:
                break;
        }
    }

    /**
     * Clears both ids, the start time and the worker's result, and sets progress to 0. With
     * startTime at 0, onResume no longer restarts the chronometer.
     */
    public void resetSession() {
        // clean up the session variables and UI
        supportId = null;
        sessionId = null;
        startTime = 0;
        supportWorker.result = null;
        supportWorker.setProgress(0);
        chronometer.stop();
    }
}
