package app.tasks;

/**
 * The program's small deferred tasks, posted to handlers and executors: the number given to the
 * constructor selects what run does with owner. Each part adds the case of its callers.
 */
public class DelayedRunnable implements Runnable {

    public final Object owner;
    public final int type;

    public DelayedRunnable(Object owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        switch (type) {
            case 1: { // the scale's latest frame goes to its listener (the scale service)
                app.print.ScaleConnection connection = (app.print.ScaleConnection) owner;
                app.print.ScaleCallback listener = (app.print.ScaleCallback) connection.listenerRef.get();
                if (listener != null) {
                    listener.onFrame(connection.outgoingFrame);
                }
                break;
            }
            case 5: { // the print texts are saved: the latest save says so
                app.document.scan.BackgroundTask save = (app.document.scan.BackgroundTask) owner;
                if (save.port == ((eu.ralsaren.pantheonra.view.config.ConfigPrintTextActivity) save.target).saveRequestId) {
                    app.util.ViewUtil.showShortToast(si.a1.blagajna.R.string.toast_stored);
                }
                break;
            }
            case 11: { // the products' search, 200 ms after the last key
                eu.ralsaren.pantheonra.view.product.ProductActivity products = (eu.ralsaren.pantheonra.view.product.ProductActivity) ((app.product.SearchTextWatcher) owner).owner;
                products.updateState();
                products.applySearch(products.searchField.getText().toString());
                break;
            }
            case 15: // the payment screen's Done button takes taps again
                ((android.view.View) owner).setEnabled(true);
                break;
            case 19: // the register's product search, 200 ms after the last key
                ((app.invoice.ProductBrowseFragment) ((app.product.SearchTextWatcher) owner).owner).refreshProducts(false);
                break;
            default:
                throw new IllegalStateException("No task " + type + " for " + owner);
        }
    }
}
