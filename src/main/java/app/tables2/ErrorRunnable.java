/*
 * Runnable that shows the given exception's localized message as a short toast. All four switch
 * branches do the same thing, so type does not change the result. Because it is a Runnable, it can
 * be posted to run later.
 */
package app.tables2;

import app.core.AppException;
import app.util.ViewUtil;

public final class ErrorRunnable implements Runnable {
    public final int type;
    public final AppException error;

    public ErrorRunnable(AppException appException, int i) {
        this.type = i;
        this.error = appException;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ViewUtil.showShortToastMessage(this.error.getLocalizedMessage());
                break;
            case 1:
                ViewUtil.showShortToastMessage(this.error.getLocalizedMessage());
                break;
            case 2:
                ViewUtil.showShortToastMessage(this.error.getLocalizedMessage());
                break;
            default:
                ViewUtil.showShortToastMessage(this.error.getLocalizedMessage());
                break;
        }
    }
}
