/*
 * Handles the buttons on print-text configuration rows; the clicked view's tag holds that row's
 * PrintText. Codes 0 to 2 open a multi-choice dialog, pre-checked from the text's invoice types,
 * payment types or canceled flags. They also record the text as the activity's currentText, so the
 * dialog's answer, identified by tag, refers to it. Any other code deletes the text and removes
 * its row. Parse failures are shown in a toast and logged.
 */
package app.background;

import android.view.View;
import android.widget.RelativeLayout;

import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.config.ConfigPrintTextActivity;

import java.util.ArrayList;

import si.a1.blagajna.R;
import app.core.AppException;
import app.dialog.MultiChoiceDialogFragment;
import app.dialog.SelectableItem;
import app.enums.DocumentType2;
import app.util.ViewUtil;

public final class PrintTextClickListener implements View.OnClickListener {

    public final int                   action;
    public final ConfigPrintTextActivity activity;

    public PrintTextClickListener(ConfigPrintTextActivity activity, int action) {
        this.action   = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View arg0) {
        switch (action) {

            case 0: {
                ConfigPrintTextActivity act = activity;
                PrintText printText = (PrintText) arg0.getTag();
                try {
                    ArrayList<DocumentType2> invoiceTypes = printText.getInvoiceTypes();

                    ArrayList<SelectableItem> items = new ArrayList<>();
                    // One item per document type, using its ordinal as the id, so the order of the
                    // enum's values defines the ids the dialog reports.
                    for (DocumentType2 type : DocumentType2.values()) {
                        items.add(new SelectableItem(
                                Long.valueOf(type.ordinal()),
                                type.toString(),
                                invoiceTypes.contains(type)));
                    }

                    MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(items, act.getString(R.string.label_account_type));
                    dialog.show(act.getSupportFragmentManager(), "tag_invoice_type");

                    // currentText is set only after the dialog is shown and only when parsing
                    // succeeded. A parse failure leaves the previous currentText in place.
                    act.currentText = printText;
                } catch (AppException e) {
                    ViewUtil.showShortToastMessage(e.getMessage());
                    Log.debugWithException("ConfigPrintTextActivity", "error parsing invoice types from json", e);
                }
            } break;

            case 1: {
                ConfigPrintTextActivity act = activity;
                PrintText printText = (PrintText) arg0.getTag();
                try {
                    ArrayList<PaymentType> paymentTypes = printText.getPaymentTypes();

                    ArrayList<SelectableItem> items = new ArrayList<>();
                    for (PaymentType type : PaymentType.query()) {
                        // Each item is checked when the text's list contains that type, so the
                        // result depends on how PaymentType defines equality. Item ids are the
                        // types' id values.
                        items.add(new SelectableItem(type.id, type.toString(), paymentTypes.contains(type)));
                    }

                    MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(items, act.getString(R.string.label_set_payment_type));
                    dialog.show(act.getSupportFragmentManager(), "tag_payment_type");

                    act.currentText = printText;
                } catch (AppException e) {
                    ViewUtil.showShortToastMessage(e.getMessage());
                    Log.debugWithException("ConfigPrintTextActivity", "error parsing payment types from json", e);
                }
            } break;

            case 2: {
                ConfigPrintTextActivity act = activity;
                PrintText printText = (PrintText) arg0.getTag();
                try {
                    // Bit 1 pre-checks the "canceled" item (id 0) and bit 2 the "not canceled"
                    // item (id 1). For example, flags 3 check both items, while flags 2 check only
                    // "not canceled".
                    int canceledFlags = printText.getCanceled();

                    ArrayList<SelectableItem> items = new ArrayList<>();
                    items.add(new SelectableItem(Long.valueOf(0), act.getString(R.string.label_canceled),
                            (canceledFlags & 1) == 1));
                    items.add(new SelectableItem(Long.valueOf(1), act.getString(R.string.label_not_canceled),
                            (canceledFlags & 2) == 2));

                    MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(items, act.getString(R.string.label_canceled));
                    dialog.show(act.getSupportFragmentManager(), "tag_canceled");

                    act.currentText = printText;
                } catch (AppException e) {
                    ViewUtil.showShortToastMessage(e.getMessage());
                    Log.debugWithException("ConfigPrintTextActivity", "error parsing canceled from json", e);
                }
            } break;

            default: {
                PrintText printText = (PrintText) arg0.getTag();
                // The record is deleted and committed first. Then the row, which is the button's
                // parent RelativeLayout, is removed from both rowViews and mainLayout so the two
                // stay in step.
                printText.deleteAndCommit();
                RelativeLayout rel = (RelativeLayout) arg0.getParent();
                activity.rowViews.remove(rel);
                activity.mainLayout.removeView(rel);
            } break;
        }
    }
}
