/*
 * Runs a queued PIN change in the background: it takes the pending request out of a shared cache
 * by the id in its input, sends the change through CloudUtil, and broadcasts the resulting event
 * on the default EventBus. Every exit path, retries included, ends with
 * AppFlags.setEnabled(false).
 */
package eu.ralsaren.pantheonra.cloud.services;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.fiscal3.CloudUtil;
import app.pin.AppFlags;
import app.pin.PinChangeEvent;
import app.pin.PinChangeRequest;
import app.pin.PinChangeSubscriber;
import app.util.AppUtils;

import eu.ralsaren.pantheonra.monitor.Log;

import org.greenrobot.eventbus.EventBus;

public class ChangePinWorker extends Worker {

    public ChangePinWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Registers a subscriber bound to this worker only around a single post, and unregisters it in
     * finally so a post that throws does not leave it registered.
     */
    public final void reportResult(PinChangeEvent event) {
        PinChangeSubscriber subs = new PinChangeSubscriber(this);
        EventBus.getDefault().register(subs);
        try {
            EventBus.getDefault().post(event);
        } finally {
            EventBus.getDefault().unregister(subs);
        }

    }

    @Override
    public final Result doWork() {
        try {
            // Low memory asks WorkManager to run the work again later; the cached request is not
            // touched on this path because the cache lookup comes after.
            if(!AppUtils.hasEnoughMemory(getApplicationContext(), 4194304L, 0.02F, "ChangePinWorker")) {
                return Result.retry();
            }

            // The PIN is parked in a process-local map and picked up here by request id.
            PinChangeRequest request;
            String requestId = getInputData().getString("request_id");
            if(requestId == null)
            {
                request = null;
            }
            else
            {
                // The request is removed, not read, so a second run with the same id finds nothing
                // and takes the failure branch below.
                request = (PinChangeRequest) AppFlags.cache.remove(requestId);
            }

            // Without the payload the PIN can no longer be recovered, so report a failure.
            if(request == null)
            {
                Log.log(5, "ChangePinWorker", "PIN change payload missing (process restart or duplicate run); failing");
                reportResult(new PinChangeEvent("PIN change request expired", null, null, false));
                return Result.failure();
            }

            PinChangeEvent event = CloudUtil.changePin(request.userUid, request.pin);
            reportResult(event);

            if(!event.success)
            {
                return Result.failure();
            }
            else
            {
                return Result.success();
            }
        } finally {
            AppFlags.setEnabled(false);
        }
    }


}
