package journal;

import org.greenrobot.eventbus.EventBus;
import app.backup.DelayedBackupScheduler;
import app.config.FiscalConfig;
import app.database.DbSession;
import app.dialog.YesNoDialogFragment;
import app.sync.SyncScheduler;
import app.sync.TransferDirection;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;

import si.a1.blagajna.R;

/**
 * Steps run after the journal has been closed: mode 0 performs the auto backup and then
 * continues on the UI thread, any other mode updates the UI.
 *
 */
public final class JournalCloseTask implements Runnable {
    public final JournalCloseActivity activity;
    public final boolean autoBackup;
    public final int mode;

    /**
     * Constructor
     *
     * @param activity   Journal close host activity
     * @param autoBackup Finish the activity once the UI step is done
     * @param mode       Step to run
     */
    public JournalCloseTask(JournalCloseActivity activity, final boolean autoBackup, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.autoBackup = autoBackup;
    }

    @Override
    public void run() {
        final boolean autoBackup = this.autoBackup;
        switch(mode) {
            case 0:
                final JournalCloseActivity host = this.activity;

                // Perform backup first
                try {
                    // A backup failure is logged and swallowed, so the UI step still runs.
                    DbSession.getInstance().performAutoBackup();
                } catch (Exception e) {
                    Log.errorWithException("JournalCloseActivity", "Auto backup after journal close failed", e);
                }

                // runOnUiThread posts the UI step, or runs it at once when already on the UI
                // thread. The autoBackup flag is carried along.
                host.runOnUiThread(new JournalCloseTask(host, autoBackup, 1));
                break;

            default:
                final JournalCloseActivity activity = this.activity;

                // If the activity is going away, no UI is touched: a two-way sync and a delayed
                // backup are scheduled instead.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    // Activity is going away, schedule a sync instead of updating the UI
                    SyncScheduler.scheduleSync(activity.getApplicationContext(),
                            TransferDirection.BOTH,
                            false, false);

                    // Schedule a delayed backup as well
                    DelayedBackupScheduler.scheduleDelayedBackup(PantheonRAApplication.instance);
                } else {

                    // Explicitly disable events
                    EventBus.getDefault().unregister(activity.eventListener);

                    // A delayed backup is scheduled on both branches.
                    DelayedBackupScheduler.scheduleDelayedBackup(PantheonRAApplication.instance);

                    // The daily report print prompt applies to Kosovo non-B2B only.
                    if (FiscalConfig.isKosovoNonB2b()) {
                        final YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(null, activity.getString(R.string.label_print_daily_report));
                        yesNoDialogFragment.show(activity.getSupportFragmentManager(), "tag_print_daily_report");
                    }

                    // Here autoBackup only decides whether the activity finishes; the backup
                    // itself already ran in mode 0.
                    if(autoBackup) {
                        // Close the activity when requested
                        activity.finish();
                    }
                }
                break;
        }
    }
}
