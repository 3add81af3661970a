/*
 * Handles clicks on the printer settings screen's buttons, with the action chosen by mode. Mode 0
 * opens the system folder picker through the fragment's savePathLauncher. Mode 1 opens the image
 * chooser for the bill logo, preset with the stored logo file when one is found. Mode 2 starts
 * printer detection. Any other mode runs a test print: it refreshes the printer, builds a short
 * receipt with the configured header and footer, and hands it to a BusinessPremises task on a new
 * single-thread executor, with a main-looper Handler and weakly held context and status view.
 */
package app.config.printer;

import androidx.activity.result.ActivityResultLauncher;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.emoji2.text.PrinterDriver;


import app.asynctask.NamedThreadFactory;
import app.config.ConfigStore;
import app.task.TaskRunner;
import app.util.AppUtils;
import app.util.FormatUtils;

import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.view.imageChooser.ImageChooserActivity;

import app.print.BusinessPremises;

import report.ReportBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import si.a1.blagajna.R;

public final class PrinterClickListener implements View.OnClickListener {
    public final int mode;
    public final PrinterConfigController controller;

    public PrinterClickListener(PrinterConfigController printerConfigController, int mode) {
        this.mode = mode;
        this.controller = printerConfigController;
    }

    @Override
    public final void onClick(View view) {
        PrinterConfigController printerConfigController = this.controller;
        switch (this.mode) {
            default: {
                printerConfigController.runPrinterCheck();
                // When the settings view is gone, nothing is printed and only the check above
                // runs.
                View rootView = printerConfigController.rootView;
                if (rootView != null) {
                    printerConfigController.showConnecting(rootView);
                    // The printer is refreshed before the task is built, so the printerFactory
                    // read below is whatever the controller holds afterwards.
                    printerConfigController.recreatePrinterIfChanged();
                    ReportBuilder reportBuilder = new ReportBuilder("test");
                    reportBuilder.addSingleLine();
                    // Header and footer are printed only when non-blank, and each key is read
                    // twice: once for the check and once for the text.
                    if (!FormatUtils.isBlank(ConfigStore.getString("printer_bill_header"))) {
                        reportBuilder.printTrimmedWrapped(ConfigStore.getString("printer_bill_header"));
                    }
                    reportBuilder.printLine("DEMO POS (C)");
                    reportBuilder.printLine("1234567890 ABC abc ŠĐČĆŽ šđčćž");
                    if (!FormatUtils.isBlank(ConfigStore.getString("printer_bill_footer"))) {
                        reportBuilder.printTrimmedWrapped(ConfigStore.getString("printer_bill_footer"));
                    }
                    reportBuilder.addSingleLine();
                    reportBuilder.noteA = "1234567890";
                    TextView statusView = (TextView) printerConfigController.findConfigView(R.id.test_print_status);
                    Context context = printerConfigController.rootView.getContext();
                    PrinterDriver printerFactory = printerConfigController.printerFactory;
                    // Mode 1 falls to the saver's default branch, which dismisses the connecting
                    // dialog and re-enables the detect button.
                    PrinterSettingsSaver printerSettingsSaver = new PrinterSettingsSaver(printerConfigController, rootView, 1);
                    BusinessPremises printTask = new BusinessPremises();
                    // Each test click creates its own single-thread executor, with thread names
                    // built from the print-task- prefix.
                    printTask.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("print-task-", 5));
                    Looper mainLooper = Looper.getMainLooper();
                    printTask.handler = new Handler(mainLooper);
                    // Weak references let the context and status TextView be collected if the
                    // screen goes away while the print is still running.
                    printTask.contextRef = new WeakReference<>(context);
                    printTask.viewRef = new WeakReference<>(statusView);
                    printTask.builder = reportBuilder;
                    printTask.factory = printerFactory;
                    printTask.saver = printerSettingsSaver;
                    ((ExecutorService) printTask.executor).execute(new TaskRunner(printTask, 29));
                }
                return;
            }
            case 2: {
                printerConfigController.detectPrinter(printerConfigController.rootView);
                return;
            }
            case 1: {
                Picture picture;
                Uri uri;
                // The stored uid is looked up as a Picture, and its path is resolved under the
                // private dir; if either the uid or the record is missing, the chooser opens with
                // a null uri.
                if (ConfigStore.getString("printer_bill_logo_picture_uid") != null
                        && (picture = new Picture().get(ConfigStore.getString("printer_bill_logo_picture_uid"))) != null) {
                    uri = Uri.fromFile(new File(AppUtils.getPrivateDir(), picture.path));
                } else {
                    uri = null;
                }
                ActivityResultLauncher launcher = printerConfigController.fragment.logoLauncher;
                Intent intent = ImageChooserActivity.newIntent(printerConfigController.activity.getApplicationContext(), uri, false);
                launcher.launch(intent);
                return;
            }
            case 0: {
                // The picked tree comes back through the fragment's savePathLauncher.
                ActivityResultLauncher launcher = printerConfigController.fragment.savePathLauncher;
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // read, write, persistable and prefix URI grants
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                launcher.launch(intent);
                return;
            }
        }
    }
}
