/*
 * Base fragment for the company unit screens that routes options menu and lifecycle events to a
 * shared CompanyUnitForm. The menu is handed to the form on every prepare, so the form decides
 * which items exist. Choosing an item triggers a save or a deactivation prompt, and pausing saves
 * any unsaved edits.
 */
package app.config.companyunit;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.dialog.ButtonColorListener;
import app.config.FiscalConfig;
import app.navigation.HeaderHelpFragment;

import eu.ralsaren.pantheonra.monitor.Log;

import si.a1.blagajna.R;

public abstract class BaseConfigFragment extends HeaderHelpFragment {
    public CompanyUnitForm form = new CompanyUnitForm(this);

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // The form is rebuilt here with this fragment, replacing the one made at field
        // initialisation; setup must still be called on it before it can read or fill views.
        form = new CompanyUnitForm(this);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 5: {
                form.save(true);
                break;
            }
            // Item 16 is the deactivate item added by updateMenu; nothing is submitted here, only
            // a yes/no dialog whose yes listener (mode 0) performs the deactivating submit.
            case 16: {
                Log.log(3, "Config", "deactivate company unit");
                FiscalConfig.getCompanyUnit();
                final AlertDialog.Builder builder = new AlertDialog.Builder(form.lifecycleActivity);
                builder.setTitle(form.fragment.getString(R.string.menu_deactivate));
                builder.setMessage(form.fragment.getString(R.string.question_for_deactivate_business));
                builder.setPositiveButton(form.fragment.getString(R.string.dialog_yes), new DeactivateClickListener(form, 0));
                builder.setNegativeButton(form.fragment.getString(R.string.dialog_no), new DeactivateClickListener(form, 1));
                final AlertDialog create = builder.create();
                create.setOnShowListener(new ButtonColorListener(create, 2));
                create.show();
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Edits are saved unconfirmed when leaving the screen, but only if the view differs from
        // the stored unit.
        if (form.isUnitChanged()) {
            form.save(false);
        }
    }

    @Override
    public final void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        CompanyUnitForm form = this.form;
        form.menu = menu;
        form.updateMenu();
    }
}
