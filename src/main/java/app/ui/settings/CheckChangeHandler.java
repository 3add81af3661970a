/*
 * Reacts to check changes, with the mode deciding what the owner is. In mode 0 the switches in a
 * user fragment's group map act like radio buttons. Any other mode guards turning on a printer
 * option. It reads the stored bank account, company name, address and town. If any is missing, it
 * reverts the switch and shows one dialog listing them, then runs the printer check.
 */
package app.ui.settings;

import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.Switch;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.config.printer.PrinterConfigController;
import app.dialog.MessageDialogFragment;
import app.logic.BusinessHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import si.a1.blagajna.R;

public final class CheckChangeHandler implements CompoundButton.OnCheckedChangeListener {

    public final int mode;
    /**
     * The owner is typed Object because its class depends on mode, so the casts below throw
     * ClassCastException if mode and owner disagree.
     */
    public final Object owner;

    public CheckChangeHandler(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.mode) {
            case 0:
                UserDetailFragment userFragment = (UserDetailFragment) owner;
                if (isChecked) {
                    for (Map.Entry<String, Switch> entry : ((java.util.HashMap<String, Switch>) userFragment.mGroupMap).entrySet()) {
                        if (entry.getValue() != buttonView) {
                            entry.getValue().setChecked(false);
                        }
                    }
                }
                break;
            default:
                PrinterConfigController controller = (PrinterConfigController) owner;
                // The flag is raised while this handler unchecks the switch itself, so that the
                // programmatic change does not trigger a second runPrinterCheck.
                if (!controller.ignoreCheckedChange) {
                    if (isChecked) {
                        ArrayList<String> missing = new ArrayList<>();
                        // Value unused; the read initializes FiscalConfig
                        Date fiscalDate = FiscalConfig.croatiaDeadline;
                        String baNumber = BusinessHelper.buildSiReference(ConfigStore.getString("company_bank_account"));
                        // The built reference counts as missing unless it is exactly 19 characters
                        // long and starts with "SI".
                        if (TextUtils.isEmpty(baNumber) || baNumber.length() != 19 || !baNumber.startsWith("SI")) {
                            missing.add(controller.activity.getString(R.string.label_bank_account));
                        }
                        // Name, address and town count as missing when null, empty or only
                        // whitespace.
                        if (TextUtils.isEmpty(ConfigStore.getString("company_name")) || ConfigStore.getString("company_name").trim().isEmpty()) {
                            missing.add(controller.activity.getString(R.string.label_company_name_long));
                        }
                        if (TextUtils.isEmpty(ConfigStore.getString("company_address")) || ConfigStore.getString("company_address").trim().isEmpty()) {
                            missing.add(controller.activity.getString(R.string.label_address));
                        }
                        if (TextUtils.isEmpty(ConfigStore.getString("company_town")) || ConfigStore.getString("company_town").trim().isEmpty()) {
                            missing.add(controller.activity.getString(R.string.label_town));
                        }

                        // For example, with no name and no town, both labels are joined with ", "
                        // into the message. With nothing missing the message stays null and the
                        // switch is left on.
                        String message = missing.isEmpty() ? null : controller.activity.getString(R.string.label_scan_pay_qr_missing_data, TextUtils.join(", ", missing));
                        if (message != null) {
                            controller.ignoreCheckedChange = true;
                            buttonView.setChecked(false);
                            controller.ignoreCheckedChange = false;
                            // Checking for the tag first keeps a second copy of the dialog from
                            // opening while one is already shown.
                            if (controller.fragment != null && controller.fragment.getParentFragmentManager() != null &&
                                    controller.fragment.getParentFragmentManager().findFragmentByTag("tag_ScanPayQrMissingData") == null) {
                                MessageDialogFragment.newInstance(
                                        controller.activity.getString(R.string.label_use_scan_pay_qr),
                                        message
                                ).show(controller.fragment.getParentFragmentManager(), "tag_ScanPayQrMissingData");
                            }
                        }
                    }
                    // This runs on every change that is not suppressed, whether on or off,
                    // including after a failed check has turned the switch back off.
                    controller.runPrinterCheck();
                }
                break;
        }
    }
}
