/*
 * A delayed task posted by the scale screen 5 seconds after starting a connection (action 0) or a
 * test (action 1). Both actions do the same thing: re-enable the detect button and close the
 * connecting dialog, leaving whatever status text was last shown.
 */
package app.background;

public final class ScaleRetryRunnable implements Runnable {
    public final int action;
    public final ScaleConfigFragment fragment;

    public ScaleRetryRunnable(ScaleConfigFragment q, int i) {
        this.action = i;
        this.fragment = q;
    }

    @Override
    public final void run() {
        int i = this.action;
        ScaleConfigFragment scaleConfigFragment = this.fragment;
        switch (i) {
            case 0:
                scaleConfigFragment.hideSearchingDialog(scaleConfigFragment.getView());
                return;
            default:
                scaleConfigFragment.hideSearchingDialog(scaleConfigFragment.getView());
                return;
        }
    }
}
