/*
 * Puts a confirmation step in front of the VAT switch. The first change sets a flag, reverts the
 * switch to its previous state, keeps the button in lastButton and shows a yes/no warning targeted
 * at CompanyDetailFragment with request code 101. applyChecked sets the switch and rewrites the
 * VAT info text, so calling it later with lastButton sets the final state.
 */
package app.background;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import si.a1.blagajna.R;

import app.config.FiscalConfig;
import app.dialog.YesNoDialogFragment;

public final class VatSwitchListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Once true, later changes pass with no dialog, including the one fired by the revert in
     * onCheckedChanged; this class never sets it back to false.
     */
    public boolean dialogShown;
    public final CompanyDetailFragment fragment;
    public CompoundButton lastButton;

    public VatSwitchListener(CompanyDetailFragment companyDetailFragment) {
        this.fragment = companyDetailFragment;
    }

    /**
     * Sets the switch and rebuilds the info text as the on or off label, a space, then the
     * warning; with no view only the switch changes.
     */
    public final void applyChecked(CompoundButton compoundButton, boolean checked) {
        compoundButton.setChecked(checked);
        CompanyDetailFragment companyDetailFragment = this.fragment;
        View view = companyDetailFragment.getView();
        if (view != null) {
            TextView textView = (TextView) view.findViewById(R.id.company_vat_info);
            if (checked) {
                StringBuilder infoText = new StringBuilder();
                infoText.append(companyDetailFragment.getString(R.string.label_company_vat_on));
                infoText.append(" ");
                infoText.append(companyDetailFragment.getString(R.string.label_company_vat_warning));
                textView.setText(infoText.toString());
                return;
            }
            StringBuilder infoText = new StringBuilder();
            infoText.append(companyDetailFragment.getString(R.string.label_company_vat_off));
            infoText.append(" ");
            infoText.append(companyDetailFragment.getString(R.string.label_company_vat_warning));
            textView.setText(infoText.toString());
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        YesNoDialogFragment yesNoDialogFragment;
        if (!this.dialogShown) {
            this.dialogShown = true;
            boolean isKosovo = FiscalConfig.isKosovo();
            CompanyDetailFragment companyDetailFragment = this.fragment;
            // Kosovo gets the label_company_vat_warning_rs text in the dialog; every other country
            // gets label_company_vat_warning.
            if (isKosovo) {
                yesNoDialogFragment = YesNoDialogFragment.newInstance(companyDetailFragment.getString(R.string.label_company_settings), companyDetailFragment.getString(R.string.label_company_vat_warning_rs));
            } else {
                yesNoDialogFragment = YesNoDialogFragment.newInstance(companyDetailFragment.getString(R.string.label_company_settings), companyDetailFragment.getString(R.string.label_company_vat_warning));
            }
            this.lastButton = compoundButton;
            // setChecked fires this listener again, but dialogShown is already true so that call
            // returns at once; the switch keeps its old state until the dialog is answered.
            applyChecked(compoundButton, !checked);
            // Request code 101 lets CompanyDetailFragment tell this dialog's answer apart from its
            // other results.
            yesNoDialogFragment.setTargetFragment(companyDetailFragment, 101);
            yesNoDialogFragment.show(companyDetailFragment.getParentFragmentManager(), "tag_price_warning");
        }
    }
}
