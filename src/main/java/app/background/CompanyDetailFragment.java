/*
 * Company settings screen. onCreateView fills the fields from ConfigStore and FiscalConfig and
 * shows or hides rows by fiscal country, and onPause writes the edited fields back. Turning the
 * VAT switch goes through vatListener and a price-warning dialog; confirming it in onPositive
 * flips the stored flag, shows a progress dialog and starts a recalculation on the app executor.
 * The fragment is on the EventBus only between onResume and onPause, and the sticky completion
 * event closes the progress dialog and schedules a two-way sync. The VAT flag is saved in
 * onPositive, not in onPause.
 */
package app.background;

import androidx.fragment.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.syratra.CursorUtils;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogListener;
import app.enums.Country2;
import app.enums.ReliefCode;
import app.navigation.HeaderHelpFragment;
import app.sync.SyncScheduler;
import app.sync.TransferDirection;
import app.tasks.DelayedRunnable;
import app.util.FormatUtils;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Country;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

public class CompanyDetailFragment extends HeaderHelpFragment implements YesNoDialogListener {

    /**
     * Shared with the dialog callbacks below, which read lastButton and reset dialogShown once the
     * warning dialog is answered.
     */
    public final VatSwitchListener vatListener = new VatSwitchListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_company_detail, container, false);
        ViewUtil.setViewText(view, R.id.company_name, ConfigStore.getString("company_name"));
        ViewUtil.setViewText(view, R.id.company_address, ConfigStore.getString("company_address"));
        ViewUtil.setViewText(view, R.id.company_town, ConfigStore.getString("company_town"));
        String companyCountry = ConfigStore.getString("company_country");
        // A blank stored code means no country, which is later mapped to the placeholder entry.
        Country country = FormatUtils.isBlank(companyCountry) ? null : Country.getByCode(companyCountry);
        ArrayList<Country> items = Country.queryAllSortByName();
        // For Montenegro, ME is moved to the front of the name-sorted list, so after the
        // placeholder is inserted the order is placeholder, ME, then the rest by name.
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            Country tmpCountry = Country.getByCode("ME");
            items.remove(tmpCountry);
            items.add(0, tmpCountry);
        }
        // Placeholder with id 0, put first and selected whenever no stored country is found.
        Country unknown = new Country();
        unknown.id = 0L;
        unknown.acCountry = getString(R.string.label_unknown);
        items.add(0, unknown);
        if (country == null) {
            country = unknown;
        }
        ViewUtil.populateListSpinner(view, R.id.company_country_spinner, getActivity(), items, country);
        ViewUtil.setViewText(view, R.id.company_mb, ConfigStore.getString("company_mb"));
        ViewUtil.setViewText(view, R.id.company_oib, ConfigStore.getString("company_oib"));
        ViewUtil.setViewText(view, R.id.company_bank_account, ConfigStore.getString("company_bank_account"));
        ViewUtil.setViewText(view, R.id.company_email, ConfigStore.getString("company_email"));
        ViewUtil.setCheckedState(view, R.id.company_vat, ConfigStore.getBoolean("company_vat"));
        // The info text pairs the current on or off label with the same warning in both cases.
        if (ConfigStore.getBoolean("company_vat")) {
            ViewUtil.setViewText(view, R.id.company_vat_info, getString(R.string.label_company_vat_on) + " " + getString(R.string.label_company_vat_warning));
        } else {
            ViewUtil.setViewText(view, R.id.company_vat_info, getString(R.string.label_company_vat_off) + " " + getString(R.string.label_company_vat_warning));
        }
//        Если продается на комиссию
        if (FiscalConfig.isCommissionSales()) {
            ViewUtil.setCheckedState(view, R.id.commission_sales, FiscalConfig.isCommissionSales());
        } else {
            View commissionSalesConteiner = view.findViewById(R.id.commission_sales_container);
            commissionSalesConteiner.setVisibility(View.GONE);
            View divider = view.findViewById(R.id.commission_sales_divider);
            divider.setVisibility(View.GONE);
        }
        ViewUtil.populateEnumSpinner(view, R.id.company_r1r2, getActivity(), ReliefCode.class, FiscalConfig.getCompanyR1R2());
        ViewUtil.setCheckedState(view, R.id.notification_switch, ConfigStore.getBoolean("vat_notification_switch"));

        if (!com.bumptech.glide.QueryHelpers.H("is_master_device")) ViewUtil.disableViewTree(view, 0);
        // The R1/R2 relief code row applies only to Croatia.
        if (FiscalConfig.getCountry() != Country2.CROATIA) {
            ViewUtil.setViewVisibility(view, R.id.company_r1r2_container, View.GONE);
            ViewUtil.setViewVisibility(view, R.id.company_r1r2_divider, View.GONE);
        }
        Switch swRounding = view.findViewById(R.id.company_vat);
        Switch swNotification = view.findViewById(R.id.notification_switch);
        // Only the VAT switch goes through vatListener and its warning dialog; the notification
        // switch has its own listener and is saved in onPause.
        swRounding.setOnCheckedChangeListener(vatListener);
        swNotification.setOnCheckedChangeListener(new FiscalSwitchListener(0));
        //  убираем текст о переключалке НДС
        if (FiscalConfig.getCountry() == Country2.SERBIA || FiscalConfig.getCountry() == Country2.KOSOVO) {
            ViewUtil.setViewVisibility(view, R.id.vatCheckLayout, View.GONE);
        }
//        Если Словения выстовляем город если нет
        if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
            ViewUtil.setViewVisibility(view, R.id.layout_company_town, View.VISIBLE);
            ViewUtil.setViewVisibility(view, R.id.layout_company_country, View.GONE);
        } else if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            ViewUtil.setViewVisibility(view, R.id.layout_company_town, View.GONE);
            ViewUtil.setViewVisibility(view, R.id.layout_company_country, View.GONE);
        }


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause saves everything except the VAT and commission switches.
        View view = getView();
        ConfigStore.setString("company_name", ViewUtil.getViewText(view, R.id.company_name), true);
        ConfigStore.setString("company_address", ViewUtil.getViewText(view, R.id.company_address), true);
        ConfigStore.setString("company_town", ViewUtil.getViewText(view, R.id.company_town), true);
        // If the selected id resolves to no country, a null code is stored.
        Country country = Country.get(ViewUtil.getEntityId(view, R.id.company_country_spinner, Country.class));
        ConfigStore.setString("company_country", country != null ? country.acCountryCode : null, true);
        ConfigStore.setString("company_mb", ViewUtil.getViewText(view, R.id.company_mb), true);
        ConfigStore.setString("company_oib", ViewUtil.getViewText(view, R.id.company_oib), true);
        ConfigStore.setString("company_bank_account", ViewUtil.getViewText(view, R.id.company_bank_account), true);
        ConfigStore.setString("company_email", ViewUtil.getViewText(view, R.id.company_email), true);
        ReliefCode reliefCode = (ReliefCode) ViewUtil.getViewSelectedEnum(view, R.id.company_r1r2, ReliefCode.class);
        ConfigStore.setString("company_r1r2", reliefCode != null ? reliefCode.code : null, true);
        ConfigStore.setBoolean("vat_notification_switch", ViewUtil.isViewChecked(view, R.id.notification_switch), true);
        // Pairs with the register in onResume; a sticky completion event posted while paused is
        // delivered on the next register.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPositive(DialogFragment dialog) {
        if ("tag_price_warning".equals(dialog.getTag())) {
            // Inverts the stored flag first, so that the value handed to vatListener below is the
            // new one.
            ConfigStore.setBoolean("company_vat", !ConfigStore.getBoolean("company_vat"), true);
            ProgressDialogFragment.newInstance(null, getString(R.string.label_recalculating_prices), false)
                    .show(getParentFragmentManager(), "tag_progress");
            // The progress dialog shown above stays up until onRecalculateComplete finds it by tag
            // and dismisses it.
            PantheonRAApplication.executor.execute(new DelayedRunnable(CursorUtils.getDefault(), 3));
            vatListener.applyChecked(vatListener.lastButton, ConfigStore.getBoolean("company_vat"));
            vatListener.dialogShown = false;
        }
    }

    @Override
    public void onNegative(DialogFragment dialog) {
        if ("tag_price_warning".equals(dialog.getTag())) {
            View view = getView();
            // Declining puts the switch back to the stored value, which has not changed.
            ViewUtil.setCheckedState(view, R.id.company_vat, ConfigStore.getBoolean("company_vat"));
            vatListener.dialogShown = false;
        }
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onRecalculateComplete(MoneyFormatter event) {
        // Removing the sticky event stops it from being delivered again when onResume registers
        // next time.
        EventBus.getDefault().removeStickyEvent(event);
        // The dialog may already be gone, for example after it was dismissed elsewhere, hence the
        // null check.
        DialogFragment dialog = (DialogFragment) getParentFragmentManager().findFragmentByTag("tag_progress");
        if (dialog != null) {
            dialog.dismiss();
        }
        // After prices are recalculated, a sync in both directions is scheduled.
        SyncScheduler.scheduleSync(getActivity(), TransferDirection.BOTH, false, false);
    }
}
