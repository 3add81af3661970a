/*
 * A receiver type that hands its context and registry class to ReceiverBase's constructor.
 */
package app.imageloader;

import android.content.Context;

import receiver.ReceiverBase;

public final class ComponentReceiver extends ReceiverBase {
    public ComponentReceiver(Context context, Class registryType) {
        super(context, registryType);
    }
}
