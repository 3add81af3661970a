/*
 * Routes clicks from the printer detail screen's buttons and logo to a printer action chosen by
 * the type fixed at construction. Types 0 to 3 first run the fragment's refreshSettings, then work
 * through the fragment's presenter and the printer it holds in printerManager. Connecting, test
 * printing and product or tax uploads show a progress or connecting dialog and then hand a task to
 * the application executor, so the click returns at once. The logo branch starts the image chooser
 * through the fragment's logoImageLauncher instead, and its result arrives in
 * PrinterResultHandler.
 */
package app.task;

import android.net.Uri;
import android.view.View;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.dialog.SingleChoiceDialog;
import app.enums.Country2;
import app.fiscal4.PrinterModel;
import app.holder.DeferredTask;
import app.util.AppUtils;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.print.ObvimexPrinterContainerService;
import eu.ralsaren.pantheonra.view.imageChooser.ImageChooserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import si.a1.blagajna.R;

import app.fiscal4.CashRegisterContract;

/**
 * The type selects the action: 0 detects and connects a printer, 1 test prints, 2 re-uploads
 * products, 3 re-uploads taxes, and any other value opens the logo chooser.
 * RsPrinterDetailFragment attaches one listener per control with these values, using 4 for the
 * logo.
 */
public final class PrinterClickListener implements View.OnClickListener {
    public final int type;
    public final RsPrinterDetailFragment fragment;

    public PrinterClickListener(RsPrinterDetailFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Passed to the chooser as null when no logo uid is stored or its Picture record is not
        // found.
        Uri uri = null;
        int i = this.type;

        RsPrinterDetailFragment fragment = this.fragment;
        switch (i) {
            case 0:
                // Runs the batched settings update for the fragment before acting; refreshSettings
                // does nothing once the fragment has no view.
                fragment.refreshSettings();
                PrinterController controller = fragment.presenter;
                CashRegisterContract printer = controller.printerManager;
                // An existing connection is cleared and the shared static printer dropped first,
                // so PrinterStatusFragment will not reuse the old printer and must pick one again.
                if (printer.isValid()) {
                    controller.printerManager.clear();
                }
                ObvimexPrinterContainerService.printer = null;
                if (FiscalConfig.getCountry() == Country2.SERBIA) {
                    // For Serbia the stored model id is reset to 0 before detection. With exactly
                    // one available type the session's printer becomes printerManager and
                    // connecting starts at once; with any other count the user picks a type in a
                    // dialog tagged SelectUsbPrinter, which onDateRangeConfirmed in the fragment
                    // handles.
                    ConfigStore.setInt(0, "printer_fiscal_printer_model_id", true);
                    ArrayList<PrinterModel> availableTypes = controller.printerSession.getAvailableTypes();
                    if (availableTypes.size() == 1) {
                        controller.fragment.showConnecting(true);
                        controller.printerManager = controller.printerSession.getPrinter();
                        PantheonRAApplication.executor.execute(new DeferredTask(controller, 2));
                    } else {
                        SingleChoiceDialog singleChoiceDialogNewInstance = SingleChoiceDialog.newInstance("Select type of USB printer", availableTypes, null);
                        singleChoiceDialogNewInstance.setTargetFragment(controller.fragment, 1002);
                        singleChoiceDialogNewInstance.show(controller.fragment.getParentFragmentManager(), "SelectUsbPrinter");
                    }
                } else if (FiscalConfig.getCountry() == Country2.KOSOVO) {
                    // Kosovo connects directly through the presenter; other countries get only the
                    // cleared state above.
                    controller.connectPrinter();
                }
                return;
            case 1:
                fragment.refreshSettings();
                PrinterController controller2 = fragment.presenter;
                // There is no validity check here: the task is started with whatever
                // printerManager holds, and TestPrintTask reports any failure through the event it
                // posts.
                controller2.fragment.showProgress(PantheonRAApplication.instance.getString(R.string.toast_test_print), true);
                TestPrintTask testPrintTask = new TestPrintTask();
                testPrintTask.printer = controller2.printerManager;
                PantheonRAApplication.executor.execute(testPrintTask);
                return;
            case 2:
                fragment.refreshSettings();
                PrinterController controller3 = fragment.presenter;
                CashRegisterContract printer3 = controller3.printerManager;
                // Uploads need a valid printer; without one only a toast is shown and no progress
                // dialog is opened.
                if (printer3.isValid()) {
                    controller3.fragment.showProgress(PantheonRAApplication.instance.getString(R.string.label_uploading_products), true);
                    ProductSyncTask productSyncTask = new ProductSyncTask();
                    productSyncTask.printer = printer3;
                    PantheonRAApplication.executor.execute(productSyncTask);
                } else {
                    ViewUtil.showShortToastResource(R.string.label_printer_not_connected);
                }
                return;
            case 3:
                fragment.refreshSettings();
                PrinterController controller4 = fragment.presenter;
                CashRegisterContract printer4 = controller4.printerManager;
                if (printer4.isValid()) {
                    controller4.fragment.showProgress(PantheonRAApplication.instance.getString(R.string.label_uploading_taxes), true);
                    TaxUploadTask taxUploadTask = new TaxUploadTask();
                    taxUploadTask.printer = printer4;
                    PantheonRAApplication.executor.execute(taxUploadTask);
                } else {
                    ViewUtil.showShortToastResource(R.string.label_printer_not_connected);
                }
                return;
            default:
                // The logo branch skips refreshSettings and looks up the stored logo picture so
                // the chooser can open with it; the file is resolved by the picture's relative
                // path under the app's private directory.
                PrinterController presenter = fragment.presenter;
                Date date = FiscalConfig.croatiaDeadline;
                if (ConfigStore.getString("printer_bill_logo_picture_uid") != null) {
                    Picture picture = new Picture().get(ConfigStore.getString("printer_bill_logo_picture_uid"));
                    if (picture != null) {
                        uri = Uri.fromFile(new File(AppUtils.getPrivateDir(), picture.path));
                    }
                }
                RsPrinterDetailFragment detailFragment = presenter.fragment;
                // The chooser's result comes back to PrinterResultHandler with type 2, the handler
                // registered for logoImageLauncher.
                detailFragment.logoImageLauncher.launch(ImageChooserActivity.newIntent(detailFragment.getContext(), uri, false));
                return;
        }
    }
}
