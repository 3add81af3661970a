/*
 * Handles the buttons of IkofCheckActivity, chosen by mode. Mode 0 opens a dialog with date and
 * time pickers, whose set button stores the chosen moment in activity.dateTime through
 * DateTimeSetListener. Any other mode reads the PIB, invoice number, business premise code, ENU
 * code, software code and amount fields, together with activity.dateTime. If any of them is
 * missing it shows an error toast; otherwise it computes the code with
 * FiscalManager.computeInvoiceZki and writes it into textGeneratedIkof. A date must therefore be
 * picked through mode 0 before generating succeeds. Both CloudJsonException and FiscalException
 * clear the result text and show the exception's localized message.
 */
package app.bill;

import android.view.View;

import eu.ralsaren.pantheonra.view.bill.IkofCheckActivity;

import app.fiscal2.FiscalManager;
import app.fiscal2.CloudJsonException;
import app.crypto.FiscalException;
import app.util.FormatUtils;
import app.util.ViewUtil;
import app.fiscal2.MoneyAmount;

import java.util.Calendar;

import si.a1.blagajna.R;

public final class IkofButtonClickListener implements View.OnClickListener {

    /**
     * 0 opens the date and time picker; any other value generates the code.
     */
    public final int mode;
    public final IkofCheckActivity activity;
    /**
     * Root view holding textDateTime, textInvoiceAmount and textGeneratedIkof. It is separate from
     * the clicked button that onClick receives, hence the this.view references.
     */
    public final View view;

    public IkofButtonClickListener(IkofCheckActivity activity, final View view, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                // show the date and time picker dialog
                View dateTimeView = View.inflate(this.view.getContext(), R.layout.date_time_picker, null);
                androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this.view.getContext()).create();
                // The set button gets this listener, so it can reach both activity.dateTime and
                // the textDateTime view.
                dateTimeView.findViewById(R.id.date_time_set).setOnClickListener(new DateTimeSetListener(this, dateTimeView, dialog));
                dialog.setView(dateTimeView);
                dialog.show();
                return;
            }
            default: {
                String enuPib            = activity.enuPibView.getText().toString();
                String invoiceNumber     = activity.invoiceNumberView.getText().toString();
                String businessPremiseCode = activity.businessPremiseCodeView.getText().toString();
                String enuCode           = activity.enuCodeView.getText().toString();
                String softwareCode      = activity.softwareCodeView.getText().toString();
                // A null amount leaves invoiceAmountString null, which then goes through the same
                // blank check as the text fields.
                MoneyAmount invoiceAmount  = ViewUtil.getDecimal(this.view, R.id.textInvoiceAmount);
                String invoiceAmountString = invoiceAmount != null ? invoiceAmount.roundToCents().toPlainString() : null;
                // Any blank field or an unset dateTime stops here with a toast, and nothing is
                // computed.
                if (FormatUtils.isBlank(enuPib) || activity.dateTime == null || FormatUtils.isBlank(invoiceNumber)
                        || FormatUtils.isBlank(businessPremiseCode) || FormatUtils.isBlank(enuCode)
                        || FormatUtils.isBlank(softwareCode) ||  FormatUtils.isBlank(invoiceAmountString)) {
                    ViewUtil.showShortToastResource(R.string.error_missing_data_for_ikof);
                } else {
                    FiscalManager fiscalManager = new FiscalManager();
                    Calendar cal = Calendar.getInstance();
                    try {
                        // The amount goes in as the cents-rounded plain string, not as a
                        // MoneyAmount.
                        String zki = fiscalManager.computeInvoiceZki(enuPib, activity.dateTime,
                                invoiceNumber, businessPremiseCode, enuCode, softwareCode, invoiceAmountString);
                        ViewUtil.setViewText(this.view, R.id.textGeneratedIkof, zki);
                    } catch (CloudJsonException e) {
                        e.printStackTrace();
                        ViewUtil.setViewText(this.view, R.id.textGeneratedIkof, "");
                        ViewUtil.showShortToastMessage(e.getLocalizedMessage());
                    } catch (FiscalException e) {
                        e.printStackTrace();
                        ViewUtil.setViewText(this.view, R.id.textGeneratedIkof, "");
                        ViewUtil.showShortToastMessage(e.getLocalizedMessage());
                    }
                }
                return;
            }
        }
    }
}
