/*
 * Turns a view click into one of several fixed app actions, chosen by the integer given at
 * construction. The actions are posting an event, showing a toast, starting a maintenance job,
 * wiping settings and the active database, removing a layout row, or storing a switch state as a
 * setting. Because the action field is final, a given listener instance runs the same branch on
 * every click.
 */
package app.document.scan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.config.ConfigStore;
import app.database.DbSession;
import app.fiscal2.MaintenanceTask;
import app.print.PrinterSession;
import app.util.ViewUtil;

import com.bumptech.glide.BillingUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import org.greenrobot.eventbus.EventBus;

import si.a1.blagajna.R;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;

    public ActionClickListener(int i) {
        this.action = i;
    }

    private void onViewClicked(View view) {
    }

    @Override
    public final void onClick(View view) {
        // Any action number above 7 falls to the default branch, which casts the clicked view to a
        // Switch.
        switch (this.action) {
            case 0:
                EventBus.getDefault().post("addImage");
                return;
            case 1:
                return;
            case 2:
                throw null;
            case 3:
                // The clicked view must be a TextView, because its hint is formatted into the
                // toast text.
                ViewUtil.showFormattedToast(R.string.toast_error_offline_mode_edit, ((TextView) view).getHint());
                return;
            case 4:
                // Runs on the application's shared executor, so the maintenance work happens away
                // from the click handler.
                PantheonRAApplication.executor.execute(new MaintenanceTask(3));
                return;
            case 5:
                BillingUtil.clearSettingsCache();
                ConfigStore.clear();
                DbSession.deleteActiveDatabase();
                // The confirmation toast appears only after all three clearing calls have
                // returned.
                ViewUtil.showShortToast(R.string.toast_help_call_sent_message);
                return;
            case 6:
                // the tag holds the row that the button removes
                View row = (View) view.getTag();
                // The tagged row must still be attached to a parent, or the parent lookup has
                // nothing to remove it from.
                ViewGroup lines = (ViewGroup) row.getParent();
                lines.removeView(row);
                return;
            case 7:
                // The PIN login setting changes only when the loaded user has a PIN; otherwise the
                // stored value is left as it was.
                if (PrinterSession.getOrLoadUser().hasPIN()) {
                    boolean checked = ((Switch) view).isChecked();
                    ConfigStore.setBoolean("pinLogin", checked, true);
                }
                return;
            default:
                boolean checked = ((Switch) view).isChecked();
                ConfigStore.setBoolean("pinBillClose", checked, true);
        }
    }

    /**
     * The owner argument is not kept, so this behaves exactly like the one-argument constructor.
     */
    public ActionClickListener(Object owner, int i) {
        this.action = i;
    }
}
