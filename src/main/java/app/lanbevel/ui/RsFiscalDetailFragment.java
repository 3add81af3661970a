/*
 * Shows and edits the three fiscal server addresses kept in the configuration. onCreateView fills
 * the fields from ConfigStore, and onPause writes whatever the fields hold back under the same
 * keys, so edits are kept each time the fragment pauses. It also wires the tax rate fetch button
 * and the training mode switch to their handlers.
 */
package app.lanbevel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import app.background.FiscalSwitchListener;
import app.config.ConfigStore;
import app.dialog.ClickDispatcher;
import app.navigation.HeaderHelpFragment;
import app.util.ViewUtil;
import org.greenrobot.eventbus.EventBus;

import si.a1.blagajna.R;

public class RsFiscalDetailFragment extends HeaderHelpFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_config_rs_fiskal_detail, container, false);

        String invoiceURL = ConfigStore.getString("fiscal_invoice_url_rs");
        String taxURL = ConfigStore.getString("fiscal_tax_url_rs");
        String pingURL = ConfigStore.getString("fiscal_ping_url_rs");

        ViewUtil.setViewText(view, R.id.server, invoiceURL);
        ViewUtil.setViewText(view, R.id.tax_server, taxURL);
        ViewUtil.setViewText(view, R.id.check_connection, pingURL);

        Button fetchTaxRateButton = (Button) view.findViewById(R.id.fetch_tax_rate_button);
        fetchTaxRateButton.setOnClickListener(new ClickDispatcher(this, 29));

        // The switch may be absent from the layout, so it is set up only when found. It starts
        // from fiscal_training, which counts as false when unset.
        CompoundButton testModeSwitch = (CompoundButton) view.findViewById(R.id.testMode);

        if (testModeSwitch != null) {
            testModeSwitch.setChecked(ConfigStore.getBooleanOrDefault("fiscal_training", false));
            testModeSwitch.setOnCheckedChangeListener(new FiscalSwitchListener(5));
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        //save values
        View view=getView();
        // Values are read from the view as it is at pause, so a cleared field overwrites the
        // stored address.
        String invoiceURL = ViewUtil.getViewText(view, R.id.server);
        String taxURL = ViewUtil.getViewText(view, R.id.tax_server);
        String pingURL = ViewUtil.getViewText(view, R.id.check_connection);
        ConfigStore.setString("fiscal_invoice_url_rs", invoiceURL, true);
        ConfigStore.setString("fiscal_tax_url_rs", taxURL, true);
        ConfigStore.setString("fiscal_ping_url_rs", pingURL, true);
        EventBus.getDefault().unregister(this);
    }

}
