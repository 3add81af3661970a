/*
 * Makes threads in one of two ways, chosen by mode. Mode 0, used by FontRequestWorker, returns a
 * ListMenuPresenter built around the runnable. Any other mode returns a thread named
 * "glide-active-resources" that runs the runnable wrapped in PrioritizedRunnable.
 */
package app.fonts;

import app.fiscal2.PrioritizedRunnable;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int mode;
    @Override
    public final Thread newThread(Runnable runnable) {
        switch (mode) {
            case 0:
                return new ListMenuPresenter(runnable);
            default:
                return new Thread(new PrioritizedRunnable(runnable, 1), "glide-active-resources");
        }
    }

    public NamedThreadFactory(int mode) {
        this.mode = mode;
    }

}
