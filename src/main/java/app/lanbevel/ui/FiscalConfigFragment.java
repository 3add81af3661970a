/*
 * Concrete fiscal settings fragment: it inflates the detail layout, binds the inherited presenter
 * to it, and receives the results of the dialogs that FiscalConfigClickListener opens. A time
 * picker result is written both to the autoFiscalBackgroundTime view and to config as a date. On a
 * positive answer it tells the dialogs apart by tag and class. The log purge confirmation shows a
 * progress dialog and queues an IO job, the password dialog resets FiscalBase and calls
 * showLoading(true), and the PAC dialog updates both the view and config.
 */
package app.lanbevel.ui;

import androidx.fragment.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import app.config.ConfigStore;
import app.crypto.FiscalBase;
import app.dialog.PasswordDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.TextInputDialog;
import app.dialog.YesNoDialogListener;
import app.tasks.DelayedRunnable;
import app.util.ViewUtil;

import java.util.Calendar;
import java.util.Date;

import si.a1.blagajna.R;

/**
 * Obvimex settings fragment.
 */
public class FiscalConfigFragment
        extends FiscalConfigBaseFragment
        implements TimePickerDialog.OnTimeSetListener, YesNoDialogListener {
    @Override
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        FiscalSettingsPanel panel = presenter;

        // Create calendar and modify
        Calendar cal = Calendar.getInstance();
        // Only hour and minute come from the picker; the stored Date keeps today's date and the
        // current seconds.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        // Save to UI
        TextView autoFiscalBackgroundTime =
                (TextView) panel.rootView.findViewById(R.id.autoFiscalBackgroundTime);
        // This needs a bound rootView. The text uses the same timeFormat the click listener
        // parses, so a reopened picker starts at the saved time.
        autoFiscalBackgroundTime.setText(
                panel.timeFormat.format(cal.getTime()));

        // Save to config
        Date d = cal.getTime();

        ConfigStore.setDate("fiskal_background_auto_time", d);
    }


    @Override
    public final View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_config_fiskal_detail, container, false);
        applyNavigationBarPadding(rootView);

        // Binding happens before the view is returned, so the presenter has a rootView by the time
        // onResume reads it.
        presenter.bind(this, rootView);
        return rootView;
    }

    /**
     * Cancel and negative answers leave all settings unchanged.
     */
    @Override
    public final void onCancelled(DialogFragment dialog) {
    }

    @Override
    public final void onNegative(DialogFragment dialog) {
    }

    @Override
    public final void onDateRangeConfirmed(DialogFragment dialog) {
        FiscalSettingsPanel panel = presenter;
        // This matches the tag the purge confirmation is shown with; the progress dialog gets a
        // different tag.
        if ("tag_me_fiskal_log_purge".equals(dialog.getTag())) {
            ProgressDialogFragment.newInstance(null,
                    panel.getLocalizedString(R.string.label_me_fiskal_log_purge_progress), false)
                    .show(panel.host.getParentFragmentManager(), "tag_me_fiskal_log_purge_progress");
            // The purge runs on the IO executor as a DelayedRunnable with code 10, targeting the
            // panel.
            panel.executor.executeIo(new DelayedRunnable(panel, 10));
        } else {
            if (dialog instanceof PasswordDialogFragment) {
                String password = ViewUtil.getViewText(
                        ((PasswordDialogFragment) dialog).getView(),
                        R.id.password);
                // The new password goes into the panel's password view, where FiscalConfigTask
                // reads it, before showLoading(true) is called.
                FiscalBase.reset();
                ViewUtil.setViewText(panel.rootView, R.id.password, password);
                panel.showLoading(true);
            } else if (dialog instanceof TextInputDialog) {
                String pac = ViewUtil.getViewText(
                        ((TextInputDialog) dialog).getView(),
                        R.id.text_input);
                ViewUtil.setViewText(panel.rootView, R.id.pac, pac);
                // Unlike the password, the PAC is saved to config at once, under fiscal_pac_rs.
                ConfigStore.setString("fiscal_pac_rs", pac, true);
            }
        }

    }



}
