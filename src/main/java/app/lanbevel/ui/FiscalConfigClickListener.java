/*
 * Routes clicks from several controls of the fiscal screen to one handler, chosen by the mode
 * fixed at construction; every mode works through the shared FiscalSettingsPanel. Most modes open
 * a dialog whose target is the panel's host fragment, so the answer comes back to that fragment.
 * The purge mode first checks the panel's loaded counts and asks for confirmation only when
 * nothing is pending and something was sent. The certificate mode hands off to the panel
 * callback's loadData, and any unknown mode starts a connection test.
 */
package app.lanbevel.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.dialog.PasswordDialogFragment;
import app.dialog.TextInputDialog;
import app.dialog.TimePickerDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.fiscal2.FiscalCounts;
import app.util.ViewUtil;

import java.text.ParseException;
import java.util.Date;

import si.a1.blagajna.R;

/**
 * One listener class for several buttons; mode 0 opens the time picker, 1 the log purge, 2 the certificate
 * install, 3 the password, 4 the PAC, any other runs the connection test.
 */
public final class FiscalConfigClickListener implements View.OnClickListener {

    public final FiscalSettingsPanel panel;

    /**
     * Read only in onClick, so one instance always performs the same action.
     */
    public final int mode;

    public FiscalConfigClickListener(FiscalSettingsPanel panel, int mode) {
        this.panel = panel;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                // The clicked view must be a TextView holding a time in the panel's timeFormat, or
                // the cast fails.
                String text = ((TextView) v).getText().toString();
                boolean empty = TextUtils.isEmpty(text);
                FiscalSettingsPanel panel = this.panel;
                Date date;
                if (!empty) {
                    try {
                        date = panel.timeFormat.parse(text);
                    } catch (ParseException e) {
                        // unparsable text falls back to the current time
                        date = null;
                    }
                } else {
                    date = null;
                }
                // Empty text also reaches this point with null, so the picker opens at the current
                // time; a parsed value opens the picker at that time.
                Date initialDate = date == null ? new Date() : date;
                FiscalConfigBaseFragment fragment = panel.host;
                TimePickerDialogFragment dialog = new TimePickerDialogFragment();
                Bundle args = new Bundle();
                // The picker receives its start time as epoch milliseconds under the key date.
                args.putLong("date", initialDate.getTime());
                dialog.setArguments(args);
                if (fragment != null) {
                    dialog.setTargetFragment(fragment, 0);
                }
                dialog.show(panel.host.getParentFragmentManager(), "tag_timepicker");
                break;
            }
            case 1: {
                FiscalSettingsPanel panel = this.panel;
                FiscalCounts counts = panel.fiscalService;
                // Counts not loaded yet: only a short toast is shown and nothing else happens.
                if (counts == null) {
                    ViewUtil.showShortToast(R.string.label_me_fiskal_log_purge_loading);
                } else {
                    int unsynced = counts.readyCount;
                    // The checks run in order: pending invoices block first, then pending cash
                    // deposits, then an empty sent count. For example, readyCount 0, cashCount 0
                    // and sentCount 5 reach the confirmation, with 5 in its message.
                    if (unsynced > 0) {
                        ViewUtil.showLongToastMessage(panel.getLocalizedString(R.string.error_me_fiskal_log_purge_unsynced, unsynced));
                    } else {
                        int unsyncedCashDeposits = counts.cashCount;
                        if (unsyncedCashDeposits > 0) {
                            ViewUtil.showLongToastMessage(panel.getLocalizedString(
                                    R.string.error_me_fiskal_log_purge_unsynced_cash_deposit, unsyncedCashDeposits));
                        } else if (counts.sentCount <= 0) {
                            ViewUtil.showShortToast(R.string.toast_me_fiskal_log_purge_none);
                        } else {
                            // FiscalConfigFragment checks the tag tag_me_fiskal_log_purge when the
                            // user confirms, so the tag given to show must stay the same.
                            YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(
                                    panel.getLocalizedString(R.string.label_me_fiskal_log_purge_confirm_title),
                                    panel.getLocalizedString(R.string.label_me_fiskal_log_purge_confirm_message,
                                            panel.fiscalService.sentCount, "31.12.2025"));
                            dialog.setTargetFragment(panel.host, 0);
                            dialog.show(panel.host.getParentFragmentManager(), "tag_me_fiskal_log_purge");
                        }
                    }
                }
                break;
            }
            case 2:
                // The screen's own loader downloads the certificate; when that fails it lets the user pick the file.
                panel.callback.loadData();
                break;
            case 3: {
                FiscalSettingsPanel panel = this.panel;
                // The title comes from the panel's activity, so the panel must be bound to an
                // activity before this mode runs.
                String title = panel.activity.getString(R.string.label_password);
                PasswordDialogFragment dialog = new PasswordDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", title);
                args.putString("password", null);
                dialog.setArguments(args);
                // The host receives the result and tells this dialog apart by its class, not by
                // request code 1000.
                dialog.setTargetFragment(panel.host, 1000);
                dialog.show(panel.host.getParentFragmentManager(), "tag_password");
                break;
            }
            case 4: {
                FiscalSettingsPanel panel = this.panel;
                String title = panel.activity.getString(R.string.label_pac);
                TextInputDialog dialog = new TextInputDialog();
                Bundle args = new Bundle();
                args.putString("title", title);
                args.putString("text_input", null);
                dialog.setArguments(args);
                dialog.setTargetFragment(panel.host, 1001);
                dialog.show(panel.host.getParentFragmentManager(), "tag_pac");
                break;
            }
            default:
                // Any mode outside 0 to 4 ends here.
                panel.startConnectionTest();
        }
    }
}
