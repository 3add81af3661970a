package eu.ralsaren.pantheonra.cloud.services;

import app.fiscal3.CloudUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Changes a user's PIN in the cloud and posts the outcome as a PinChangeEvent.
 */
final class PinChangeTask implements Runnable {
    private final String userUid;
    private final String pin;

    PinChangeTask(String userUid, String pin) {
        this.userUid = userUid;
        this.pin = pin;
    }

    @Override
    public void run() {
        EventBus.getDefault().post(CloudUtil.changePin(userUid, pin));
    }
}
