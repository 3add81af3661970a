/*
 * Holds the state and logic of the company unit editing screen: it binds a layout, fills it from
 * the stored unit, reads edits back, validates them per country and starts a submit. setup must
 * run first, because it stores the root view and activity that later reads, fills and validations
 * use. Change detection, registration state, the menu and submit each fetch the current unit from
 * FiscalConfig instead of caching it, so they reflect the stored state each time. A save goes
 * through validateInput, then submit, which packs the stored and edited units into a SaveRequest
 * for WizardLoader.
 */
package app.config.companyunit;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.room.FormFieldGroup;

import app.asynctask.AsyncTask;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.enums.PremiseType;
import app.fiscal3.CloudUtil;
import app.logic.BusinessHelper;
import app.product.SpinnerSelectionListener;
import registry.WizardLoader;
import app.util.FormatUtils;
import app.util.ViewUtil;
import fiscal.rs.RsPrinterAdapter;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import app.text.StringUtils;

import si.a1.blagajna.R;

public final class CompanyUnitForm {
    /**
     * Spinner entries in order; a key's index is its spinner position, which fillView and
     * readUnitFromView map to premise types A, B and C, with index 3 meaning no premise type.
     */
    public static final String[] premiseTypeKeys;
    public View rootView;
    public final FormFieldGroup fieldGroup = new FormFieldGroup();
    public String selectedPremise = "Movable";
    public FragmentActivity lifecycleActivity;
    public BaseConfigFragment fragment;
    public ProgressDialog progressDialog;
    /**
     * The layout child whose tagged sections setup shows or hides per country.
     */
    public ViewGroup container;
    /**
     * Options menu passed in by onPrepareOptionsMenu; null until then, in which case updateMenu
     * does nothing.
     */
    public Menu menu;

    public CompanyUnitForm(final BaseConfigFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Copies the unit's fields into the views and builds the premise spinner; a null unit or view
     * leaves the screen untouched. The header update still uses rootView and fragment from setup,
     * not the view passed in.
     */
    public final void fillView(final CompanyUnit companyUnit, final View view) {
        if (companyUnit != null && view != null) {
            ViewUtil.setViewText(view, R.id.company_unit_ref, companyUnit.company_unit_ref);
            // Once a reference exists it can no longer be edited here, as the field is disabled.
            if (companyUnit.company_unit_ref != null) {
                view.findViewById(R.id.company_unit_ref).setEnabled(false);
            }
            ViewUtil.setViewText(view, R.id.company_unit_description, companyUnit.description);
            ViewUtil.setViewText(view, R.id.street, companyUnit.street);
            ViewUtil.setViewText(view, R.id.street_num, companyUnit.street_num);
            ViewUtil.setViewText(view, R.id.zip_code, companyUnit.zip_code);
            ViewUtil.setViewText(view, R.id.town, companyUnit.town);
            ViewUtil.setViewText(view, R.id.region, companyUnit.region);
            ViewUtil.setViewText(view, R.id.other_types_of_unit_desc, companyUnit.other_types_of_unit_desc);
            ViewUtil.setViewText(view, R.id.working_hours, companyUnit.working_hours);
            ViewUtil.setViewText(view, R.id.cadastralNumber, companyUnit.cadastral_number);
            ViewUtil.setViewText(view, R.id.buildingNumber, companyUnit.building_number);
            ViewUtil.setViewText(view, R.id.buildingSectionNumber, companyUnit.building_section_number);
            final Spinner spinner = (Spinner)view.findViewById(R.id.spinnerPremiseType);
            final ArrayList list = new ArrayList();
            // Each label comes from the string resource named enum_ plus the key, for example
            // enum_premise_type_b for the second entry; when no such resource exists, the raw key
            // is shown instead.
            for (int i = 0; i < CompanyUnitForm.premiseTypeKeys.length; ++i) {
                final String s = CompanyUnitForm.premiseTypeKeys[i];
                final Resources resources = PantheonRAApplication.instance.getResources();
                final int identifier = resources.getIdentifier("enum_".concat(s), "string", PantheonRAApplication.instance.getPackageName());
                String string;
                if (identifier != 0) {
                    string = resources.getString(identifier);
                }
                else {
                    string = s;
                }
                list.add(string);
            }
            final ArrayAdapter arrayAdapter = new ArrayAdapter(view.getContext(), android.R.layout.simple_spinner_item, list);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
            // Selection must follow the key order: a null type selects position 3, and any other
            // type outside A to C leaves the adapter's default selection.
            final PremiseType premise_type = companyUnit.premise_type;
            if (premise_type != null) {
                if (premise_type == PremiseType.PREMISE_TYPE_A) {
                    spinner.setSelection(0);
                }
                else if (premise_type == PremiseType.PREMISE_TYPE_B) {
                    spinner.setSelection(1);
                }
                else if (premise_type == PremiseType.PREMISE_TYPE_C) {
                    spinner.setSelection(2);
                }
            }
            else {
                spinner.setSelection(3);
            }
            // For an unregistered unit the title switches to the registration text and the premise
            // type is selectable only in Slovenia; setup and updateHeader apply the same rule.
            if (!this.isRegistered()) {
                if (this.rootView.findViewById(R.id.header_title) != null) {
                    ViewUtil.setViewText(this.rootView, R.id.header_title, this.fragment.getString(R.string.label_company_unit_title_register));
                }
                ViewUtil.setViewEnabled(this.rootView, R.id.spinnerPremiseType, FiscalConfig.getCountry() == Country2.SLOVENIA);
            }
        }
    }

    /**
     * Returns false whenever Croatian fiscalisation is off. Otherwise a unit counts as registered
     * when it exists and has unsaved view edits, has pending requests, or is inactive.
     */
    public final boolean isRegistered() {
        if (!FiscalConfig.isCroatiaFiscalEnabled()) {
            return false;
        }
        final CompanyUnit companyUnit = FiscalConfig.getCompanyUnit();
        return companyUnit != null && (this.isUnitChanged() || companyUnit.has_pending_requests || !companyUnit.is_active);
    }

    public final boolean isUnitChanged() {
        final CompanyUnit companyUnit = FiscalConfig.getCompanyUnit();
        if (companyUnit == null) {
            return false;
        }
        // A comparison unit is built from the stored one and overwritten from the view; id and uid
        // are copied back so they cannot cause a difference, leaving only the fields the form
        // edits.
        final CompanyUnit companyUnit2 = new CompanyUnit(companyUnit, true);
        this.readUnitFromView(companyUnit2, this.rootView);
        companyUnit2.id = companyUnit.id;
        companyUnit2.company_unit_uid = companyUnit.company_unit_uid;
        return !companyUnit.equals(companyUnit2);
    }

    /**
     * Writes the form's text fields into the given unit; a null view leaves it unchanged. The
     * premise spinner is looked up through the activity rather than the view, so lifecycleActivity
     * must be set by setup first.
     */
    public final void readUnitFromView(final CompanyUnit companyUnit, final View view) {
        if (view != null) {
            companyUnit.company_unit_ref = ViewUtil.getViewText(view, R.id.company_unit_ref);
            companyUnit.description = ViewUtil.getViewText(view, R.id.company_unit_description);
            companyUnit.street = ViewUtil.getViewText(view, R.id.street);
            companyUnit.street_num = ViewUtil.getViewText(view, R.id.street_num);
            companyUnit.zip_code = ViewUtil.getViewText(view, R.id.zip_code);
            companyUnit.town = ViewUtil.getViewText(view, R.id.town);
            companyUnit.region = ViewUtil.getViewText(view, R.id.region);
            companyUnit.other_types_of_unit_desc = ViewUtil.getViewText(view, R.id.other_types_of_unit_desc);
            companyUnit.working_hours = ViewUtil.getViewText(view, R.id.working_hours);
            companyUnit.cadastral_number = ViewUtil.getViewText(view, R.id.cadastralNumber);
            companyUnit.building_number = ViewUtil.getViewText(view, R.id.buildingNumber);
            companyUnit.building_section_number = ViewUtil.getViewText(view, R.id.buildingSectionNumber);
            final Spinner spinner = (Spinner)this.lifecycleActivity.findViewById(R.id.spinnerPremiseType);
            // With no spinner or no selection, premise_type keeps whatever value the unit already
            // had; position 3 clears it, matching fillView's mapping.
            if (spinner != null && spinner.getSelectedItem() != null) {
                if (spinner.getSelectedItemPosition() == 0) {
                    companyUnit.premise_type = PremiseType.PREMISE_TYPE_A;
                }
                else if (spinner.getSelectedItemPosition() == 1) {
                    companyUnit.premise_type = PremiseType.PREMISE_TYPE_B;
                }
                else if (spinner.getSelectedItemPosition() == 2) {
                    companyUnit.premise_type = PremiseType.PREMISE_TYPE_C;
                }
                else if (spinner.getSelectedItemPosition() == 3) {
                    companyUnit.premise_type = null;
                }
            }
        }
    }

    /**
     * Failed validation ends the save here, with only the field errors that validateInput set. The
     * flag is passed on as the request's confirmed value, with deactivation off.
     */
    public final void save(final boolean b) {
        if (!this.validateInput()) {
            return;
        }
        Log.log(3, "Config", "save company unit");
        this.submit(b, false);
    }

    public final void setup(final BaseConfigFragment fragment, final View view) {
        this.rootView = view;
        this.fragment = fragment;
        this.lifecycleActivity = fragment.getActivity();
        // These fields form the group that is enabled and given the listener below; the
        // description joins it only for Montenegro.
        this.fieldGroup.addFields((ViewGroup)this.rootView, R.id.street, R.id.street_num, R.id.zip_code, R.id.town, R.id.region, R.id.other_types_of_unit_desc, R.id.working_hours, R.id.cadastralNumber, R.id.buildingNumber, R.id.buildingSectionNumber, R.id.spinnerPremiseType);
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            this.fieldGroup.addFields((ViewGroup)this.rootView, R.id.company_unit_description);
        }
        final FormFieldGroup fieldGroup = this.fieldGroup;
        fieldGroup.enabled = true;
        fieldGroup.listener = new RsPrinterAdapter(this, 26);
        ((Spinner)this.rootView.findViewById(R.id.spinnerPremiseType)).setOnItemSelectedListener(new SpinnerSelectionListener(this, 7));
        // The layout must contain this container, since the loop below reads its children without
        // a null check.
        this.container = (ViewGroup)this.rootView.findViewById(R.id.container);
        CloudUtil.getInstance();
        final ViewGroup container = this.container;
        // hide every tagged section; the country-specific ones are shown again below
        for (int i = 0; i < container.getChildCount(); ++i) {
            final View child = container.getChildAt(i);
            if (child.getTag() != null) {
                // Hidden sections take no space. For countries not handled
                // below, every tagged section stays hidden.
                child.setVisibility(View.GONE);
            }
        }
        // Only tags named here are shown again: in Croatia the Croatia, Stationary, Mobile, Pos
        // and Imobile sections appear, while Kosovo and Montenegro share the Serbia and Imobile
        // sections.
        if (FiscalConfig.getCountry() == Country2.CROATIA) {
            CloudUtil.getInstance().showByTags(this.container, new String[] { "Croatia", "Stationary", "Mobile", "Pos", "Imobile" });
            CloudUtil.getInstance().hideByTags(this.container, new String[] { "Slovenia" });
            CloudUtil.getInstance().hideByTags(this.container, new String[] { "Serbia" });
        }
        else if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
            CloudUtil.getInstance().showByTags(this.container, new String[] { "Slovenia" });
            CloudUtil.getInstance().hideByTags(this.container, new String[] { "Croatia" });
            CloudUtil.getInstance().hideByTags(this.container, new String[] { "Serbia" });
        }
        else if (FiscalConfig.isKosovo() || FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            CloudUtil.getInstance().showByTags(this.container, new String[] { "Serbia", "Imobile" });
            CloudUtil.getInstance().hideByTags(this.container, new String[] { "Croatia" });
            CloudUtil.getInstance().hideByTags(this.container, new String[] { "Slovenia" });
        }
        if (!this.isRegistered()) {
            if (this.rootView.findViewById(R.id.header_title) != null) {
                ViewUtil.setViewText(this.rootView, R.id.header_title, this.fragment.getString(R.string.label_company_unit_title_register));
            }
            ViewUtil.setViewEnabled(this.rootView, R.id.spinnerPremiseType, FiscalConfig.getCountry() == Country2.SLOVENIA);
        }
    }

    /**
     * Starts a save or deactivation, returning without doing anything when no unit is stored or no
     * activity is bound. The edited unit is built from the stored one plus the view fields, and
     * both go to WizardLoader in a SaveRequest while an indeterminate progress dialog is shown.
     */
    public final void submit(final boolean confirmed, final boolean deactivating) {
        final SaveRequest saveRequest = new SaveRequest();
        saveRequest.deactivating = deactivating;
        saveRequest.confirmed = confirmed;
        saveRequest.current = FiscalConfig.getCompanyUnit();
        if (saveRequest.current == null) {
            return;
        }
        if (this.lifecycleActivity == null) {
            return;
        }
        saveRequest.updated = new CompanyUnit(saveRequest.current, false);
        this.readUnitFromView(saveRequest.updated, this.rootView);
        final AsyncTask wizardLoader = new WizardLoader(this, this.lifecycleActivity, 9);
        this.progressDialog = ProgressDialog.show(this.lifecycleActivity, this.fragment.getString(R.string.label_please_wait), this.fragment.getString(R.string.label_furs_registration_in_progress), true);
        wizardLoader.execute(new SaveRequest[] { saveRequest });
    }

    /**
     * Refreshes the title and spinner state after the registration state may have changed; it does
     * nothing while the fragment is detached or the layout has no header.
     */
    public final void updateHeader() {
        final BaseConfigFragment fragment = this.fragment;
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        final View rootView = this.rootView;
        if (rootView == null || (TextView)rootView.findViewById(R.id.header_title) == null) {
            return;
        }
        // Unlike fillView and setup, this also handles the registered case, restoring the company
        // unit title.
        final int n = this.isRegistered() ? R.string.enum_company_unit : R.string.label_company_unit_title_register;
        ViewUtil.setViewText(this.rootView, R.id.header_title, this.fragment.getString(n));
        ViewUtil.setViewEnabled(this.rootView, R.id.spinnerPremiseType, FiscalConfig.getCountry() == Country2.SLOVENIA);
    }

    /**
     * Rebuilds the tax office actions from scratch, and clears the whole menu when Croatian
     * fiscalisation is off. Otherwise both items are removed first so repeated prepares never add
     * duplicates, then item 5 (report) returns when the unit counts as registered.
     */
    public final void updateMenu() {
        if (this.menu == null) {
            return;
        }
        if (!FiscalConfig.isCroatiaFiscalEnabled()) {
            this.menu.clear();
            return;
        }
        if (this.menu.findItem(16) != null) {
            this.menu.removeItem(16);
        }
        if (this.menu.findItem(5) != null) {
            this.menu.removeItem(5);
        }
        if (this.isRegistered() && this.menu.findItem(5) == null) {
            // Order 2 places report before deactivate (order 3); both are shown in the action bar
            // with their text.
            this.menu.add(0, 5, 2, R.string.menu_report_to_tax_office).setIcon(R.drawable.ic_send_grey).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (!FiscalConfig.isCroatiaFiscalEnabled() || FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            return;
        }
        // Item 16 (deactivate) is offered only for a stored unit that is active, has no pending
        // requests and no unsaved edits, and never for Montenegro.
        final CompanyUnit companyUnit = FiscalConfig.getCompanyUnit();
        if (companyUnit == null) {
            return;
        }
        if (this.isUnitChanged() || companyUnit.has_pending_requests) {
            return;
        }
        if (!companyUnit.is_active) {
            return;
        }
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO && this.menu.findItem(16) == null) {
            this.menu.add(0, 16, 3, R.string.menu_deactivate_from_tax_office).setIcon(R.drawable.ic_send_grey).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    /**
     * Returns whether the form may be submitted, marking invalid fields with errors. Every field
     * in a list is checked without stopping at the first failure, so all errors appear at once.
     * Countries other than Slovenia and Croatia always pass.
     */
    public final boolean validateInput() {
        if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
            // In Slovenia, position 3 (no premise type) requires the full address and three
            // numeric building identifiers; any other premise type requires only the reference.
            if (((Spinner)this.lifecycleActivity.findViewById(R.id.spinnerPremiseType)).getSelectedItemPosition() == 3) {
                final ArrayList<EditText> requiredFields = new ArrayList<>();
                final ArrayList<EditText> numberFields = new ArrayList<>();
                requiredFields.add((EditText)this.rootView.findViewById(R.id.company_unit_ref));
                requiredFields.add((EditText)this.rootView.findViewById(R.id.street));
                requiredFields.add((EditText)this.rootView.findViewById(R.id.street_num));
                requiredFields.add((EditText)this.rootView.findViewById(R.id.zip_code));
                requiredFields.add((EditText)this.rootView.findViewById(R.id.town));
                requiredFields.add((EditText)this.rootView.findViewById(R.id.region));
                numberFields.add((EditText)this.rootView.findViewById(R.id.cadastralNumber));
                numberFields.add((EditText)this.rootView.findViewById(R.id.buildingNumber));
                numberFields.add((EditText)this.rootView.findViewById(R.id.buildingSectionNumber));
                boolean valid = true;
                for (final EditText field : requiredFields) {
                    // A required field passes only when the helper returns 1.
                    if (BusinessHelper.validateRequiredField(field) != 1) {
                        valid = false;
                    }
                }
                for (final EditText field : numberFields) {
                    final String text = field.getText().toString();
                    // 1 = valid number, 5 = empty, 7 = not a number
                    int status;
                    if (TextUtils.isEmpty(text)) {
                        status = 5;
                    }
                    else {
                        // Assumed not a number until parsing succeeds; for example 12 parses and
                        // yields 1, while 12a throws and leaves 7.
                        status = 7;
                        try {
                            Double.parseDouble(text);
                            status = 1;
                        }
                        catch (NumberFormatException e) {
                            // status stays "not a number"
                        }
                    }
                    if (status == 5) {
                        field.setError(field.getResources().getString(R.string.field_required));
                    }
                    else if (status == 7) {
                        field.setError(field.getResources().getString(R.string.field_number_required));
                    }
                    if (status != 1) {
                        valid = false;
                    }
                }
                return valid;
            }
            final ArrayList<EditText> requiredFields = new ArrayList<>();
            requiredFields.add((EditText)this.rootView.findViewById(R.id.company_unit_ref));
            boolean valid = true;
            for (final EditText field : requiredFields) {
                if (BusinessHelper.validateRequiredField(field) != 1) {
                    valid = false;
                }
            }
            return valid;
        }
        if (FiscalConfig.getCountry() == Country2.CROATIA) {
            // In Croatia an empty other-types description means the address is required; once it
            // is filled, the reference, description and working hours are required instead.
            if (TextUtils.isEmpty(ViewUtil.getViewText(this.rootView, R.id.other_types_of_unit_desc))) {
                final ArrayList<EditText> requiredFields = new ArrayList<>();
                requiredFields.add((EditText)this.rootView.findViewById(R.id.company_unit_ref));
                requiredFields.add((EditText)this.rootView.findViewById(R.id.street));
                requiredFields.add((EditText)this.rootView.findViewById(R.id.street_num));
                requiredFields.add((EditText)this.rootView.findViewById(R.id.zip_code));
                requiredFields.add((EditText)this.rootView.findViewById(R.id.town));
                requiredFields.add((EditText)this.rootView.findViewById(R.id.region));
                boolean valid = true;
                for (final EditText field : requiredFields) {
                    if (BusinessHelper.validateRequiredField(field) != 1) {
                        valid = false;
                    }
                }
                return valid;
            }
            final ArrayList<EditText> requiredFields = new ArrayList<>();
            requiredFields.add((EditText)this.rootView.findViewById(R.id.company_unit_ref));
            requiredFields.add((EditText)this.rootView.findViewById(R.id.other_types_of_unit_desc));
            requiredFields.add((EditText)this.rootView.findViewById(R.id.working_hours));
            boolean valid = true;
            for (final EditText field : requiredFields) {
                if (BusinessHelper.validateRequiredField(field) != 1) {
                    valid = false;
                }
            }
            return valid;
        }
        return true;
    }

    static {
        premiseTypeKeys = new String[] { "premise_type_a", "premise_type_b", "premise_type_c", "premise_type_d" };
    }
}
