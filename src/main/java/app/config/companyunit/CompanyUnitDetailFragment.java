/*
 * Concrete company unit screen: inflates the detail layout, binds the form to it, then fills it
 * from the stored unit.
 */
package app.config.companyunit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.config.FiscalConfig;

import eu.ralsaren.pantheonra.entity.CompanyUnit;

import si.a1.blagajna.R;

public class CompanyUnitDetailFragment extends BaseConfigFragment {

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        setHasOptionsMenu(true);
        final View inflate = layoutInflater.inflate(R.layout.fragment_config_company_unit_detail, viewGroup, false);
        // setup must run before fillView, which relies on the root view and activity stored here.
        form.setup(this, inflate);
        applyNavigationBarPadding(inflate);
        final CompanyUnit unitWrapper = FiscalConfig.getCompanyUnit();

        form.fillView(unitWrapper, inflate);
        return inflate;
    }
}
