/*
 * Persists one boolean setting each time a switch is toggled. The integer given at construction
 * picks the ConfigStore key: codes 0 to 4 each map to a fixed key and any other value writes the
 * training-mode key, so one class serves several switches.
 */
package app.background;

import android.widget.CompoundButton;

import java.util.Date;

import app.config.FiscalConfig;
import app.config.ConfigStore;

public final class FiscalSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int type;

    public FiscalSwitchListener(int i) {
        this.type = i;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Example: new FiscalSwitchListener(3) turned on stores fiskal_active as true and returns.
        switch (this.type) {
            case 0:
                Date date = FiscalConfig.croatiaDeadline;
                ConfigStore.setBoolean("vat_notification_switch", checked, true);
                return;
            case 1:
                Date date2 = FiscalConfig.croatiaDeadline;
                ConfigStore.setBoolean("fiskal_veto", checked, true);
                return;
            case 2:
                Date date3 = FiscalConfig.croatiaDeadline;
                ConfigStore.setBoolean("auto_cash_reg_close", checked, true);
                return;
            case 3:
                Date date4 = FiscalConfig.croatiaDeadline;
                ConfigStore.setBoolean("fiskal_active", checked, true);
                return;
            case 4:
                Date date5 = FiscalConfig.croatiaDeadline;
                ConfigStore.setBoolean("fiskal_background_auto", checked, true);
                return;
            // Catches every code outside 0 to 4, including negative values, and writes
            // fiscal_training.
            default:
                Date date6 = FiscalConfig.croatiaDeadline;
                ConfigStore.setBoolean("fiscal_training", checked, true);
                return;
        }
    }
}
