/*
 * Edits and registers the single fiscal device record in a form. onCreateView loads it from
 * FiscalConfig, bindDevice copies it into the widgets, and updateFormState locks or shows widgets
 * from its active and pending flags. Saving runs readFormInto to copy the widgets back, applies a
 * one-time PIB shortening rule, links the device to the POS device, persists it and refreshes the
 * form state. registerDevice saves first and only then builds a registration or withdrawal
 * request, which it runs on the task runner's I/O executor; onDestroy cancels the runner's tasks.
 */
package app.lanbevel.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.EnuDevice;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

import app.asynctask.AsyncTask;
import app.asynctask.UiTaskRunner;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.StandardMarker;
import app.home.callbacks.CheckedChangeHandler;
import app.navigation.HeaderHelpFragment;
import app.receiver.FinishInvoiceViewModel;
import app.util.FormatUtils;
import app.util.ViewUtil;
import app.device2.ResponseWrapper;

import si.a1.blagajna.R;

public class MeFiscalDetailFragment extends HeaderHelpFragment implements DatePickerDialog.OnDateSetListener {
    public final String serverUrl = "https://efi.tax.gov.me/fs-v1";
    /**
     * The device being edited. It is replaced by each successful saveDevice and stays null until
     * one is loaded or saved, which is why updateFormState is skipped for null.
     */
    public EnuDevice device;
    public Boolean defaultFlag = false;
    /**
     * When true, the ENU code field can be edited while the device is neither active nor pending,
     * and saveDevice may mark a fully filled device active without registering it.
     */
    public Boolean manualInputEnabled = false;
    /**
     * Shared runner whose I/O executor carries the registration tasks; all of its tasks are
     * cancelled in onDestroy.
     */
    public final UiTaskRunner taskRunner = UiTaskRunner.INSTANCE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_config_me_fiskal_detail, container, false);
        // The device is fetched on first creation and whenever this instance holds none. When it
        // is null, bindDevice shows an empty form with defaults for a new device.
        if(savedInstanceState==null || device==null) {
            device=FiscalConfig.getEnuDevice();
        }

        // bindDevice handles a null device itself, but updateFormState reads the device's flags
        // and so needs one.
        bindDevice(view, device);

        if (device != null) {
            updateFormState(view, device);
        }

        view.findViewById(R.id.register_enu_button).setOnClickListener(new ActionClickListener(this, 0));
        view.findViewById(R.id.deactivate_enu_button).setOnClickListener(new ActionClickListener(this, 1));
        view.findViewById(R.id.textEnuValidFrom).setOnClickListener(new ActionClickListener(this, 2));

         TextView codeField = (TextView) view.findViewById(R.id.textEnuCode);

        Switch manualInputSwitch = (Switch) view.findViewById(R.id.manual_input);
        manualInputSwitch.setOnCheckedChangeListener(new RegisterToggleListener(this, codeField, view));

        Switch customUrlSwitch = (Switch) view.findViewById(R.id.cb_use_custom_fiskal_server);
        customUrlSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(this, 4));

        return view;
    }

    @Override
    public void onDateSet(final DatePicker view, final int year, final int month, final int day) {
        // getInstance starts from the current moment, so only year, month and day are replaced;
        // the month is zero-based as the picker delivers it, so 2 is March.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        final Date selectedDate = calendar.getTime();


        // The field holds display text, which readFormInto parses back through parseConfigDate
        // when saving.
        ViewUtil.setViewText(getView(), R.id.textEnuValidFrom, FormatUtils.formatDisplayDate(selectedDate));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {


        // Menu item 1 appears only for a device that is pending but not yet active; every other
        // case, including no device at all, gets item 2.
        if ((device != null) && (!device.is_active) && (device.has_pending_requests)) {
            // Pending registration: offer a new device
            menu.add(Menu.NONE, 1, 1, R.string.menu_new)
                    .setIcon(R.drawable.ic_plus_grey)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            // Everything else (is_active or not)
            menu.add(Menu.NONE, 2, 1, R.string.menu_save)
                    .setIcon(android.R.drawable.ic_menu_save)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Item 2 saves the device being edited; if that device is null, saveDevice creates a new
        // one.
        if (item.getItemId() == 2) {
            saveDevice(device);
        }

        // Item 1 clears the form first, so saveDevice(null) builds a fresh device with a random
        // uid from the empty fields. Invalidating the menu makes it re-evaluated against whatever
        // device saveDevice left in place.
        if (item.getItemId() == 1) {
            bindDevice(getView(), null);
            saveDevice(null);
            getActivity().invalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        taskRunner.cancelAll();
        super.onDestroy();
    }

    /**
     * Update the form state based on the detailed device status/properties.
     *
     * Currently, show/hide the action button(s) as appropriate.
     */
    public final void updateFormState(final View view, final EnuDevice device) {
        // An active or pending device has already been sent for registration, so most of its
        // identity fields are locked.
        boolean endVatId = (device.is_active || device.has_pending_requests);

        // Non-digits are stripped before counting, so "123-4567890123" gives 13 digits. A 13-digit
        // PIB keeps the field editable until the one-time correction flag is set, even on a locked
        // device.
        final String PIB = (device.pib != null) ? device.pib.replaceAll("\\D+", "") : "";
        boolean shouldFieldEndVatId = (PIB.length() == 13 && !ConfigStore.getBooleanOrDefault("me_pib_corrected_once", false));

        ViewUtil.setViewEnabled(view, R.id.textEnuPib, !endVatId || shouldFieldEndVatId);


        EditText pibEdit = view.findViewById(R.id.textEnuPib);
        if (pibEdit != null) {
            // While the correction is possible, input is numeric and capped at 13 characters;
            // otherwise all length filters are removed.
            if (shouldFieldEndVatId) {
                pibEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                pibEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
            } else {
                pibEdit.setFilters(new InputFilter[]{});
            }
        }

        ViewUtil.setViewEnabled(view, R.id.textBusinessPremiseCode, !endVatId);
        ViewUtil.setViewEnabled(view, R.id.textEnuNumber, !endVatId);
        ViewUtil.setViewEnabled(view, R.id.textSoftwareCode, !endVatId);
        ViewUtil.setViewEnabled(view, R.id.textEnuValidFrom, !endVatId);
        // The code field is editable only with manual input on, and only for a device that is
        // neither active nor pending.
        ViewUtil.setViewEnabled(view, R.id.textEnuCode, (!endVatId && manualInputEnabled));
        ViewUtil.setViewEnabled(view, R.id.spinnerEnuType, !endVatId);

        // The deactivate button is shown only for an active device.
        if (device.is_active) {
            ViewUtil.setViewVisibility(view, R.id.deactivate_enu_button, View.VISIBLE);
        } else {
            ViewUtil.setViewVisibility(view, R.id.deactivate_enu_button, View.GONE);
        }

        // A request that is pending but not yet active hides the register button and locks the
        // maintainer and end date; in every other state they stay open.
        if ((!device.is_active && device.has_pending_requests)) {

            ViewUtil.setViewVisibility(view, R.id.register_enu_button, View.GONE);

            ViewUtil.setViewEnabled(view, R.id.textSoftwareMaintainer, false);
            ViewUtil.setViewEnabled(view, R.id.textEnuValidTo, false);

        } else {
            // no pending request
            ViewUtil.setViewVisibility(view, R.id.register_enu_button, View.VISIBLE);
            ViewUtil.setViewEnabled(view, R.id.textSoftwareMaintainer, true);
            ViewUtil.setViewEnabled(view, R.id.textEnuValidTo, true);
        }


    }

    public final void bindDevice(final View view, final EnuDevice device) {
        // For a stored device, the manual input section shows only when the device is neither
        // active nor pending. The custom server field always shows the fixed serverUrl, not a
        // stored value.
        if (device != null) {
            ViewUtil.setCheckedState(view, R.id.cb_use_custom_fiskal_server, ConfigStore.getBoolean("use_custom_fiskal_url"));
            ViewUtil.setViewVisible(view, R.id.manual_input_layout, (!device.is_active && !device.has_pending_requests));
            ViewUtil.setViewText(view, R.id.et_custom_fiskal_server, serverUrl);
            ViewUtil.setViewText(view, R.id.textEnuPib, device.pib);
            ViewUtil.setViewText(view, R.id.textBusinessPremiseCode, device.business_premise_code);
            ViewUtil.setViewText(view, R.id.textEnuNumber, device.enu_number);
            ViewUtil.setViewText(view, R.id.textSoftwareCode, device.software_code);
            ViewUtil.setViewText(view, R.id.textSoftwareMaintainer, device.software_maintainer);
            ViewUtil.setViewText(view, R.id.textEnuValidFrom, FormatUtils.formatDisplayDate(device.valid_from));
            ViewUtil.setViewText(view, R.id.textEnuValidTo, FormatUtils.formatDisplayDate(device.valid_to));

            ViewUtil.setViewText(view, R.id.textEnuCode, device.enu_code);

            // The spinner preselects the StandardMarker found by looking up the stored type code.
            ViewUtil.populateEnumSpinner(
                    view,
                    R.id.spinnerEnuType,
                    getActivity(),
                    StandardMarker.class,
                    StandardMarker.byCode.get(device.type)
            );
        } else {
            // Without a device the form is reset for a new one: manual input shown, text fields
            // empty except the software code and maintainer defaults, and type STANDARD.
            ViewUtil.setViewVisibility(view, R.id.manual_input_layout, View.VISIBLE);
            ViewUtil.setCheckedState(view, R.id.cb_use_custom_fiskal_server, ConfigStore.getBoolean("use_custom_fiskal_url"));
            ViewUtil.setViewText(view, R.id.textEnuPib, "");
            ViewUtil.setViewText(view, R.id.textBusinessPremiseCode, "");
            ViewUtil.setViewText(view, R.id.textEnuNumber, "");
            ViewUtil.setViewText(view, R.id.textSoftwareCode, "SOFTWARE_CODE_PLACEHOLDER");
            ViewUtil.setViewText(view, R.id.textSoftwareMaintainer, "MAINTAINER_CODE_PLACEHOLDER");
            ViewUtil.setViewText(view, R.id.textEnuValidFrom, "");
            ViewUtil.setViewText(view, R.id.textEnuValidTo, "");
            ViewUtil.setViewText(view, R.id.textEnuCode, "");
            ViewUtil.populateEnumSpinner(
                    view,
                    R.id.spinnerEnuType,
                    getActivity(),
                    StandardMarker.class,
                    StandardMarker.STANDARD
            );
        }
    }

    /**
     * Reads the form into the device and saves it. A 13 digit PIB may be corrected to 8 digits once.
     * Returns false if the PIB correction is rejected or no company is configured.
     */
    public final boolean saveDevice(EnuDevice deviceToSave) {
        // A null argument starts a new device with a random uid; it is persisted only if the
        // checks below pass.
        if (deviceToSave == null) {
            deviceToSave = new EnuDevice();
            deviceToSave.enu_device_uid = FormatUtils.randomUuid();
        }

        // The old PIB is captured before readFormInto overwrites it from the form, because the
        // correction rule compares the old value with the new one.
        final String oldPibDigits = deviceToSave.pib != null ? deviceToSave.pib : "";
        final String oldPibNormalized = oldPibDigits.replaceAll("\\D+", "");
        final boolean isOldPib13 = oldPibNormalized.length() == 13;
        // Armed only when the stored PIB has 13 digits and no correction has yet been made.
        final boolean meCorrectionArmed =
                isOldPib13 && !ConfigStore.getBooleanOrDefault("me_pib_corrected_once", false);


        readFormInto(deviceToSave);

        final String PIB = (deviceToSave.pib != null) ? deviceToSave.pib.replaceAll("\\D+", "") : "";


        // Changing an armed PIB must yield exactly 8 digits. Changing "1234567890123" to
        // "12345678" stores those digits and sets the once flag. Changing it to "123456" is
        // rejected: the old value is restored in the field and nothing is saved. An unchanged PIB
        // passes without touching the flag.
        if (meCorrectionArmed && !TextUtils.equals(oldPibNormalized, PIB)) {

            if (ConfigStore.getBooleanOrDefault("me_pib_corrected_once", false)) {

                ViewUtil.showShortToastResource(R.string.error_me_pib_already_corrected);
                deviceToSave.pib = oldPibDigits;
                ViewUtil.setViewText(getView(), R.id.textEnuPib, oldPibDigits);
                return false;
            }

            if (PIB.length() != 8) {
                ViewUtil.showShortToastResource(R.string.error_me_pib_must_be_8_digits);
                deviceToSave.pib = oldPibDigits;
                ViewUtil.setViewText(getView(), R.id.textEnuPib, oldPibDigits);
                return false;
            }

            deviceToSave.pib = PIB;
            ConfigStore.setBoolean("me_pib_corrected_once", true, true);
        }

        // A POS device with an id is required; without it nothing is saved and false is returned.
        final Entity posDevice = FiscalConfig.getPosDevice();
        if ((posDevice == null) || (posDevice.id == null)) {
            ViewUtil.showShortToastResource(R.string.error_company_missing);
            return false;
        }

        deviceToSave.device_id = posDevice.id;

        // Manual input must be on, and the device must be neither active nor pending. If every
        // text field is filled, a start date is set and there is no end date, the device is marked
        // active and pending here instead of being registered. The manual section is then swapped
        // for the register section.
        if (this.manualInputEnabled && (!deviceToSave.is_active && !deviceToSave.has_pending_requests) // do not change stuff if it has an existing code/device
                && !FormatUtils.isBlank(deviceToSave.enu_code)
                && !FormatUtils.isBlank(deviceToSave.pib)
                && !FormatUtils.isBlank(deviceToSave.business_premise_code)
                && !FormatUtils.isBlank(deviceToSave.enu_number)
                && !FormatUtils.isBlank(deviceToSave.software_code)
                && !FormatUtils.isBlank(deviceToSave.software_maintainer)
                && (deviceToSave.valid_from != null)
                && (deviceToSave.valid_to == null)) {
            //All the fields are entered, skip the registration
            deviceToSave.is_active = true;
            deviceToSave.has_pending_requests = true;

            ViewUtil.setViewVisible(getView(), R.id.manual_input_layout, false);
            ViewUtil.setViewVisibility(getView(), R.id.register_enu_layout, View.VISIBLE);
        }


        // After the save, the device's id is recorded under enu_device_id and the saved device
        // becomes the one being edited, so updateFormState locks the form to match it.
        deviceToSave.save();

        ConfigStore.setLong(deviceToSave.id, "enu_device_id", true);

        device = deviceToSave;

        updateFormState(getView(), device);

        ViewUtil.showShortToastText(getText(R.string.toast_stored));


        return true;
    }

    public final void readFormInto(final EnuDevice target) {

        // A null target is ignored and nothing is read.
        if (target == null) {
            return;
        }

        target.pib = ViewUtil.getViewText(getView(), R.id.textEnuPib);
        target.business_premise_code = ViewUtil.getViewText(getView(), R.id.textBusinessPremiseCode);
        target.enu_number = ViewUtil.getViewText(getView(), R.id.textEnuNumber);
        target.software_code = ViewUtil.getViewText(getView(), R.id.textSoftwareCode);
        target.software_maintainer = ViewUtil.getViewText(getView(), R.id.textSoftwareMaintainer);
        // The dates are parsed from the display text that bindDevice or onDateSet wrote into the
        // fields.
        target.valid_from = FormatUtils.parseConfigDate(ViewUtil.getViewText(getView(), R.id.textEnuValidFrom));
        target.valid_to = FormatUtils.parseConfigDate(ViewUtil.getViewText(getView(), R.id.textEnuValidTo));
        ViewUtil.getViewSelectedEnum(getView(), R.id.spinnerEnuType, StandardMarker.class);
        // every selectable type is stored with the standard code
        target.type = "S";

        target.enu_code = ViewUtil.getViewText(getView(), R.id.textEnuCode);
    }

    /**
     * Saves first, so registration proceeds only for a device that passed the PIB and POS checks.
     * saveDevice also replaces fragment.device, which is why it is non-null below.
     */
    public static void registerDevice(MeFiscalDetailFragment fragment, boolean withdrawal) {
        final EnuRegisterResult result = new EnuRegisterResult();

        if (!fragment.saveDevice(fragment.device)) {
            return;
        }

        fragment.readFormInto(fragment.device);

        // A missing start date defaults to now. For a withdrawal a missing end date also defaults
        // to now, so a withdrawal always carries both dates.
        if (fragment.device.valid_from == null) {
            fragment.device.valid_from = new Date();
        }
        if (withdrawal && fragment.device.valid_to == null) {
            fragment.device.valid_to = new Date();
        }

        ResponseWrapper wrappedAction = null;
        Entity posDepartment = FiscalConfig.getPosDevice();
        // The POS device is checked again; without one, an error toast is shown and no request is
        // built.
        if ((posDepartment != null) && (posDepartment.id != null)) {
            fragment.device.device_id = posDepartment.id;

            // The action receives each form field in its own field, with the type looked up by
            // code, and the device is saved again before the request is queued.
            FinishInvoiceViewModel action = new FinishInvoiceViewModel(4);
            action.invoice = fragment.device.pib;
            action.activity = fragment.device.business_premise_code;
            action.insurance = fragment.device.enu_number;
            action.helper = fragment.device.software_code;
            action.executor = fragment.device.software_maintainer;
            action.futures = fragment.device.valid_from;
            action.adapter = fragment.device.valid_to;
            action.pending = StandardMarker.byCode.get(fragment.device.type);

            fragment.device.save();

            wrappedAction = new ResponseWrapper(3);
            wrappedAction.payload = action;
        } else {
            ViewUtil.showShortToastResource(R.string.error_company_missing);
        }
        if (wrappedAction == null)
            return;

        // The result carries the wrapped request, and whether it is a withdrawal, into
        // EnuRegisterTask.
        result.request = wrappedAction;
        result.deactivated = withdrawal;

        final FragmentActivity myActivity = fragment.getActivity();
        AsyncTask task = new EnuRegisterTask(fragment, myActivity, withdrawal);

        // If the executor refuses the task, the registration error toast is shown instead of the
        // exception propagating.
        try {
            task.executeOnExecutor(fragment.taskRunner.ioExecutor, new EnuRegisterResult[]{result});
        } catch (RejectedExecutionException rejected) {
            ViewUtil.showShortToastResource(R.string.error_enu_register);
        }
    }


}
