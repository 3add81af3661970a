package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

/**
 * Registered by the Application: writes each activity's creation, resume and end to the monitor
 * log, so that a crash report shows which screens led up to it.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static void trace(Activity activity, String event) {
        Log.log(3, "Lifecycle", activity.getClass().getSimpleName() + " " + event);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        trace(activity, "created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        trace(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        trace(activity, "destroyed");
    }
}
