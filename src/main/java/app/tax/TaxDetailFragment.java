/*
 * Edits one Tax on a DetailFragment screen. showEntity copies the entity into the form, and
 * bindTaxFromView reads the form back. isEditable compares a copy built from the view with the
 * stored entity, isValid checks the inputs, and saveEntity adds a country-specific category after
 * the base save. The percentage field shows the factor times one hundred. For Serbia and Kosovo an
 * extra custom_tax_type spinner holds a VatCategory or CategoryCode, which is kept across
 * recreation through the saved-instance bundle. The code field's UppercaseWatcher is attached in
 * onResume and detached in onPause.
 */
package app.tax;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.monitor.Log;

import app.util.FormatUtils;
import app.util.UppercaseWatcher;
import app.util.ViewUtil;

import app.config.FiscalConfig;
import app.detail.DetailFragment;
import app.enums.CategoryCode;
import app.enums.Country2;
import app.enums.TaxType;
import app.enums.VatCategory;
import app.fiscal2.MoneyAmount;
import app.fiscal3.CloudUtil;
import app.print.PrinterSession;
import app.undo.UndoToken;
import licensing.SecurityArea;

import si.a1.blagajna.R;

public class TaxDetailFragment extends DetailFragment<Tax> {

    /**
     * Created in onResume, so it is null before the first resume; that is why every use checks for
     * null first. showEntity pauses it while filling fields and restarts it afterwards.
     */
    public UppercaseWatcher textWatcher;

    /**
     * Passed to UppercaseWatcher.attach for the code field on each resume; the same instance is
     * reused for every attachment.
     */
    public final CloudUtil inputFilter = new CloudUtil(5);

    public TaxDetailFragment() { }
    @Override
    public final String getIdKey() {
        // Id key for Tax entities; the tax group screen uses tax_group_id instead.
        return "tax_id";
    }

    /**
     * Copies form values into tax. It is static so that isEditable can fill a fresh Tax and
     * applyFields the real one with the same mapping. The custom category is not read here;
     * isEditable and saveEntity handle it separately.
     */
    public static void bindTaxFromView(Tax tax, View view) {
        if (tax == null) return;

        tax.tax_ref = ViewUtil.getViewText(view, R.id.tax_ref);
        tax.code = ViewUtil.getViewText(view, R.id.code);
        MoneyAmount value = ViewUtil.getDecimal(view, R.id.factor);
        // The field shows a percentage, so the value is divided by one hundred: entering 22 stores
        // 0.22. A null from getDecimal leaves factor null.
        tax.factor = value == null ? null : value.divideRounded6(MoneyAmount.ONE_HUNDRED);
        tax.tax_type = (TaxType) ViewUtil.getViewSelectedEnum(view, R.id.tax_type, TaxType.class);
    }

    // checks if an entity has been modified, enabling the Update button
    @Override
    public final boolean isEditable() {
        if (entity == null) {
            Log.log(3, "TaxDetailFragment", "no change");
            return false;
        } else {
            // A tax without an id is new and always counts as changed, so it can be saved straight
            // away.
            if (entity.id == null) {
                Log.log(3, "TaxDetailFragment", "dirty new: " + entity);
                return true;
            }
            Tax entityFromView = new Tax();
            View view = getView();
            bindTaxFromView(entityFromView, view);
            // The id and uid are not form fields. They are copied so that the copy built from the
            // view matches the stored entity in every field the form does not hold.
            entityFromView.id = entity.id;
            entityFromView.tax_uid = entity.tax_uid;
            boolean dirty = !entity.equals(entityFromView);

            // The category is outside bindTaxFromView, so it is compared here for each country;
            // for other countries the field comparison alone decides.
            Country2 country = FiscalConfig.getCountry();
            if (country == Country2.SERBIA) {
                VatCategory rSTaxType = (VatCategory) ViewUtil.getViewSelectedEnum(getView(), R.id.custom_tax_type, VatCategory.class);
                // Stays false only if nothing else changed and the selected category equals the
                // stored one. For example, identical fields with a different VatCategory selected
                // make dirty true.
                dirty = !dirty && entity.getRSTaxType() == rSTaxType ? false : true;
            }
            else if (country == Country2.KOSOVO) {
                CategoryCode kOTaxType = (CategoryCode) ViewUtil.getViewSelectedEnum(getView(), R.id.custom_tax_type, CategoryCode.class);
                dirty = !dirty && entity.getKOTaxType() == kOTaxType ? false : true;
            }

            Log.log(3, "TaxDetailFragment", "dirty " + dirty + ": " + entity);
            return dirty;
        }
    }

    // updates entity for saving (from UI view fields)
    @Override
    public final void applyFields(Entity entity, View view) {
        // Uses the same mapping as isEditable, so what counts as a change matches what gets saved.
        // saveEntity writes the custom category afterwards.
        Tax tax = (Tax) entity;
        bindTaxFromView(tax, view);

    }

    // saves the fields that belong to the entity subclass
    @Override
    public final UndoToken saveEntity() {
        // The base save runs first and the country category is set on entity afterwards. A null
        // entity returns null instead of the token.
        UndoToken token = super.saveEntity();
        if (entity == null) return null;

        // Only Serbia and Kosovo have a category spinner; for other countries nothing extra is
        // written.
        Country2 country = FiscalConfig.getCountry();
        if (country == Country2.SERBIA) {
            VatCategory rSTaxType = (VatCategory) ViewUtil.getViewSelectedEnum(getView(), R.id.custom_tax_type, VatCategory.class);
            entity.setCustomEnumTaxType(rSTaxType);
        }
        else if (country == Country2.KOSOVO) {
            CategoryCode kOTaxType = (CategoryCode) ViewUtil.getViewSelectedEnum(getView(), R.id.custom_tax_type, CategoryCode.class);
            entity.setCustomEnumTaxType(kOTaxType);
        }

        return token;
    }

    // validates the input fields before saving
    @Override
    public final boolean isValid() {
        // Checks run in order and stop at the first failure, so the user sees one toast for the
        // first problem only.
        if (FormatUtils.isBlank(ViewUtil.getViewText(getView(), R.id.tax_ref))) {
            ViewUtil.showShortToastResource(R.string.toast_name_required);
            return false;
        }

        if (FormatUtils.isBlank(ViewUtil.getViewText(getView(), R.id.code))) {
            ViewUtil.showShortToastResource(R.string.toast_code_required);
            return false;
        }

        if (FormatUtils.isBlank(ViewUtil.getViewText(getView(), R.id.factor))) {
            ViewUtil.showShortToastResource(R.string.toast_percentage_required);
            return false;
        }

        double factor;
        try {
            // Parses the raw text with Double.valueOf. Any parse failure, such as letters, shows
            // the wrong-percentage toast.
            factor = Double.valueOf(ViewUtil.getViewText(getView(), R.id.factor));
        } catch (Exception ex) {
            ViewUtil.showShortToastResource(R.string.toast_wrong_percentage);
            return false;
        }

        // Rejects a negative value such as -5; zero passes.
        if (factor < 0) {
            ViewUtil.showShortToastResource(R.string.toast_wrong_percentage);
            return false;
        }

        // A null here means the spinner has no TaxType selected.
        TaxType tt = (TaxType) ViewUtil.getViewSelectedEnum(getView(), R.id.tax_type, TaxType.class);
        if (tt == null) {
            ViewUtil.showShortToastResource(R.string.toast_tax_type_required);
            return false;
        }

        return true;
    }


    // outputs an entity to the fields (a String[] would be handy e.g. "0" => R.id.name, "1" => ...)
    @Override
    public final void showEntity(Entity shown, View view) {
        Tax tax = (Tax) shown;
        // A null entity leaves the form untouched.
        if (tax != null) {
            if (textWatcher != null) textWatcher.setWatching(false);

            ViewUtil.setViewText(view, R.id.tax_ref, tax.tax_ref);
            ViewUtil.setViewText(view, R.id.code, tax.code);
            // The stored fraction is shown as a percent, so 0.22 appears as 22.
            ViewUtil.setDecimalText(view, R.id.factor, tax.factor == null? null:tax.factor.multiply(MoneyAmount.ONE_HUNDRED));

            // A stored tax_type that matches no TaxType is only logged. A null one is logged and
            // also resets the spinner to its first entry.
            try {
                ViewUtil.populateEnumSpinner(view, R.id.tax_type, getActivity(), TaxType.class, tax.tax_type);
            } catch (IllegalArgumentException ex) {
                Log.error("TaxDetailFragment", "Dirty DB data: tax_type not matching enum");
            } catch (NullPointerException ex) {
                Log.error("TaxDetailFragment", "Dirty DB data: tax_type is null, but should match enum");
                ((Spinner) view.findViewById(R.id.tax_type)).setSelection(0);
            }
            // The code can be typed only for a new tax without an id; an existing tax keeps its
            // code.
            ViewUtil.setViewEnabled(view, R.id.code, tax.id == null);

            Country2 country = FiscalConfig.getCountry();
            if (country == Country2.SERBIA) {
                ViewUtil.populateEnumSpinner(view, R.id.custom_tax_type, getActivity(), VatCategory.class, tax.getRSTaxType());
            }
            if (country == Country2.KOSOVO) {
                ViewUtil.populateEnumSpinner(view, R.id.custom_tax_type, getActivity(), CategoryCode.class, tax.getKOTaxType());
            }
            // The category spinner is enabled according to write rights, even where its row is
            // hidden.
            ViewUtil.setViewEnabled(view, R.id.custom_tax_type, hasWriteRights());

            if (textWatcher != null) textWatcher.setWatching(true);
        }
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tax_detail, container, false);

        // On first creation the form is filled from the entity. After recreation only the spinners
        // are rebuilt, from the codes stored in onSaveInstanceState; the text fields are not
        // refilled here.
        if (savedInstanceState == null) {
            showEntity(entity, view);
        } else {
            // TaxType.byCode maps the saved code back to a constant; the category spinners use
            // their own lookups in the same way.
            ViewUtil.populateEnumSpinner(view, R.id.tax_type, getActivity(), TaxType.class,
                    TaxType.byCode.get(savedInstanceState.getString("tax_type")));
            Country2 country = FiscalConfig.getCountry();
            if (country == Country2.SERBIA) {
                ViewUtil.populateEnumSpinner(view, R.id.custom_tax_type, getActivity(), VatCategory.class,
                        VatCategory.BY_CODE.get(savedInstanceState.getString("custom_tax_type")));
            }
            if (country == Country2.KOSOVO) {
                ViewUtil.populateEnumSpinner(view, R.id.custom_tax_type, getActivity(), CategoryCode.class,
                        CategoryCode.byCode.get(savedInstanceState.getString("custom_tax_type")));
            }
        }
        ViewUtil.setViewEnabled(view, R.id.code, entity.id == null); // disable code text field for update

        // The whole view tree is disabled unless both the TAX permission and the is_master_device
        // check pass. hasWriteRights repeats this same condition.
        boolean active = PrinterSession.hasPermission2(SecurityArea.TAX) && QueryHelpers.H("is_master_device");
        if (!active) ViewUtil.disableViewTree(view, 0);

        // The category row is shown for Serbia, and for Kosovo only when isKosovoNonB2b is true.
        ViewUtil.setViewVisible(view, R.id.customTaxTypeLayout,
                FiscalConfig.getCountry() == Country2.SERBIA || FiscalConfig.isKosovoNonB2b());
        return view;
    }
    @Override
    public final void onPause() {
        super.onPause();
        // Pairs with the attach in onResume, so each resume adds a new watcher after the previous
        // one has been removed.
        if (textWatcher != null) textWatcher.detach();
    }
    @Override
    public final void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so getView returns the inflated layout here.
        EditText code = (EditText) getView().findViewById(R.id.code);
        textWatcher = UppercaseWatcher.attach(code, inputFilter);
    }
    /**
     * Stores enum codes rather than spinner positions, so onCreateView can restore the selections
     * through the byCode lookups.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restarted.
        savedInstanceState.putString("tax_type", ((TaxType) ViewUtil.getViewSelectedEnum(getView(), R.id.tax_type, TaxType.class)).code);
        // custom tax type
        Country2 country = FiscalConfig.getCountry();
        // Serbia and Kosovo share the custom_tax_type key, since only one country applies at a
        // time.
        if (country == Country2.SERBIA) {
            savedInstanceState.putString("custom_tax_type", ((VatCategory)
                    ViewUtil.getViewSelectedEnum(getView(), R.id.custom_tax_type, VatCategory.class)).code);
        }
        if (country == Country2.KOSOVO) {
            savedInstanceState.putString("custom_tax_type", ((CategoryCode)
                    ViewUtil.getViewSelectedEnum(getView(), R.id.custom_tax_type, CategoryCode.class)).code);
        }

        // call superclass to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    public final boolean hasWriteRights() {
        // Write rights need both the TAX permission and the is_master_device check.
        return PrinterSession.hasPermission2(SecurityArea.TAX) && QueryHelpers.H("is_master_device");
    }
}
