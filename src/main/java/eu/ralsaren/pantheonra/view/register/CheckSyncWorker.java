/*
 * Background WorkManager job that checks whether the server answers and whether a turn-off-sync
 * prompt should be shown, returning both as output booleans. doWork first asks for a retry when
 * memory is short, then reads the maximum duration from input (default 30 minutes), calls
 * checkServerResponse and, only if the worker has not been stopped, evaluates the prompt
 * condition. Server-check errors other than a lost connection are rethrown and end as a failure
 * carrying error_message; a lost connection gives null, which the output reports as false.
 */
package eu.ralsaren.pantheonra.view.register;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import app.holder.ErrorReporter;
import app.util.AppUtils;

import com.bumptech.glide.AppHelpers;

import eu.ralsaren.pantheonra.monitor.Log;

import java.net.ConnectException;
import java.util.Date;

public class CheckSyncWorker extends Worker {

    public CheckSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final Result doWork() {
        // With too little memory the worker asks WorkManager to retry, without contacting the
        // server.
        if(!AppUtils.hasEnoughMemory(getApplicationContext(), 16777216L, 0.04F, "CheckSyncWorker")) {
            return Result.retry();
        }

        try {
            Data inputData = getInputData();
            long maxDurationMillis = inputData.getLong("max_duration_milliseconds", 30L * 60L * 1000L); // default 30 minutes

            Boolean serverResponse = checkServerResponse();

            boolean showTurnOffSyncPrompt = false;
            // A stopped worker skips the check and reports false for the prompt.
            if (!isStopped()) {
                showTurnOffSyncPrompt = handleSyncTurnOffCondition(maxDurationMillis);
            }

            // Boolean.TRUE.equals turns both false and null (no connection) into false.
            Data outputData = new Data.Builder()
                    .putBoolean("show_turn_off_sync_prompt", showTurnOffSyncPrompt)
                    .putBoolean("server_response", Boolean.TRUE.equals(serverResponse))
                    .build();

            return Result.success(outputData);

        } catch (Exception e) {
            Log.errorWithException("CheckSyncWorker", "Unexpected error in CheckSyncWorker", e);

            Data errorData = new Data.Builder()
                    .putString("error_message", e.getMessage())
                    .build();

            return Result.failure(errorData);
        }
    }

    private boolean handleSyncTurnOffCondition(long maxDurationMillis) {
        try {
            Date croatiaDeadlineDate = FiscalConfig.croatiaDeadline;

            boolean isSyncOff = ConfigStore.getBooleanOrDefault("is_sync_turn_off", false);

            // True only when the is_sync_turn_off flag is false and the stored elapsed time
            // exceeds the limit, e.g. limit 1,800,000 ms and stored 2,000,000 ms gives true; any
            // exception gives false.
            return !isSyncOff && ConfigStore.getLong("time_elapsed_since_sync_was_turned_off") > maxDurationMillis;

        } catch (Exception e) {
            Log.debugWithException("CheckSyncWorker", "Error in handleSyncTurnOffCondition", e);
            return false;
        }
    }

    public final Boolean checkServerResponse() {
        // An already stopped worker returns false without calling the server.
        if(isStopped()) {
            return false;
        }

        try {
            return AppHelpers.checkServer();

        } catch (AppException e) {
            Log.debugWithException("CheckSyncWorker", "Pantheon-specific error occurred while checking server response", e);
            // Rethrown as a RuntimeException so doWork's catch turns it into a failure result.
            throw  new RuntimeException("Pantheon error: " + e.getMessage(), e);

        } catch (ConnectException e) {
            Log.debugWithException("CheckSyncWorker", "No connection to server while checking server response", e);
            // A lost connection is reported and returns null, so the work still succeeds with
            // server_response false.
            ErrorReporter.report("No connection to server", e);
            return null;
        }
        catch (Exception e) {
            Log.debugWithException("CheckSyncWorker", "Unexpected error while checking server response", e);
            throw new RuntimeException("Server response error: " + e.getMessage(), e);
        }
    }
}
