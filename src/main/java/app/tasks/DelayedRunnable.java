package app.tasks;

/**
 * The program's small deferred tasks, posted to handlers and executors: the number given to the
 * constructor selects what run does with owner.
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
            case 3: { // company_vat changed: each product keeps its price with tax, its net price follows the new tax factors
                app.billing.InvoiceCalculator calculator = (app.billing.InvoiceCalculator) owner;
                for (eu.ralsaren.pantheonra.entity.Product product : eu.ralsaren.pantheonra.entity.Product.query(true)) {
                    if (product.tax_group_id != null) {
                        product.price = calculator.calculateNetPrice(product.tax_group_id, product.price_with_tax, product.price_fee, product.price_commission);
                        product.save();
                    }
                }
                org.greenrobot.eventbus.EventBus.getDefault().postSticky(new app.background.MoneyFormatter());
                break;
            }
            case 5: { // the print texts are saved: the latest save says so
                app.document.scan.BackgroundTask save = (app.document.scan.BackgroundTask) owner;
                if (save.port == ((eu.ralsaren.pantheonra.view.config.ConfigPrintTextActivity) save.target).saveRequestId) {
                    app.util.ViewUtil.showShortToast(si.a1.blagajna.R.string.toast_stored);
                }
                break;
            }
            case 6: { // the Valu terminal's certificates are stored: the latest request shows the login details
                app.document.scan.BackgroundTask save = (app.document.scan.BackgroundTask) owner;
                app.background.ValuConfigFragment fragment = (app.background.ValuConfigFragment) save.target;
                if (app.background.ValuConfigFragment.isAttachedAndAlive(fragment, save.port, fragment.progressCounter)) {
                    fragment.applyWorkerState(0);
                    app.util.ViewUtil.setViewText(fragment.getView(), si.a1.blagajna.R.id.textName, fragment.terminalResponse.iTId.toString());
                }
                break;
            }
            case 7: // the days' deposits are fiscalized: the invoices follow
                ((eu.ralsaren.pantheonra.obvimex.ObvimexBroadcastReceiver) ((app.background.TaskRunnable) owner).payload).fiscalizeNext();
                break;
            case 9: { // the fiscal counter's start number is saved 400 ms after the last key
                app.receiver.FinishInvoiceViewModel model = (app.receiver.FinishInvoiceViewModel) owner;
                app.receiver.FinishInvoiceViewModel.saveStartNumber(model, ((android.view.View) model.invoice).findViewById(si.a1.blagajna.R.id.fiscal_counter_start_number));
                break;
            }
            case 11: { // the products' search, 200 ms after the last key
                eu.ralsaren.pantheonra.view.product.ProductActivity products = (eu.ralsaren.pantheonra.view.product.ProductActivity) ((app.product.SearchTextWatcher) owner).owner;
                products.updateState();
                products.applySearch(products.searchField.getText().toString());
                break;
            }
            case 13: { // the CSV import: each line becomes a product and moves the bar on, then the dialog closes
                app.product3.ProductCsvImportFragment csvImport = (app.product3.ProductCsvImportFragment) owner;
                for (int row = 0; row < csvImport.lines.size(); row++) {
                    app.product3.ProductCsvImportFragment.importRow(csvImport, app.util.AppUtils.parseCsvLine((String) csvImport.lines.get(row)), row);
                    csvImport.progressDialog.setProgress(row + 1);
                }
                csvImport.running = false;
                csvImport.loader.postToMain(csvImport::dismissAllowingStateLoss);
                break;
            }
            case 14: { // the product chooser's search, 200 ms after the last key
                app.product3.ProductChooserFragment chooser = (app.product3.ProductChooserFragment) ((app.util.MultiTextWatcher) owner).target;
                chooser.startSearch(chooser.viewVersion.get(), 0L, chooser.searchEdit.getText().toString(), false);
                break;
            }
            case 15: // the payment screen's Done button takes taps again
                ((android.view.View) owner).setEnabled(true);
                break;
            case 16: { // an invoice's header is saved: the latest save tells the host when the grid needs a refresh
                app.lanbevel.ui.FiscalConfigTask save = (app.lanbevel.ui.FiscalConfigTask) owner;
                app.invoice.InvoiceDataFragment fragment = (app.invoice.InvoiceDataFragment) save.target;
                if (save.commit && app.invoice.InvoiceDataFragment.isActiveFragment(fragment, save.index, fragment.updateSequence)) {
                    fragment.editListener.onInvoiceChanged();
                }
                break;
            }
            case 19: // the register's product search, 200 ms after the last key
                ((app.invoice.ProductBrowseFragment) ((app.product.SearchTextWatcher) owner).owner).refreshProducts(false);
                break;
            default:
                throw new IllegalStateException("No task " + type + " for " + owner);
        }
    }
}
