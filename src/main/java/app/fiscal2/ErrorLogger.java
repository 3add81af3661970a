/*
 * Relays each message to the main thread: when both the owner holder and the message are non-null,
 * the holder's payload is cast to TypedHolder2 and its primary to UiTaskRunner, and a DispatchTask
 * of kind 5 carrying the holder and message is posted through it. The kind field picks a switch
 * branch, yet every branch, default included, runs the same code.
 */
package app.fiscal2;

import app.asynctask.UiTaskRunner;
import app.holder.TypedHolder;
import app.holder.TypedHolder2;
import app.receiver.DispatchTask;

public final class ErrorLogger implements MessageListener {

    public final int kind;

    public final TypedHolder owner;

    public ErrorLogger(TypedHolder owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onMessage(final String message) {
        switch (kind) {
            case 0: {
                    TypedHolder holder = owner;
                    // A null owner or a null message ends the call with no effect.
                    if (holder != null && message != null) {
                        ((UiTaskRunner) ((TypedHolder2) holder.payload).primary).postToMain(
                            new DispatchTask(5, holder, message));
                    }
            }
                return;
            case 1: {
                    TypedHolder holder = owner;
                    if (holder != null && message != null) {
                        ((UiTaskRunner) ((TypedHolder2) holder.payload).primary).postToMain(
                            new DispatchTask(5, holder, message));
                    }
            }
                return;
            default: {
                    TypedHolder holder = owner;
                    if (holder != null && message != null) {
                        ((UiTaskRunner) ((TypedHolder2) holder.payload).primary).postToMain(
                            new DispatchTask(5, holder, message));
                    }
            }
        }
    }
}
