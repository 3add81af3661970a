/*
 * Handles clicks for a BillingDetailFragment, choosing the action by the kind passed at
 * construction. Kinds 0 to 4 check the invoice number field, confirm an invoice number change,
 * open the print text settings, and open date pickers for the two ends of a date range. Any other
 * kind starts a data load for that range. The date pickers pass their picks to DatePickedListener,
 * which writes dates and texts back into the fragment, and the default kind then reads those same
 * fragment fields. Each dialog listener created here receives this object and reaches the fragment
 * through it.
 */
package app.background;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.dialog.DialogClickListener;
import app.dialog.DialogShowListener;
import app.dialog.ProgressDialogFragment;
import app.dialog.SyncProgressDialog;
import app.home.callbacks.ProgressState;
import app.sync.TransferDirection;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.view.config.ConfigPrintTextActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.FutureTask;

import si.a1.blagajna.R;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0 to 4 takes the default range-load
     * branch.
     */
    public final int kind;
    public final BillingDetailFragment fragment;

    public ActionClickListener(BillingDetailFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (this.kind) {
            case 0: {
                BillingDetailFragment fragment = this.fragment;
                // Case 0 enables the set-invoice-number button only while the typed number differs
                // from the stored one, and empty text leaves the button as it is. For example,
                // with 120 stored, typing 121 enables it and typing 120 disables it. Long.valueOf
                // throws NumberFormatException if the text is not a whole number.
                String oldValue = ViewUtil.getViewText(fragment.getView(), R.id.last_invoice_number);
                if (!TextUtils.isEmpty(oldValue)) {
                    View rootView = fragment.getView();
                    Long invoiceNumber = fragment.invoiceNumber;
                    ViewUtil.setViewEnabled(rootView, R.id.button_set_invoice_number, invoiceNumber == null || !invoiceNumber.equals(Long.valueOf(oldValue)));
                    return;
                }
                return;
            }
            case 1: {
                BillingDetailFragment fragment = this.fragment;
                // Both buttons share one DialogClickListener of kind 4, and the framework passes
                // it which button was pressed.
                DialogClickListener listener = new DialogClickListener(this, 4);
                FragmentActivity activity = fragment.getActivity();
                new AlertDialog.Builder(activity).setMessage(R.string.label_invoice_number_change_question).setPositiveButton(R.string.dialog_yes, listener).setNegativeButton(R.string.dialog_no, listener).show();
                return;
            }
            case 2: {
                BillingDetailFragment fragment = this.fragment;
                FragmentActivity activity = fragment.getActivity();
                fragment.startActivity(new Intent(activity, ConfigPrintTextActivity.class));
                return;
            }
            case 3: {
                Calendar c2 = Calendar.getInstance();
                BillingDetailFragment fragment = this.fragment;
                Context ctx = fragment.requireContext();
                // MONTH is 0-based. The picker opens on today. Listener kind 0 sets dateTo.
                DatePickerDialog dpd2 = new DatePickerDialog(ctx, new DatePickedListener(this, c2, 0), c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DAY_OF_MONTH));
                // DialogShowListener kinds 2 and 3 tell this to-date picker apart from the
                // from-date picker in case 4.
                dpd2.setOnShowListener(new DialogShowListener(this, dpd2, 2));
                dpd2.show();
                return;
            }
            case 4: {
                Calendar c = Calendar.getInstance();
                BillingDetailFragment fragment = this.fragment;
                Context ctx = fragment.requireContext();
                // Same steps as case 3, but with DatePickedListener kind 1, which writes dateFrom,
                // dateToText and fromDateView. A new Calendar is made on each click, so each
                // picker opens on today.
                DatePickerDialog dpd = new DatePickerDialog(ctx, new DatePickedListener(this, c, 1), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dpd.setOnShowListener(new DialogShowListener(this, dpd, 3));
                dpd.show();
                return;
            }
            default: {
                BillingDetailFragment fragment = this.fragment;
                // The locals start as the fragment's current dates and are replaced below when a
                // missing end is filled, so the null check afterwards sees the filled value.
                Date dateFrom = fragment.dateFrom;
                Date dateTo = fragment.dateTo;
                // Fill in whichever end of the range is missing
                if (!TextUtils.isEmpty(fragment.dateToText) && TextUtils.isEmpty(fragment.dateFromText)) {
                    // Here dateFromText is the text shown in toDateView, the same pairing
                    // DatePickedListener kind 0 uses; the missing end is set to now.
                    dateTo = new Date();
                    String text = fragment.dateFromText = fragment.dateFormat.format(dateTo);
                    fragment.toDateView.setText(text);
                    fragment.dateTo = dateTo;
                } else if (TextUtils.isEmpty(fragment.dateToText) && !TextUtils.isEmpty(fragment.dateFromText)) {
                    Calendar calendar = Calendar.getInstance();
                    // The missing end becomes 1 January of dateTo's year with the time of day
                    // kept, so a dateTo in mid-March gives 1 January of that year. dateToText is
                    // paired with fromDateView, as in DatePickedListener's default kind.
                    calendar.setTime(dateTo);
                    calendar.set(Calendar.MONTH, 0);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    dateFrom = calendar.getTime();
                    String text = fragment.dateToText = fragment.dateFormat.format(dateFrom);
                    fragment.fromDateView.setText(text);
                    fragment.dateFrom = dateFrom;
                }
                if (dateFrom != null && dateTo != null) {
                    FutureTask syncTask = fragment.task;
                    // A new load starts only when no earlier task is running and the fragment is
                    // still attached, so clicks during a running load do nothing.
                    if ((syncTask == null || syncTask.isDone()) && fragment.isAdded()) {
                        // pageIndex is incremented and passed to ProgressState as the request id
                        // for this load.
                        int requestId = ++fragment.pageIndex;
                        PantheonRAApplication application = PantheonRAApplication.instance;
                        ProgressDialogFragment progress = ProgressDialogFragment.newInstance(fragment.getString(R.string.label_please_wait),
                                fragment.getString(R.string.label_syncing_data), false);
                        progress.show(fragment.getParentFragmentManager(), "tag_progress");
                        // The returned FutureTask is kept so that the check above can tell whether
                        // this load has finished.
                        fragment.task = fragment.uiRunner.executeIo(new ProgressState(fragment, application, requestId, progress));
                    }
                } else {
                    // Without both dates, a non-cancelable download sync dialog is shown instead,
                    // with its direction passed in the arguments Bundle under the PARAM1 key.
                    SyncProgressDialog dialog = new SyncProgressDialog();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("eu.ralsaren.pantheonra.view.dialog.extra.PARAM1", TransferDirection.DOWNLOAD);
                    dialog.setArguments(bundle);
                    dialog.setCancelable(false);
                    dialog.show(fragment.getParentFragmentManager(), "tag_resync_invoice");
                }
                return;
            }
        }
    }
}
