/*
 * Reacts to PIN change results posted on the event bus that no other subscriber received. A
 * failure raises an error notification with the reported message. A success stores the new PIN
 * hash on the matching local user and then posts a confirmation notification.
 */
package app.pin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.services.ChangePinWorker;
import eu.ralsaren.pantheonra.entity.User;

import app.util.AppUtils;
import app.util.FormatUtils;

import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

import si.a1.blagajna.R;

/** Handles PIN change results that reached no other subscriber. */
public final class PinChangeSubscriber
{
    public final ChangePinWorker worker;

    public PinChangeSubscriber(ChangePinWorker worker)
    {
        // The worker supplies the context used for the string resources.
        this.worker = worker;
    }

    /**
     * Receives every event that no other subscriber took. Only PinChangeEvent payloads are
     * acted on; anything else returns at once.
     */
    @Subscribe
    public void onNoSubscriber(NoSubscriberEvent message)
    {
        Object obj = message.originalEvent;
        if (!(obj instanceof PinChangeEvent)) return;

        PinChangeEvent event = (PinChangeEvent) obj;
        Context context = worker.getApplicationContext();
        // On failure no user is changed, and a null error message is trimmed to an empty string
        // rather than shown as null.
        if (!event.success)
        {
            AppUtils.showErrorNotification(
                    context.getString(R.string.label_pantheon_user),
                    context.getString(R.string.label_pin_change_error, FormatUtils.trimToEmpty(event.error))
            );
            return;
        }

        String userId = event.userId;
        // A success without a user id changes nothing and posts no notification.
        if (userId != null)
        {
            User user = new User().get(userId);
            // An unknown user id skips the save but still shows the confirmation.
            if (user != null)
            {
                user.setPinHashed(event.pinHashed);
                user.saveAndCommit();
            }
            CharSequence title = context.getString(R.string.label_pantheon_user);
            CharSequence text = context.getString(R.string.label_pin_changed);
            Notification.Builder builder = new Notification.Builder(PantheonRAApplication.instance);
            // DEFAULT_ALL requests the default sound, vibration and lights.
            builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
            builder.setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.ic_dialog_info).setTicker(text);
            NotificationManager notificationManager = (NotificationManager) PantheonRAApplication.instance
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android O on, notifications must name a channel, and creating a channel that
            // already exists leaves it as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                notificationManager.createNotificationChannel(new NotificationChannel("pantheonra_channel", "PantheonRA", NotificationManager.IMPORTANCE_DEFAULT));
                builder.setChannelId("pantheonra_channel");
            }
            // The fixed id means a newer confirmation replaces an earlier one that is still shown.
            notificationManager.notify(1337, builder.build());
        }
    }
}
