/*
 * Base fragment for the fiscal settings screen that owns one FiscalSettingsPanel presenter and
 * drives it from the fragment lifecycle. On resume it calls showLoading(false) on the panel and,
 * when a view is bound, reloads the log purge summary before the superclass runs. On pause it
 * saves the demo certificate VAT text and reschedules the automatic Obvimex job if the application
 * instance exists. On view destruction it clears the static panel reference and makes the
 * referenced panel drop its view, host and activity.
 */
package app.lanbevel.ui;

import android.view.View;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.fiscal4.ObvimexScheduler;
import app.navigation.HeaderHelpFragment;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.lang.ref.Reference;
import java.util.Date;

import si.a1.blagajna.R;

public abstract class FiscalConfigBaseFragment extends HeaderHelpFragment {
    public final FiscalSettingsPanel presenter;

    public FiscalConfigBaseFragment() {
        this.presenter = new FiscalSettingsPanel();
        new androidx.room.FormFieldGroup();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // release the view-bound references of the last bound panel
        Reference ref = FiscalSettingsPanel.panelRef;
        // The static field is cleared before the panel is read, so a later bind starts from null
        // while the old panel still loses its view links.
        FiscalSettingsPanel.panelRef = null;
        if (ref != null) {
            FiscalSettingsPanel panel = (FiscalSettingsPanel) ref.get();
            if (panel != null) {
                panel.rootView = null;
                panel.host = null;
                panel.activity = null;
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // save demo certificate VAT
        View rootView = presenter.rootView;
        String value = ViewUtil.getViewText(rootView, R.id.demoCertificateVAT);
        Date deadline = FiscalConfig.croatiaDeadline;

        ConfigStore.setString("fiskal_alternate_vat", value, true);

        // reschedule auto obvimex
        PantheonRAApplication app = PantheonRAApplication.instance;
        // Without an application instance the VAT value is still saved, but no reschedule happens.
        if (app == null) {
            return;
        }

        ObvimexScheduler.scheduleAutoObvimex(app, true);
    }

    @Override
    public final void onResume() {
        FiscalSettingsPanel panel = presenter;

        panel.showLoading(false);

        View rootView = panel.rootView;
        if (rootView != null) {
            panel.loadLogPurgeSummary(rootView);
        }

        super.onResume();
    }

}
