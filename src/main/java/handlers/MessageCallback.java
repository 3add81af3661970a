package handlers;

import android.os.Handler;
import android.os.Message;

import app.payment.PaymentProcessor;

/**
 * Main-looper callback of a PaymentProcessor: kind 1 wakes the processor's polling loops by
 * notifying its lock, so the current 2-second pause ends early.
 */
public final class MessageCallback implements Handler.Callback {

    public final PaymentProcessor processor;
    public final int kind;

    public MessageCallback(PaymentProcessor processor, int kind) {
        this.processor = processor;
        this.kind = kind;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (kind != 1)
            return false;
        synchronized (processor.lock) {
            processor.lock.notifyAll();
        }
        return true;
    }
}
