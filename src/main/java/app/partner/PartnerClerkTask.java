/*
 * Loads, as a Runnable handed to the task runner, every user and the user id of the first Clerk
 * found for the stored id. It then posts both back through the fragment's taskRunner with
 * postToMain. The result is a PrintHelper: first holds the user list, second holds the clerk's
 * user id. The task itself is passed along, so the receiver can read requestId and viewRef.
 */
package app.partner;

import android.view.View;

import app.background.TaskRunnable;
import app.bill.layout.PrintHelper;

import eu.ralsaren.pantheonra.entity.Clerk;
import eu.ralsaren.pantheonra.entity.User;

import java.util.ArrayList;

public final class PartnerClerkTask implements Runnable {

    public final PartnerDetailFragment fragment;
    public final long                  partnerId;
    public final int                   requestId;
    public final View                  viewRef;

    public PartnerClerkTask(PartnerDetailFragment fragment, long partnerId, int requestId, View viewRef) {
        this.fragment  = fragment;
        this.partnerId = partnerId;
        this.requestId = requestId;
        this.viewRef   = viewRef;
    }

    @Override
    public final void run() {
        PrintHelper message = new PrintHelper(11, false);
        message.first = new ArrayList<User>();

        ArrayList<User> users = User.query();
        message.first = users;

        Clerk clerk = Clerk.queryFirstByPartner(partnerId);
        // A missing clerk is reported as 0, which the country and clerk spinners elsewhere treat
        // as "none".
        message.second = (clerk == null) ? 0L : clerk.user_id;

        fragment.taskRunner.postToMain(new TaskRunnable(7, this, message));
    }
}
