/*
 * Settings screen for a payment terminal connection. onCreateView shows the stored use flag, IP
 * and port (with a default port), wires the test and scan buttons and triggers a terminal sync.
 * The fragment is registered on EventBus only between onResume and onPause, and while registered
 * it receives BooleanHolder events on the main thread and shows the connection state. Settings are
 * saved on pause, after a confirmed IP dialog, and by both buttons before they act.
 */
package app.background;

import androidx.fragment.app.DialogFragment;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.dialog.YesNoDialogListener;
import app.navigation.HeaderHelpFragment;
import app.util.BooleanHolder;
import app.util.PosTerminalHelper;
import app.util.ViewUtil;

public class PosConfigFragment extends HeaderHelpFragment implements YesNoDialogListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_pos_detail, container, false);
        Date croatiaNow = FiscalConfig.croatiaDeadline;

        ViewUtil.setCheckedState(view, R.id.posTerminalUse, ConfigStore.getBoolean("pos_terminal_use"));
        ViewUtil.setViewText(view, R.id.posTerminalIp, ConfigStore.getString("pos_terminal_ip"));
        // An empty or missing stored port shows "3000", which is then written by the next
        // saveSettings.
        ViewUtil.setViewText(view, R.id.posTerminalPort,
                TextUtils.isEmpty(ConfigStore.getString("pos_terminal_port"))
                        ? "3000"
                        : ConfigStore.getString("pos_terminal_port"));

        view.findViewById(R.id.buttonTestPos).setOnClickListener(new PosTerminalClickListener(this, 0));
        view.findViewById(R.id.buttonScan).setOnClickListener(new PosTerminalClickListener(this, 1));

        PosTerminalHelper.triggerSync();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keeps the calls paired, since
        // EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().register(this);
        PosTerminalHelper.triggerSync();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        saveSettings();
    }

    @Override
    public void onPositive(DialogFragment dialog) {
        // Only the IP selection dialog is handled here. The chosen address is read from its
        // errorMessage field and saved at once.
        if ("tag_SelectIpDialogFragment".equals(dialog.getTag())) {
            SelectIpDialogFragment ipDialog = (SelectIpDialogFragment) dialog;
            ViewUtil.setViewText(getView(), R.id.posTerminalIp, ipDialog.errorMessage);
            saveSettings();
        }
    }

    @Override public void onNegative (DialogFragment dialog) {}
    @Override public void onCancelled(DialogFragment dialog) {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BooleanHolder holder) {
        boolean connected = holder.enabled;

        View view = getView();
        // With no view there is no status field to update, so the event is ignored.
        if (view == null) return;

        TextView result = view.findViewById(R.id.posTerminalTestResult);
        // The colour, the text and the presence icon all follow the same connected flag.
        result.setTextColor(getActivity().getColor(connected ? R.color.green : R.color.red));

        if (connected) {
            result.setText(R.string.label_connected);
        } else {
            result.setText(R.string.label_not_connected);
        }

        result.setCompoundDrawablesWithIntrinsicBounds(
                connected ? android.R.drawable.presence_online : android.R.drawable.presence_offline,
                0, 0, 0);
    }

    /**
     * Reads the current controls and stores the use flag, IP and port as entered. It returns
     * without saving when the view is gone.
     */
    public void saveSettings() {
        View view = getView();
        if (view == null) return;

        boolean terminalUse = ViewUtil.isViewChecked(view, R.id.posTerminalUse);
        Date    croatiaNow  = FiscalConfig.croatiaDeadline;

        ConfigStore.setBoolean("pos_terminal_use", terminalUse, true);
        ConfigStore.setString("pos_terminal_ip",
                ViewUtil.getViewText(view, R.id.posTerminalIp), true);
        ConfigStore.setString("pos_terminal_port",
                ViewUtil.getViewText(view, R.id.posTerminalPort), true);
    }
}
