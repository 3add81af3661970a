/*
 * Builds the cash register settings screen from stored configuration and, when the screen pauses,
 * hands the edited values to a batched save and switches the app language if needed. onCreateView
 * checks that the layout has every required view and stores the root view, the binding and the
 * activity in the shared PrinterSession holder. It then fills the spinners and checkboxes from
 * ConfigStore and FiscalConfig. onPause reads those slots back, and onDestroyView clears them. If
 * onCreateView bailed out, the slots stay null and onPause does nothing.
 */
package cashregister.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import app.bill.layout.PrintHelper;

import com.bumptech.glide.AppHelpers;
import com.bumptech.glide.QueryHelpers;

import app.config.ConfigStore;
import app.config.FiscalConfig;

import app.core.AppException;

import app.syratra.CursorUtils;

import app.enums.BarcodeType;
import app.enums.Country2;
import app.enums.EditionType;
import app.enums.ViewMode;

import app.checks.Checks;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Journal;

import java.util.Locale;

import licensing.LicenseType;

import app.navigation.HeaderHelpFragment;

import org.json.JSONException;
import org.json.JSONObject;

import app.print.PrinterSession;

import shared.SharedState;

import si.a1.blagajna.R;

import app.task.TaskRunnable;

import app.util.ViewUtil;

public class CashRegisterConfigFragment extends HeaderHelpFragment {

    /**
     * Created in onCreateView with the root and the language spinner. Its first is returned as the
     * fragment view and its second is read as the language spinner in onPause. It is null after
     * onDestroyView.
     */
    public PrintHelper binding;

    /**
     * Carries state between lifecycle callbacks: primary holds the root ScrollView, secondary the
     * binding, tertiary the activity. It is built once per fragment instance and reused across
     * view recreations.
     */
    public final PrinterSession holder = new PrinterSession(27, false);

    public CashRegisterConfigFragment() {
        // Only touches SharedState so that it gets initialised together with the fragment
        Object state = SharedState.instance;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_config_cashregister_detail, container, false);

        // Views the layout has to contain, checked in this order
        int[] requiredViewIds = {
                R.id.allow_price_be_zero,
                R.id.allow_price_be_zero_info,
                R.id.button_install_new_version,
                R.id.buttonSupport,
                R.id.cbComposedBarcode,
                R.id.cbConsolidatePositions,
                R.id.cbIndicateNegativeStock,
                R.id.cbNegativeQtyAllowed,
                R.id.cbNegativeStock,
                R.id.cbShowMostFrequent,
                R.id.cbShowWarehouseSubjects,
                R.id.cbSoftwareBarcode,
                R.id.cb_updater_online,
                R.id.decimal_places,
                R.id.header,
                R.id.infoNegativeQtyAllowed,
                R.id.input_price_without_tax,
                R.id.input_price_without_tax_info,
                R.id.isParagonEntry,
                R.id.isVkrEntry,
                R.id.item_length,
                R.id.layoutDecimals,
                R.id.layoutLanguage,
                R.id.layoutMathematics,
                R.id.layoutParagonEntry,
                R.id.layoutSupport,
                R.id.layoutVKREntry,
                R.id.length_of_embedded_code,
                R.id.non_market_apps,
                R.id.prefix_code,
                R.id.product_thumbnails,
                R.id.qty_or_price_in_embedded_code,
                R.id.spinnerDecimal,
                R.id.spinnerLanguage,
                R.id.spinnerMathematics,
                R.id.spinner_type_of_code,
                R.id.textDecimalWarning,
                R.id.textMathematicsWarning,
                R.id.updater_status
        };
        // The first missing id in array order is reported through Checks.fail, and null is
        // returned. No session slots are set in that case, so a later onPause exits early.
        for (int requiredViewId : requiredViewIds) {
            if (view.findViewById(requiredViewId) == null) {
                Checks.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(requiredViewId)));
                return null;
            }
        }

        // The layout root must be a ScrollView, or this cast throws.
        ScrollView root = (ScrollView) view;
        Spinner spinnerLanguage = (Spinner) view.findViewById(R.id.spinnerLanguage);
        binding = new PrintHelper(0, root, spinnerLanguage);
        // The slots are filled before any spinner is populated, because every following call reads
        // the activity and root back from the session.
        PrinterSession session = this.holder;
        session.secondary = this.binding;
        session.primary = root;
        FragmentActivity lifecycleActivity = this.getActivity();
        session.tertiary = lifecycleActivity;
        ScrollView content = (ScrollView) session.primary;
        
        ViewUtil.populateEnumSpinner(content, R.id.product_thumbnails, lifecycleActivity, ViewMode.class, FiscalConfig.getThumbnailsMode());
        ViewUtil.populateEnumSpinner(content, R.id.spinnerMathematics, (FragmentActivity)session.tertiary, EditionType.class, FiscalConfig.getMathematicsType());
        
        // The decimal spinner offers 2 to 5 places. The stored "decimal_setting" is preselected,
        // with 2 passed as the default when it is unset.
        Integer[] values = {2, 3, 4, 5};
        int defaultValue = ConfigStore.getIntOrDefault(2, "decimal_setting");
        ViewUtil.populateObjectSpinner(content, R.id.spinnerDecimal, (FragmentActivity)session.tertiary, values, defaultValue);
        
        // While a journal is open, the mathematics and decimal spinners are disabled and their
        // warnings shown. Otherwise the warnings are removed with GONE and the spinners
        // re-enabled.
        if(Journal.getOpenJournal() != null){
            ViewUtil.setViewVisibility(content, R.id.textMathematicsWarning, View.VISIBLE);
            ViewUtil.setViewVisibility(content, R.id.textDecimalWarning, View.VISIBLE);
            ViewUtil.setViewEnabled(content, R.id.spinnerMathematics, false);
            ViewUtil.setViewEnabled(content, R.id.spinnerDecimal, false);
        }else {
            ViewUtil.setViewVisibility(content, R.id.textMathematicsWarning, View.GONE);
            ViewUtil.setViewVisibility(content, R.id.textDecimalWarning, View.GONE);
            ViewUtil.setViewEnabled(content, R.id.spinnerMathematics, true);
            ViewUtil.setViewEnabled(content, R.id.spinnerDecimal, true);
        }

        // Positions in supported_languages must match both the branches below and the switch in
        // onPause. For example, sr with country ME selects index 6, sr with any other country
        // selects index 4, and an unlisted language leaves the selection null.
        String[] languages = ((FragmentActivity)session.tertiary).getResources().getStringArray(R.array.supported_languages);
        String selectedLanguage = null;

        Locale locale = AppHelpers.currentLocale((FragmentActivity)session.tertiary);
        if(locale != null){
            if(locale.getLanguage().equals("en")) {
                selectedLanguage = languages[0];
            }else if(locale.getLanguage().equals("sl")) {
                selectedLanguage = languages[1];
            }else if(locale.getLanguage().equals("hr")) {
                selectedLanguage = languages[2];
            }else if(locale.getLanguage().equals("de")) {
                selectedLanguage = languages[3];
            }else if(locale.getLanguage().equals("sr") && !locale.getCountry().equals("ME")){
                selectedLanguage = languages[4];
            }else if(locale.getLanguage().equals("sq")){
                selectedLanguage = languages[5];
            }
            else if(locale.getLanguage().equals("sr") && locale.getCountry().equals("ME")){
                selectedLanguage = languages[6];
            }
            else {
                selectedLanguage = null;
            }
        }

        ViewUtil.populateObjectSpinner(content, R.id.spinnerLanguage, (FragmentActivity)session.tertiary, languages, selectedLanguage);
        
        // When "composed_bar_code_settings" is absent, only the type spinner is filled, with no
        // preselection. An AppException or JSONException ends this block, and the remaining
        // barcode fields keep what the layout gives them.
        try {
            String json = ConfigStore.getString("composed_bar_code_settings");
            if(json != null){
                JSONObject config = new JSONObject(ConfigStore.getString("composed_bar_code_settings"));
                BarcodeType type = null;

                // A missing, JSON-null or unreadable "type_of_code" leaves type null. Otherwise
                // the string is looked up in BarcodeType.BY_CODE.
                try{
                    if(config.has("type_of_code") && !config.isNull("type_of_code")){
                        String value = config.getString("type_of_code");
                        type = BarcodeType.BY_CODE.get(value);
                    }
                }catch (JSONException exc) {
                    type = null;
                }

                CursorUtils.checkValue("type_of_code", type, true);

                // Each value is read under the key that matches its view id name, then written
                // into that view below.
                String prefixValue = CursorUtils.getStringValue(null, "prefix_code", config, true);
                String lengthValue = CursorUtils.getStringValue(null, "item_length", config, true);
                String qtyOrPriceValue = CursorUtils.getStringValue(null, "qty_or_price_in_embedded_code", config, true);
                String lengthCodeValue = CursorUtils.getStringValue(null, "length_of_embedded_code", config, true);
                String decimalValue = CursorUtils.getStringValue(null, "decimal_places", config, true);
                ViewUtil.populateEnumSpinner(content, R.id.spinner_type_of_code, (FragmentActivity) session.tertiary, BarcodeType.class, type);
                ViewUtil.setViewText(content, R.id.prefix_code, prefixValue);
                ViewUtil.setViewText(content, R.id.item_length, lengthValue);

                // The qty-or-price options come from the supported_qty_or_price resource array,
                // with the stored string as the selection.
                String[] item = ((FragmentActivity)session.tertiary).getResources().getStringArray(R.array.supported_qty_or_price);
                ViewUtil.populateObjectSpinner(content, R.id.qty_or_price_in_embedded_code, (FragmentActivity)session.tertiary, item, qtyOrPriceValue);
                ViewUtil.setViewText(content, R.id.length_of_embedded_code, lengthCodeValue);

                ViewUtil.setViewText(content, R.id.decimal_places, decimalValue);
            }else {
                ViewUtil.populateEnumSpinner(content, R.id.spinner_type_of_code, (FragmentActivity)session.tertiary, BarcodeType.class, null);
            }
        }catch (AppException | JSONException e){}

        // This is true only when an open journal exists and reports a non-zero count of open
        // invoices. It is used further down to lock the negative-quantity checkbox.
        boolean isOpenInvoice = Journal.getOpenJournal() != null && Journal.getOpenJournal().queryNumberOfOpenInvoices() != 0;
        ViewUtil.setCheckedState((ScrollView) session.primary, R.id.cbNegativeStock, ConfigStore.getBoolean("warehouse_block_negative"));
        ViewUtil.setCheckedState((ScrollView) session.primary, R.id.cbIndicateNegativeStock, ConfigStore.getBoolean("warehouse_indicate_low"));
        // Position consolidation defaults to checked when the key is unset. The other three
        // checkboxes use getBoolean without an explicit default.
        ViewUtil.setCheckedState((ScrollView) session.primary, R.id.cbConsolidatePositions, ConfigStore.getBooleanOrDefault("consolidate_position", true));
        ViewUtil.setCheckedState((ScrollView) session.primary, R.id.cbNegativeQtyAllowed, ConfigStore.getBoolean("allowNegativeQty"));

        ViewUtil.setCheckedState((ScrollView)session.primary, R.id.allow_price_be_zero, FiscalConfig.isZeroPriceAllowed());
        // The zero-price checkbox still shows the stored value for Slovenia, but the user cannot
        // change it there.
        ViewUtil.setViewEnabled((ScrollView)session.primary, R.id.allow_price_be_zero,FiscalConfig.getCountry() != Country2.SLOVENIA);

        ViewUtil.setCheckedState((ScrollView)session.primary, R.id.cbShowMostFrequent, FiscalConfig.isShowMostFrequent());
        ViewUtil.setCheckedState((ScrollView) session.primary, R.id.cbShowWarehouseSubjects, ConfigStore.getBooleanOrDefault("show_warehouse_subjects", false));

        ViewUtil.setCheckedState((ScrollView)session.primary, R.id.isVkrEntry, FiscalConfig.isVkrVisible());
        ViewUtil.setCheckedState((ScrollView)session.primary, R.id.isParagonEntry, FiscalConfig.isParagonVisible());

        // While invoices are open, the negative-quantity checkbox is disabled and its info text
        // shown in its place.
        ViewUtil.setViewEnabled((ScrollView) session.primary, R.id.cbNegativeQtyAllowed, !isOpenInvoice);
        ViewUtil.setViewVisible((ScrollView) session.primary, R.id.infoNegativeQtyAllowed, isOpenInvoice);
        
        // The VKR entry row appears only for Slovenia. The paragon entry row appears for Croatia
        // or Montenegro.
        ViewUtil.setViewVisible((ScrollView) session.primary, R.id.layoutVKREntry, FiscalConfig.getCountry() == Country2.SLOVENIA);
        ViewUtil.setViewVisible((ScrollView) session.primary, R.id.layoutParagonEntry, FiscalConfig.getCountry() == Country2.CROATIA || FiscalConfig.getCountry() == Country2.MONTENEGRO);

        ViewUtil.setCheckedState((ScrollView) session.primary, R.id.input_price_without_tax, FiscalConfig.isInputPriceWithoutTax());

        // Software barcode scanning defaults to on and composed barcode scanning to off when the
        // keys are unset.
        ViewUtil.setCheckedState((ScrollView)session.primary, R.id.cbSoftwareBarcode, ConfigStore.getBooleanOrDefault("is_software_barcode_scan", true));
        ViewUtil.setCheckedState((ScrollView)session.primary, R.id.cbComposedBarcode, ConfigStore.getBooleanOrDefault("is_composed_barcode_scan", false));

        // The mathematics layout is hidden here whatever the journal state set above.
        ViewUtil.setViewVisibility((ScrollView) session.primary, R.id.layoutMathematics, View.GONE);
        // Shown only when QueryHelpers.Q() returns LicenseType.RC.
        ViewUtil.setViewVisibility((ScrollView) session.primary, R.id.layoutFenraTor, QueryHelpers.Q() == LicenseType.RC ? View.VISIBLE : View.GONE);

        applyNavigationBarPadding((ScrollView) binding.first);
        return (ScrollView) binding.first;
    }

    @Override
    public final void onDestroyView() {
        // The slots are cleared so the holder keeps no references to the destroyed view or the
        // activity between onDestroyView and the next onCreateView.
        PrinterSession session = this.holder;
        session.secondary = null;
        session.primary = null;
        session.tertiary = null;
        this.binding = null;
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        super.onPause();
        PrinterSession session = this.holder;

        ScrollView content = (ScrollView) session.primary;

        // Null when onCreateView returned early or the view is already destroyed. In that case
        // nothing is saved and the language is left alone.
        if(content == null){
            return;
        }
        // Saving the settings is delegated to TaskRunnable, which receives the session and root,
        // and runs through ConfigStore.runBatched before the language handling below.
        ConfigStore.runBatched(new TaskRunnable(12, session, content));

        // Positions mirror the language indices used in onCreateView. Any position outside 0 to 6
        // keeps the "en" default.
        String newLanguage = "en";
        PrintHelper currentBinding = (PrintHelper) session.secondary;
        // Falls back to looking the spinner up by id when the binding has already been cleared.
        Spinner spinner = currentBinding != null ? (Spinner) currentBinding.second : (Spinner) content.findViewById(R.id.spinnerLanguage);
        switch (spinner.getSelectedItemPosition()){
            case 0:
                newLanguage = "en";
                break;
            case 1:
                newLanguage = "sl";
                break;
            case 2:
                newLanguage = "hr";
                break;
            case 3:
                newLanguage = "de";
                break;
            case 4:
                newLanguage = "sr";
                break;
            case 5:
                newLanguage = "sq";
                break;
            case 6:
                // The country part after the underscore is split off further down to build
                // Locale("sr", "ME").
                newLanguage = "sr_ME";
                break;
            default:
                break;
        }

        String currentLanguage = null;

        // The current tag is written as language_country when the locale has a country, otherwise
        // as the language alone. For example, sr with ME gives "sr_ME", which equals position 6
        // and causes no change.
        Locale locale = AppHelpers.currentLocale((FragmentActivity)session.tertiary);
        if(locale != null){
            if(!locale.getCountry().isEmpty()){
                currentLanguage = locale.getLanguage() + "_" + locale.getCountry();
            }
            else{
                currentLanguage = locale.getLanguage();
            }
        }

        // A null current tag also triggers a change. "sr_ME" splits into two parts, giving
        // Locale("sr", "ME"), while "de" has no underscore and gives Locale("de").
        if(currentLanguage == null || !currentLanguage.equals(newLanguage)){
            PantheonRAApplication app = PantheonRAApplication.instance;
            String[] split = newLanguage.split("_");
            Locale newLocale = null;
            if(split.length > 1){
                newLocale = new Locale(split[0],split[1].toUpperCase());
            }
            else{
                newLocale = new Locale(newLanguage);
            }
            // The new locale is applied to the activity first, then the application configuration
            // is updated, and the activity is recreated last so it rebuilds its resources under
            // the new locale.
            AppHelpers.applyLocale((FragmentActivity) session.tertiary, newLocale);
            AppHelpers.updateApplicationLocale(app, app.getBaseContext().getResources().getConfiguration());
            ((FragmentActivity)session.tertiary).recreate();
        }
    }
}
