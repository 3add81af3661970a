/*
 * Shows the device's registration and license details and hooks up the register button.
 * onCreateView inflates the layout, fills it through fillDeviceInfo, then builds a
 * ProductSearchTask in mode 0 linked to this fragment and an RsPrinterAdapter and keeps it in
 * registrationPresenter. fillDeviceInfo accepts null and then uses the fragment's current view, so
 * it can refresh the screen after it is created.
 */
package app.background;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import eu.ralsaren.pantheonra.entity.PosDevice;

import si.a1.blagajna.R;

import app.navigation.HeaderHelpFragment;
import app.dialog.ClickDispatcher;
import fiscal.rs.RsPrinterAdapter;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.util.ViewUtil;
import app.util.FormatUtils;
import com.bumptech.glide.QueryHelpers;

public class RegistrationDetailFragment extends HeaderHelpFragment {
    public ProductSearchTask registrationPresenter;
    @Override
    public final View onCreateView( LayoutInflater inflater,  ViewGroup container,
             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_registration_detail, container, false);

        fillDeviceInfo(view);

        // The presenter receives this fragment in categoryId, mode 0 and an RsPrinterAdapter built
        // with code 18, and is stored in a field so it outlives this method.
        ProductSearchTask presenter = new ProductSearchTask();
        presenter.categoryId = this;
        presenter.mode = 0;
        registrationPresenter = presenter;
        presenter.wrapper = new RsPrinterAdapter(this, 18);

        // Code 26 selects the action ClickDispatcher runs for the register button.
        ClickDispatcher clickListener = new ClickDispatcher(this, 26);
        Button registerButton = (Button)view.findViewById(R.id.button_register);
        registerButton.setOnClickListener(clickListener);

        // Serbia and Kosovo hide the monthly bills row; other countries keep it.
        if (FiscalConfig.getCountry() == Country2.SERBIA || FiscalConfig.getCountry() == Country2.KOSOVO) {
            ViewUtil.setViewVisibility(view, R.id.bills_monthly_layout, View.GONE);
        }
        return view;
    }

    public final void fillDeviceInfo(View container) {
        // A null argument falls back to the attached view; with no view at all the method does
        // nothing.
        if (container == null) {
            container = getView();
        }
        if (container == null) {
            return;
        }

        // Each flag drives a pair of views, one shown and one hidden, so exactly one of
        // is_debug_on and is_debug_off is visible.
        container.findViewById(R.id.is_debug_on).setVisibility(
                QueryHelpers.H("is_debug") ?
                        View.VISIBLE : View.GONE);
        container.findViewById(R.id.is_debug_off).setVisibility(
                QueryHelpers.H("is_debug") ?
                        View.GONE : View.VISIBLE);
        ViewUtil.setViewText(container, R.id.site_ref, QueryHelpers.W("site_ref"));
        // Concatenation with "" turns a null result into the text "null" rather than throwing.
        ViewUtil.setViewText(container, R.id.device_number, "" + QueryHelpers.L("device_number"));
        container.findViewById(R.id.is_master_device).setVisibility(
                QueryHelpers.H("is_master_device") ?
                        View.VISIBLE : View.GONE);
        container.findViewById(R.id.is_not_master_device).setVisibility(
                QueryHelpers.H("is_master_device") ?
                        View.GONE : View.VISIBLE);
        // "??" is shown when QueryHelpers.R() returns null; otherwise its label is used.
        ViewUtil.setViewText(container, R.id.license_type,
                (QueryHelpers.R() != null ? QueryHelpers.R().label : "??"));
        // An unset monthly count shows as an empty string.
        ViewUtil.setViewText(container, R.id.license_invoice_monthly_count,
                QueryHelpers.L("license_invoice_monthly_count") != null ?
                        QueryHelpers.L("license_invoice_monthly_count").toString() :"");

        // The expiry date comes from the POS device when one is configured, otherwise from
        // QueryHelpers.J().
        PosDevice posDevice = FiscalConfig.getPosDevice();
        ViewUtil.setViewText(container, R.id.license_expiry,
                FormatUtils.formatDisplayDate(posDevice != null ? posDevice.expiry_date : QueryHelpers.J()));
        // The cloud license row follows the same is_master_device flag as the master-device
        // indicator.
        container.findViewById(R.id.license_cloud).setVisibility(
                QueryHelpers.H("is_master_device") ?
                        View.VISIBLE : View.GONE);

    }
}
