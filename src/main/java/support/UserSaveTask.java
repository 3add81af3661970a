/*
 * Sends a support user to the remote service. When the reply carries an id, it copies that id and
 * the username into the local User record. It then posts the outcome as a sticky event of one of
 * the types SupportRegisterController subscribes to. Sticky posting keeps the event available to a
 * subscriber that registers later.
 */
package support;

import app.core.AppException;

import eu.ralsaren.pantheonra.cloud.types.UsersiteUser;
import eu.ralsaren.pantheonra.entity.User;

import org.greenrobot.eventbus.EventBus;

/**
 * Action 0 calls AppHelpers.updateSupportUser and any other value calls AppHelpers.createSupportUser. Both then update the local User and report
 * the outcome the same way.
 */
public final class UserSaveTask implements Runnable {

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                UsersiteUser user = this.user;
                try {
                    final UsersiteUser newUser = com.bumptech.glide.AppHelpers.updateSupportUser(user);
                    // The local record is updated only when the reply carries a user_id, and it is
                    // looked up by the request's user_uid, not the reply's.
                    if (newUser != null && newUser.user_id != null) {
                        User registeredUser = new User().get(user.user_uid);
                        registeredUser.anUserId = newUser.user_id;
                        registeredUser.usersite_username = newUser.user_name;
                        registeredUser.saveAndCommit();
                    }
                    // A null response becomes an ApiErrorEvent, so the sticky post always receives
                    // either a user or an error.
                    if (newUser != null)
                        EventBus.getDefault().postSticky(newUser);
                    else
                        EventBus.getDefault().postSticky(new ApiErrorEvent(new AppException("ApiError")));
                } catch (AppException e) {
                    // An AppException from anywhere in the try block is posted as the error event,
                    // and no user event follows.
                    EventBus.getDefault().postSticky(new ApiErrorEvent(e));
                }
                break;
            default:
                // Reuses the variable declared in case 0, because all cases of a switch share one
                // scope.
                user = this.user;
                try {
                    final UsersiteUser updatedUser = com.bumptech.glide.AppHelpers.createSupportUser(user);
                    if (updatedUser != null && updatedUser.user_id != null) {
                        final User u = new User().get(user.user_uid);
                        u.anUserId = updatedUser.user_id;
                        u.usersite_username = updatedUser.user_name;
                        u.saveAndCommit();
                    }
                    if (updatedUser != null)
                        EventBus.getDefault().postSticky(updatedUser);
                    else
                        EventBus.getDefault().postSticky(new ApiErrorEvent(new AppException("ApiError")));
                    return;
                } catch (AppException e) {
                    EventBus.getDefault().postSticky(new ApiErrorEvent(e));
                }
                break;
        }
    }

    /**
     * The constructor does not set user, and run reads it without a null check, so it must be
     * assigned before run.
     */
    public UserSaveTask(final int action) {
        this.action = action;
    }

    public UsersiteUser user;
    public final int action;
}
