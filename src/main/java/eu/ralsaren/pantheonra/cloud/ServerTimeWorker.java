/*
 * A WorkManager job that reads the cloud's clock through ServerClient and stores it with
 * AppSettings.setServerTime. A CloudException is logged and turned into a retry. Other exceptions
 * are not caught here.
 */
package eu.ralsaren.pantheonra.cloud;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.ralsaren.pantheonra.CloudException;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.settings.AppSettings;

/**
 * Stores the cloud's time as server_time, which the start screen compares with the device clock.
 */
public class ServerTimeWorker extends Worker {

    public ServerTimeWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            AppSettings.setServerTime(new ServerClient().getServerTime());
            return Result.success();
        } catch (CloudException e) {
            Log.warnWithException("ServerTimeWorker", "Error getting time from server", e);
            // Retry, not failure, lets WorkManager run the job again later with its backoff.
            return Result.retry();
        }
    }
}
