/*
 * Answers a dialog button press in one of three ways, picked by mode. It runs a TaskRunnable,
 * sends the user from HomeActivity to the system details page for this app, or turns the invoice
 * on a BillReviewActivity into an error corrective and reopens it in the cash register. target
 * must be of the type its mode casts to. In the corrective path the invoice is changed and saved
 * before the register is launched, so the saved copy is already corrective when the launch runs.
 */
package app.home.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import app.util.ViewUtil;
import app.task.TaskRunnable;

import java.util.Date;

import si.a1.blagajna.R;

/**
 * Multi-action dialog OnClickListener. Routes the click by mode:
 * mode 0: run pending TaskRunnable, mode 1: open app settings (HomeActivity), other: create error corrective invoice (BillReviewActivity).
 */
public final class ConfirmDialogListener implements DialogInterface.OnClickListener {

    // 0 = TaskRunnable (OK), 1 = open settings, other = create corrective
    public final int mode;
    public final Object target;

    public ConfirmDialogListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                TaskRunnable page = (TaskRunnable) target;
                page.run();
                break;
            case 1:
                HomeActivity settingsActivity = (HomeActivity) target;
                // The flag is raised before startActivity, so it is already set while the settings
                // screen is in front.
                settingsActivity.permissionDialogPending = true;
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                // The package URI built from this app's package name makes the settings intent
                // open this app's own details page.
                intent.setData(Uri.fromParts("package", settingsActivity.getPackageName(), null));
                settingsActivity.startActivity(intent);
                break;
            default:
                BillReviewActivity bill = (BillReviewActivity) target;
                // first list entry
                if (which == 0) {
                    try {
                        // The original ZKI code, timestamp and id are copied before the fields
                        // below are cleared, so the corrective keeps a link to the invoice it
                        // corrects.
                        bill.invoice.corrective_original_zki_code = bill.invoice.zki_code;
                        bill.invoice.corrective_original_uts = bill.invoice.invoice_uts;
                        bill.invoice.corrective_of_invoice_id = bill.invoice.id;
                        bill.invoice.is_error_corrective = true;
                        // Fiscal codes are nulled and the time is reset to now, so the invoice is
                        // saved as a document not yet fiscalized. The same invoice object, with
                        // its id, is then passed to the register.
                        bill.invoice.jir_code = null;
                        bill.invoice.zki_code = null;
                        bill.invoice.invoice_uts = new Date();
                        bill.invoice.saveAndCommit();
                        // When the direct launch returns false, a toast asks the user to open the
                        // register first. The register is still started, with the invoice id as
                        // the OpenInvoiceId extra, and the review screen finishes in both
                        // branches.
                        if (CashRegisterActivity.launchWithInvoice(bill, bill.invoice.id)) {
                            bill.finish();
                        } else {
                            ViewUtil.showShortToastResource(R.string.toast_open_register_first);
                            Intent fallback = new Intent(bill, CashRegisterActivity.class);
                            fallback.putExtra("OpenInvoiceId", bill.invoice.id);
                            bill.startActivity(fallback);
                            bill.finish();
                        }
                    } catch (Exception e) {
                        // Any failure in save or launch shows its message, or a generic
                        // obvimex error, and the review screen stays open.
                        ViewUtil.showShortToastMessage(e.getMessage() != null ? e.getMessage() : bill.getString(R.string.error_unknown_obvimex, e.getClass().getSimpleName()));
                    }
                }
                break;
        }
    }
}
