/*
 * Runs one of two support requests for an input string and hands the outcome back through the
 * fragment's task runner. Action 0 opens a support ticket, and any other action fetches a support
 * session id. Each outcome goes into a PasswordResetTask: a success in userName, and a failure's
 * message in password. It is then posted with dispatch code 13 or 14 so the receiver can tell the
 * two requests apart.
 */
package support;

import app.core.AppException;
import app.syratra.FiscalUtils;
import app.home.callbacks.PasswordResetTask;
import app.receiver.DispatchTask;

public final class LookupTask implements Runnable {

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                final String input = this.input;
                final SupportFragment fragment = this.fragment;
                PasswordResetTask result = new PasswordResetTask();
                try {
                    // On failure userName is never assigned and the message goes into password, so
                    // the receiver can tell success from failure by which field is filled.
                    result.userName = FiscalUtils.openSupportTicket(input);
                } catch (AppException e) {
                    result.password = e.getMessage();
                }
                fragment.presenter.postToMain(new DispatchTask(13, this, result));
                break;
            default:
                final String code = this.input;
                final SupportFragment f = this.fragment;
                PasswordResetTask res = new PasswordResetTask();
                try {
                    // Same pattern as action 0, but fetches a session id and posts under code 14.
                    res.userName = FiscalUtils.fetchSupportSessionId(code);
                } catch (AppException e) {
                    res.password = e.getMessage();
                }
                f.presenter.postToMain(new DispatchTask(14, this, res));
                break;
        }
    }

    public LookupTask(final SupportFragment fragment, final String input, final int code, final int action) {
        this.action = action;
        this.fragment = fragment;
        this.input = input;
        this.code = code;
    }

    public final int action;
    public final SupportFragment fragment;
    public final String input;
    public final int code;
}
