/*
 * Dialog that lists IP addresses of POS terminals found on the Wi-Fi network. On first creation it
 * builds a NetworkScanner and runs a TaskRunner on the application executor. Results arrive as
 * ConfigValue events on the main thread. Events with isWithKey set carry a status message that is
 * toasted and hide the status text; other events add their value to the list. The fragment is
 * retained, so the scanner, the found addresses and a pending error survive rotation. EventBus
 * registration follows onStart and onStop.
 */
package app.background;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.InvoiceListAdapter;
import app.checks.Checks;
import app.core.AppException;
import app.document.scan.DispatchingListener;
import app.dialog.YesNoDialogListener;
import app.task.TaskRunner;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

public class SelectIpDialogFragment extends DialogFragment {

    public YesNoDialogListener listener;
    /**
     * Shared with ipAdapter and kept across rotations because the fragment is retained.
     */
    public final ArrayList foundIps = new ArrayList<>();
    public NetworkScanner scanner;
    /**
     * Holds an error raised before this fragment registered with EventBus, so onStart can show it.
     */
    public String errorMessage = null;

    public InvoiceListAdapter ipAdapter;
    public View statusText;

    public SelectIpDialogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancelling the dialog drops any pending error and sets the scanner's cancelled flag.
        errorMessage = null;
        final NetworkScanner scanner = this.scanner;
        if (scanner != null) scanner.cancelled = true;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View custom = inflater.inflate(R.layout.fragment_select_ip, null);

        RecyclerView list = custom.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        ipAdapter = new InvoiceListAdapter(LayoutInflater.from(activity), foundIps, android.R.layout.simple_list_item_1);
        ipAdapter.callback = new DispatchingListener(this, 28);
        list.setAdapter(ipAdapter);

        // A dialog rebuilt after rotation keeps the running scan, and so the status it showed.
        if (statusText != null) custom.findViewById(R.id.statusText).setVisibility(statusText.getVisibility());
        // Keeps the new dialog's status view so later events hide the view that is on screen.
        statusText = custom.findViewById(R.id.statusText);

        // The scanner is null only on first creation, so a rebuilt dialog does not start a second
        // scan. If there is no Wi-Fi it stays null and the next dialog tries again.
        if (scanner == null) try {
            scanner = new NetworkScanner();
            PantheonRAApplication.executor.execute(new TaskRunner(this, 19));
        } catch (AppException e) {
            Log.log(3, "SelectIpDialogFragment", "Stopping scan - no WIFI");
            errorMessage = "No WI-FI detected";
            // This post happens in onCreateDialog, before onStart registers this fragment.
            // errorMessage carries the message over so onStart can show it.
            EventBus.getDefault().post(new ConfigValue("No WI-FI detected", 0));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Detecting POS terminals").setView(custom);
        return builder.create();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConfigValue data) {
        // The label, if present, is shown as a short toast, and the progress status is hidden.
        if (data.isWithKey) {
            String label = data.label;
            if (label != null) ViewUtil.showShortToastText(label);
            statusText.setVisibility(View.GONE);
        }
        else {
            // Addresses are appended in arrival order with no duplicate check.
            foundIps.add(data.value);
            ipAdapter.refresh();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment is preferred, then the activity; if neither implements the listener,
        // the missing listener is reported.
        if (getTargetFragment() != null && (getTargetFragment() instanceof YesNoDialogListener)) {
            listener = (YesNoDialogListener) getTargetFragment();
        } else if (activity instanceof YesNoDialogListener) {
            listener = (YesNoDialogListener) activity;
        } else {
            Checks.reportMissingListener(activity, " must implement IDialogYesNoListenerCompat");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // The stored error is replayed once through the event handler and then cleared.
        if (errorMessage != null) {
            onEventMainThread(new ConfigValue(errorMessage, 0));
            errorMessage = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while the dialog is stopped reach no handler here and are not added to the
        // list.
        EventBus.getDefault().unregister(this);
    }
}
