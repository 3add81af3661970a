/*
 * Edits one Partner record: showEntity copies the entity into the form, readPartnerFromView copies
 * the form back, isValid checks it, and saveEntity stores the partner and then its Clerk link. The
 * clerk spinner's data is loaded by PartnerClerkTask through the shared task runner's executeIo,
 * and each load carries an id from requestCounter. A registry lookup stores PartnerAddress
 * candidates in a SelectionStorage fragment and fills the form from the one picked. Yes/no dialogs
 * are told apart by fragment tag in onPositive, onNegative and onCancelled. Those callbacks drive
 * both the duplicate tax number confirmation and the right-to-forget erase.
 */
package app.partner;

import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.room.MultiPurposeHolder;

import app.asynctask.UiTaskRunner;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.detail.DetailFragment;
import app.dialog.ClickDispatcher;
import app.dialog.SingleChoiceDialog;
import app.dialog.YesNoDialogFragment;
import app.dialog.YesNoDialogListener;
import app.enums.Country2;
import app.fiscal2.MoneyAmount;
import app.print.PrinterSession;
import app.undo.UndoToken;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.TagStorageFragment;
import app.util.ViewUtil;
import app.vat.VatValidator;

import eu.ralsaren.pantheonra.entity.Clerk;
import eu.ralsaren.pantheonra.entity.Country;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PartnerDataLog;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;

import licensing.SecurityArea;

import partners.PartnerAddress;
import partners.PartnerPickerListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import si.a1.blagajna.R;

/**
 * A fragment representing a single Partner detail screen.
 */
public class PartnerDetailFragment
        extends DetailFragment<Partner>
        implements PartnerPickerListener, YesNoDialogListener {

    /**
     * Set when a registry lookup starts and cleared when it throws or its selection dialog is
     * answered or dismissed; while set, startVatLookup does nothing, so only one lookup runs at a
     * time.
     */
    public boolean selectionPending = false;
    /**
     * Tax number shown in the duplicate warning and awaiting an answer; onPositive moves it to
     * confirmedTaxNumber, and isValid then lets that exact value pass the duplicate check.
     */
    public String pendingTaxNumber        = null;
    public String confirmedTaxNumber      = null;

    /**
     * Shared singleton runner: executeIo starts PartnerClerkTask, and the task posts its result
     * back through postToMain.
     */
    public final UiTaskRunner taskRunner =
            UiTaskRunner.INSTANCE;

    /**
     * Incremented before each PartnerClerkTask is created, so every task carries a larger id than
     * the ones started before it.
     */
    public int requestCounter = 0;

    public PartnerDetailFragment() {
        super();
    }

    /**
     * Does nothing for a null partner; fields the form does not hold, such as id and partner_uid,
     * are left untouched.
     */
    public static void readPartnerFromView(Partner particle, View view) {
        if (particle != null) {
            particle.name          = ViewUtil.getViewText(view, R.id.name);
            particle.code          = ViewUtil.getViewText(view, R.id.code);
            particle.fiscal_number = ViewUtil.getViewText(view, R.id.fiscal_number);
            particle.is_active     = ViewUtil.isViewChecked(view, R.id.is_active);

            particle.first_name    = ViewUtil.getViewText(view, R.id.first_name);
            particle.last_name     = ViewUtil.getViewText(view, R.id.last_name);

            particle.street        = ViewUtil.getViewText(view, R.id.street);
            particle.street_num    = ViewUtil.getViewText(view, R.id.street_num);
            particle.zip_code      = ViewUtil.getViewText(view, R.id.zip_code);
            particle.town          = ViewUtil.getViewText(view, R.id.town);
            particle.is_vat        = ViewUtil.isViewChecked(view, R.id.is_vat);
            MoneyAmount margin     = ViewUtil.getDecimal(view, R.id.margin);
            // The form shows the margin as a percent and the entity stores a fraction, so 15
            // entered becomes 15 / 100 = 0.15 through divideRounded6.
            particle.margin        = margin == null ? null : margin.divideRounded6(MoneyAmount.ONE_HUNDRED);
            particle.email         = ViewUtil.getViewText(view, R.id.email);

            particle.anCountryId = ViewUtil.getEntityId(view, R.id.country_spinner, Country.class);
            // Id 0 is the "unknown" entry that setupCountrySpinner puts first, so it is stored as
            // no country.
            if (particle.anCountryId == null || particle.anCountryId == 0) {
                particle.anCountryId = null;
            }

            String oibPrefix = ViewUtil.getViewText(view, R.id.oibPrefix);
            String oibNumber = ViewUtil.getViewText(view, R.id.oib);

            // Normalize oib: prefix and oib suffix
            String normalizedOib = null;
            // Prefix "SI" with number "12345678" gives "SI12345678"; either part alone is used as
            // is, and both missing gives null. isValid builds the value the same way, so the two
            // must stay in step.
            if (oibPrefix != null && oibNumber != null) {
                normalizedOib = oibPrefix + oibNumber;
            } else if (oibPrefix != null) {
                normalizedOib = oibPrefix;
            } else {
                normalizedOib = oibNumber;
            }

            if (normalizedOib != null) {
                particle.oib = normalizedOib.toUpperCase();
            } else {
                particle.oib = normalizedOib;
            }

        }
    }

    @Override
    public final String getIdKey() {
        return "partner_id";
    }

    @Override
    public final boolean isEditable() {
        // A null entity counts as unchanged, and a new entity (null id) always counts as changed
        // so that it is saved. Otherwise a fresh Partner is read from the form, given the current
        // id and partner_uid, and compared with equals. The clerk is checked separately because it
        // lives in its own Clerk record.
        if (entity == null) {
            Log.log(3, "PartnerDetailFragment", "no change");
            return false;
        }

        // force saving a newly created item
        if (entity.id == null) {
            Log.log(3, "PartnerDetailFragment", "dirty new: " + entity);
            return true;
        }
        Partner created = new Partner();
        readPartnerFromView(created, getView());
        // refresh fields not set by readPartnerFromView
        created.id = entity.id;
        created.partner_uid = entity.partner_uid;

        boolean entityChangedFromActual = !entity.equals(created);

        Log.log(3, "PartnerDetailFragment", "dirty Partner:" +
                entityChangedFromActual + ": " + entity);
        return entityChangedFromActual || isClerkChanged();
    }

    @Override
    public final void applyFields(Entity entity, View view) {
        readPartnerFromView((Partner) entity, view);
    }

    @Override
    public final UndoToken saveEntity() {
        // The clerk is saved only after the partner save reports saved, because saveClerk links
        // the clerk to entity.id.
        try {
            UndoToken token = super.saveEntity();
            if (token != null && token.saved) {
                if (isClerkChanged()) {
                    saveClerk();
                }
            }
            return token;
        } catch (SQLiteConstraintException e) {
            Log.debugWithException("PartnerDetailFragment", "Partner save constraint", e);

            // A constraint message naming "oib" or the unique index uq_tRA_SetSubj1 means the tax
            // number is taken; any other constraint gets the generic sync-save toast.
            String errorMessage = e.getMessage();
            // Check specific constraints
            if (errorMessage != null && (errorMessage.contains("oib") || errorMessage.contains("uq_tRA_SetSubj1"))) {
                ViewUtil.showShortToastResource(R.string.toast_tax_number_already_used);
            } else {
                ViewUtil.showShortToastResource(R.string.error_cloud_sync_save);
            }

            return new UndoToken(null, false, true);
        }
    }

    @Override
    public final boolean isValid() {
        // Checks run in a fixed order and stop at the first failure with a toast: tax number, then
        // name present, then text lengths (200 for names, street and town, 20 for street number
        // and zip), then margin range.
        View view = getView();

        String oibPrefix = ViewUtil.getViewText(view, R.id.oibPrefix);
        String oibNumber = ViewUtil.getViewText(view, R.id.oib);

        // Normalize oib: prefix and oib suffix
        String oib = null;
        if (oibPrefix != null && oibNumber != null) {
            oib = oibPrefix + oibNumber;
        } else if (oibPrefix != null) {
            oib = oibPrefix;
        } else {
            oib = oibNumber;
        }

        if (oib != null) {
            oib = oib.toUpperCase();
        }

        // Format and duplicate checks apply only to a non-blank tax number, so a partner may be
        // saved without one.
        if (!FormatUtils.isBlank(oib)) {
            Long    countryId = ViewUtil.getEntityId(getView(), R.id.country_spinner, Country.class);
            Country country   = countryId != null ? Country.get(countryId) : null;

            VatValidator validator;

            // With no country chosen, the app's fiscal country drives the format check; otherwise
            // the chosen country's code does.
            if (country == null) {
                validator = new VatValidator(FiscalConfig.getCountry());
            } else {
                validator = new VatValidator();
                validator.countryCode = country.acCountryCode;
            }

            // In a Montenegro app, a partner whose country code is not MNE returns true at once,
            // skipping the format, duplicate, name, length and margin checks below.
            if (countryId != 0 && country.acCountryCode2 != null) {
                // Montenegro app with a partner from another country: skip validation
                String countryCode         = country.acCountryCode2.toLowerCase(Locale.ROOT);
                String montenegrocCountry  = "MNE".toLowerCase(Locale.ROOT);

                if (!countryCode.equals(montenegrocCountry) && FiscalConfig.isMontenegro()) {
                    return true;
                }
            }

            if (!validator.isValid(oib)) {
                ViewUtil.showShortToastResource(R.string.toast_tax_number_not_valid);
                return false;
            }

            Partner existing = Partner.getPartnerByOib(oib);
            // A match counts as a duplicate when it is a different partner, or when the current
            // partner is not yet stored.
            if (existing != null && (entity.id == null || !entity.id.equals(existing.id))) {
                // duplicate tax number partner has a different partner_id, warn the user
                Date  deadlineDate = FiscalConfig.croatiaDeadline;
                // With this setting false a duplicate is rejected outright; with it true the user
                // may confirm it once through the warning dialog.
                boolean allowGrace = ConfigStore.getBooleanOrDefault("use_unique_oib", false);
                if (!allowGrace) {
                    ViewUtil.showShortToastResource(R.string.toast_tax_number_already_used);
                    return false;
                } else if (!oib.equals(confirmedTaxNumber)) {
                    // If the warning is already showing, fail quietly rather than stacking a
                    // second dialog.
                    if (getParentFragmentManager().findFragmentByTag("tag_duplicate_tax_warning") != null) {
                        return false;
                    }

                    pendingTaxNumber = oib;

                    String pName = FormatUtils.join(" ", new String[] {
                            FormatUtils.trimToNull(existing.code),
                            FormatUtils.trimToNull(existing.name)
                    });
                    String message = getString(R.string.question_duplicate_tax_number_partner, pName);

                    YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(
                            getString(R.string.label_warning),
                            message);
                    dialog.negativeText = getString(R.string.dialog_no);
                    dialog.positiveText = getString(R.string.dialog_yes);
                    // The tag is what onPositive, onNegative and onCancelled match on. A Yes
                    // stores the number in confirmedTaxNumber, so the next isValid with the same
                    // number passes.
                    dialog.setTargetFragment(PartnerDetailFragment.this, 101);
                    dialog.show(getParentFragmentManager(), "tag_duplicate_tax_warning");
                    return false;
                }
            }
        }

        if (TextUtils.isEmpty(ViewUtil.getViewText(getView(), R.id.name))) {
            ViewUtil.showShortToastResource(R.string.toast_error_no_partner_name);
            return false;
        }

        if (ViewUtil.getViewText(getView(), R.id.name).length() > 200){
            ViewUtil.showShortToastResource(R.string.toast_error_partner_name_too_long);
            return false;
        }

        if (!TextUtils.isEmpty(ViewUtil.getViewText(getView(), R.id.first_name)) &&
                ViewUtil.getViewText(getView(), R.id.first_name).length() > 200){
            ViewUtil.showShortToastResource(R.string.toast_error_partner_first_name_too_long);
            return false;
        }

        if (!TextUtils.isEmpty(ViewUtil.getViewText(getView(), R.id.last_name)) &&
                ViewUtil.getViewText(getView(), R.id.last_name).length() > 200){
            ViewUtil.showShortToastResource(R.string.toast_error_partner_last_name_too_long);
            return false;
        }

        if (!TextUtils.isEmpty(ViewUtil.getViewText(getView(), R.id.street)) &&
                ViewUtil.getViewText(getView(), R.id.street).length() > 200){
            ViewUtil.showShortToastResource(R.string.toast_error_street_name_too_long);
            return false;
        }

        if (!TextUtils.isEmpty(ViewUtil.getViewText(getView(), R.id.street_num)) &&
                ViewUtil.getViewText(getView(), R.id.street_num).length() > 20){
            ViewUtil.showShortToastResource(R.string.toast_error_street_no_name_too_long);
            return false;
        }

        if (!TextUtils.isEmpty(ViewUtil.getViewText(getView(), R.id.zip_code)) &&
                ViewUtil.getViewText(getView(), R.id.zip_code).length() > 20){
            ViewUtil.showShortToastResource(R.string.toast_error_zip_code_too_long);
            return false;
        }

        if (!TextUtils.isEmpty(ViewUtil.getViewText(getView(), R.id.town)) &&
                ViewUtil.getViewText(getView(), R.id.town).length() > 200){
            ViewUtil.showShortToastResource(R.string.toast_error_town_too_long);
            return false;
        }

        // Text that does not parse is ignored here and passes; only a parsed value outside 0 to
        // 100 fails. For example, "120" fails, while "abc" passes this check.
        Double marget = null;
        View marginView = getView();
        if (marginView != null) {
            String margin = ViewUtil.getViewText(marginView, R.id.margin);
            if (!TextUtils.isEmpty(margin)) {
                try {
                    marget = Double.valueOf(margin);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        if (marget != null && (marget > 100 || marget < 0)) {
            ViewUtil.showShortToastResource(R.string.toast_discount_warning);
            return false;
        }

        return true;
    }

    /**
     * Finds the storage fragment by tag in the parent manager, or adds a new one. This lets
     * onPositive read the candidates later through the same tag.
     */
    public final SelectionStorage getStorage() {
        SelectionStorage storage = (SelectionStorage) getParentFragmentManager().findFragmentByTag("tag_storage");
        if (storage == null) {
            storage = new SelectionStorage();
            getParentFragmentManager().beginTransaction().add(storage, "tag_storage").commit();
        }

        return storage;
    }

    /**
     * Compares the spinner's user id, where null or 0 means none, with the stored clerk's user id.
     * Spinner 0 with no clerk gives false, spinner 5 with clerk user 5 gives false, and spinner 5
     * with no clerk gives true. It queries the database on each call and needs a non-null entity.
     */
    public final boolean isClerkChanged() {

        Long   clerkUserId      = ViewUtil.getEntityId(getView(), R.id.clerk_spinner, User.class);
        Clerk  clerkById        = entity.id == null ? null : Clerk.queryFirstByPartner(entity.id);
        Long   clerkIdFromClerk = clerkById == null ? null : clerkById.user_id;

        if (clerkUserId == null || clerkUserId == 0) {
            return clerkIdFromClerk != null;
        } else {
            return !clerkUserId.equals (clerkIdFromClerk);
        }
    }

    /**
     * A selected user updates the existing clerk, or creates one with a new clerk_uid, and commits
     * it. No selection (null or 0) deletes any existing clerk, so at most the first clerk per
     * partner is kept in step with the spinner.
     */
    public final void saveClerk() {
        Long  clerkUserId = ViewUtil.getEntityId(getView(), R.id.clerk_spinner, User.class);

        if (clerkUserId != null && clerkUserId == 0) {
            clerkUserId = null;
        }

        Clerk  clerk = entity.id == null ? null :  Clerk.queryFirstByPartner(entity.id);
        if (clerkUserId != null) {
            if (clerk == null) {
                clerk = new Clerk();
                clerk.clerk_uid = FormatUtils.generateUid();
            }
            clerk.partner_id = entity.id;
            clerk.user_id    = clerkUserId;
            clerk.saveAndCommit();
        } else if (clerk != null) {
            clerk.deleteAndCommit();
        }
    }

    /**
     * Needs network access, otherwise only a toast is shown. It reads the form fields and maps the
     * app country to a registry country code, then starts an async lookup. The callback is a
     * WeakReference to this fragment, so the pending request does not keep the fragment reachable.
     */
    public final void startVatLookup() {
        if (AppUtils.isNetworkOnline()) {
            if (!selectionPending) {
                selectionPending = true;

                String name    = ViewUtil.getViewText(getView(), R.id.name);
                String oibCode = ViewUtil.getViewText(getView(), R.id.oib);

                String street  = ViewUtil.getViewText(getView(), R.id.street);
                String city    = ViewUtil.getViewText(getView(), R.id.town);
                String zip     = ViewUtil.getViewText(getView(), R.id.zip_code);
                Country2 country2 = FiscalConfig.getCountry();
                // "HR" is used when no app country is set.
                String appCountry = "HR";
                if (country2 != null) {
                    // registry country code by the ordinal of the app country
                    switch (FiscalConfig.getCountry().ordinal()) {
                        case 0:
                            appCountry = "HR";
                            break;

                        case 1:
                            appCountry = "SI";
                            break;

                        case 2:
                            appCountry = "RS";
                            break;

                        case 3:
                            appCountry = "XK";
                            break;

                        default:
                            appCountry = "SI";
                            break;
                    }
                }

                MultiPurposeHolder compRegClient = new MultiPurposeHolder((byte) 0, 6);
                compRegClient.target   = "";
                compRegClient.timeout  = 60000;
                compRegClient.callback = new WeakReference<>(PartnerDetailFragment.this);
                // The later target and timeout assignments replace the earlier ones; the timeout
                // used is Math.max(15, 5) * 1000 = 15000 rather than 60000.
                compRegClient.target   = "https://registry.example/WSPrs/CompReg.asmx";
                compRegClient.timeout  = Math.max(15, 5) * 1000;
                try {
                    compRegClient.fetchCompRegUnitAsync(
                            oibCode,
                            name,
                            street,
                            zip,
                            city,
                            appCountry
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing the flag on failure lets the user start another lookup.
                    selectionPending = false;
                }
            }
        } else {
            ViewUtil.showShortToastResource(R.string.toast_no_internet_warning);
        }
    }

    /**
     * Copies the picked registry entry into the form, each value passed through trimToNull. The
     * VAT box is checked from the prefix in a Slovenia app and from the VAT code in any other app.
     */
    public final void applyRegistryResult(PartnerAddress selectedPartner) {
        ViewUtil.setViewText(getView(), R.id.name,     FormatUtils.trimToNull(selectedPartner.fullName));

        String selectedVatCode = selectedPartner.vatCode;
        String vatCodePrefix   = selectedPartner.vatCodePrefix;

        ViewUtil.setViewText(getView(), R.id.oibPrefix, FormatUtils.trimToNull(vatCodePrefix));
        ViewUtil.setViewText(getView(), R.id.oib,       FormatUtils.trimToNull(selectedVatCode));

        ViewUtil.setViewText(getView(), R.id.street,     FormatUtils.trimToNull(selectedPartner.street));
        ViewUtil.setViewText(getView(), R.id.street_num, FormatUtils.trimToNull(selectedPartner.houseNo));

        ViewUtil.setViewText(getView(), R.id.zip_code,   FormatUtils.trimToNull(selectedPartner.postCode));
        ViewUtil.setViewText(getView(), R.id.town,       FormatUtils.trimToNull(selectedPartner.post));

        boolean useVatCodePrefix = FiscalConfig.getCountry() == Country2.SLOVENIA;

        boolean isVat          = !(useVatCodePrefix ? FormatUtils.isBlank(vatCodePrefix) : FormatUtils.isBlank(selectedVatCode));
        ViewUtil.setCheckedState(getView(), R.id.is_vat, isVat);
    }

    public final void setupCountrySpinner(long defaultCountryId, View view) {
        // Countries come sorted by name. In a Montenegro app "ME" is moved to the top, and an
        // "unknown" entry with id 0 is then put above everything. The order becomes unknown, ME,
        // then the rest, and default id 0 selects unknown.
        ArrayList<Country> countries = Country.queryAllSortByName();

        Country noCountry = new Country();
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            Country us = Country.getByCode("ME");
            countries.remove(us);
            countries.add(0, us);
        }
        noCountry.id = 0l;
        noCountry.acCountry = getString(R.string.label_unknown);
        countries.add(0, noCountry);
        Country selectedCountry = defaultCountryId == 0 ? noCountry : Country.get(defaultCountryId);
        ViewUtil.populateListSpinner(view,
                R.id.country_spinner, getActivity(), countries, selectedCountry);
    }

    /**
     * The reverse of readPartnerFromView: it fills the form, starts the clerk load and the country
     * spinner, and applies GDPR masking. It does nothing for a null partner.
     */
    @Override
    public final void showEntity(Entity shown, View view) {
        Partner data = (Partner) shown;
        if (data != null) {
            ViewUtil.setViewText(view, R.id.name,          data.name);
            ViewUtil.setViewText(view, R.id.code,          data.code);
            ViewUtil.setViewText(view, R.id.fiscal_number, data.fiscal_number);
            ViewUtil.setCheckedState(view, R.id.is_active, data.is_active);

            ViewUtil.setViewText(view, R.id.first_name,    data.first_name);
            ViewUtil.setViewText(view, R.id.last_name,     data.last_name);

            ViewUtil.setViewText(view, R.id.street,        data.street);
            ViewUtil.setViewText(view, R.id.street_num,    data.street_num);
            ViewUtil.setViewText(view, R.id.zip_code,      data.zip_code);
            ViewUtil.setViewText(view, R.id.town,          data.town);
            ViewUtil.setCheckedState(view, R.id.is_vat,    data.is_vat);
            MoneyAmount margin = data.margin;
            // The stored fraction is shown as a percent, so 0.15 is shown as 15.
            ViewUtil.setDecimalText(view, R.id.margin, margin == null ? null : margin.multiply(MoneyAmount.ONE_HUNDRED));
            ViewUtil.setViewText(view, R.id.email,         data.email);

            // The registry search button appears only for a partner not yet stored.
            ViewUtil.setViewVisibility(view, R.id.buttonSearch, data.id == null ? View.VISIBLE : View.GONE);

            String oib = data.oib;
            // A value longer than two characters whose first two form a known VAT country code is
            // split. "SI12345678" shows "SI" as the prefix and "12345678" as the number; any other
            // value goes whole into the number field.
            if (oib != null && oib.length() > 2) {
                String possibleOibPrefix = data.oib.substring(0, 2);
                if (VatValidator.vatCountryCodes.contains(possibleOibPrefix)) {
                    ViewUtil.setViewText(view, R.id.oibPrefix, possibleOibPrefix);
                    ViewUtil.setViewText(view, R.id.oib, data.oib.substring(2, data.oib.length()).trim());
                } else {
                    ViewUtil.setViewText(view, R.id.oibPrefix, null);
                    ViewUtil.setViewText(view, R.id.oib, data.oib);
                }
            } else {
                ViewUtil.setViewText(view, R.id.oibPrefix, null);
                ViewUtil.setViewText(view, R.id.oib, data.oib);
            }

            Clerk clerk;
            long clerkUserId;
            if (data.id != null && (clerk = Clerk.queryFirstByPartner(data.id)) != null) {
                clerkUserId = clerk.user_id;
            } else {
                clerkUserId = 0l;
            }
            // A fresh id for each display, so results from earlier tasks can be told apart by
            // requestId.
            final int requestId = ++requestCounter;

            // The stored clerk's user id, or 0 when there is none, is passed as the id the task
            // looks up.
            PartnerClerkTask runnable = new PartnerClerkTask(PartnerDetailFragment.this, clerkUserId,
                    requestId,
                    view);
            taskRunner.executeIo(runnable);

            setupCountrySpinner(data.anCountryId != null ? data.anCountryId : 0l, view);

            // GDPR access
            User loggedUser = PrinterSession.getOrLoadUser();

            // Every field is unmasked first, so a redisplay, for example after the right-to-forget
            // erase, does not keep masks from an earlier call.
            ViewUtil.unmaskText(view, R.id.code);
            ViewUtil.unmaskText(view, R.id.fiscal_number);
            ViewUtil.unmaskText(view, R.id.first_name);
            ViewUtil.unmaskText(view, R.id.last_name);
            ViewUtil.unmaskText(view, R.id.street);
            ViewUtil.unmaskText(view, R.id.street_num);
            ViewUtil.unmaskText(view, R.id.zip_code);
            ViewUtil.unmaskText(view, R.id.town);
            ViewUtil.unmaskText(view, R.id.margin);
            ViewUtil.unmaskText(view, R.id.email);
            ViewUtil.unmaskText(view, R.id.oibPrefix);
            ViewUtil.unmaskText(view, R.id.oib);

            // Only stored partners that pass the GDPR check are affected: GDPR users see the data
            // and their access is logged, and everyone else sees the personal fields masked.
            if (entity.id != null && entity.checkGDPRPermission()) {
                if (loggedUser.is_gdpr) {
                    PartnerDataLog.createPartnerDataLog(loggedUser, entity);
                } else {
                    ViewUtil.maskText(view, R.id.code);
                    ViewUtil.maskText(view, R.id.fiscal_number);
                    ViewUtil.maskText(view, R.id.first_name);
                    ViewUtil.maskText(view, R.id.last_name);
                    ViewUtil.maskText(view, R.id.street);
                    ViewUtil.maskText(view, R.id.street_num);
                    ViewUtil.maskText(view, R.id.zip_code);
                    ViewUtil.maskText(view, R.id.town);
                    ViewUtil.maskText(view, R.id.margin);
                    ViewUtil.maskText(view, R.id.email);
                    ViewUtil.maskText(view, R.id.oibPrefix);
                    ViewUtil.maskText(view, R.id.oib);
                }
            }
        }
    }

    @Override
    public final void onPositive(DialogFragment picker) {
        // The selection branch ignores an index beyond the stored candidates, or an empty storage,
        // and only clears the lookup flag.
        if ("tag_partner_selection".equals(picker.getTag())) {
            selectionPending = false;
            int which              = ((SingleChoiceDialog) picker).selectedIndex;
            ArrayList<PartnerAddress> candidates = getStorage().items;
            if (candidates != null && candidates.size() > which) {
                PartnerAddress selectedPartner = candidates.get(which);

                applyRegistryResult(selectedPartner);
            }
        } else if ("tag_duplicate_tax_warning".equals(picker.getTag())) {
            // The pending number becomes confirmed before prepareUndo runs, so its isValid passes
            // the duplicate check. If the token is missing or not saved, the confirmation is
            // dropped and the next save asks again.
            confirmedTaxNumber = pendingTaxNumber;
            pendingTaxNumber   = null;

            UndoToken token = prepareUndo();
            if (token == null || !token.saved) {
                confirmedTaxNumber = null;
            } else {
                ViewUtil.showShortToastText(getString(R.string.toast_stored_prefix) + entity);
            }
        } else if ("tag_right_to_forget".equals(picker.getTag())) {
            Partner partner = this.entity;
            if (partner != null) {
                // The old code becomes the name, so the erased record keeps a non-personal label;
                // code must be read here before the next line clears it.
                partner.name = partner.code;
                partner.code = null;
                partner.fiscal_number = null;
                partner.is_active = false;

                partner.first_name = null;
                partner.last_name = null;

                partner.street = null;
                partner.street_num = null;
                partner.zip_code = null;
                partner.town = null;

                partner.margin = null;
                partner.email = null;

                partner.anCountryId = null;

                partner.oib = null;

                // This flag hides the normal menu and disables every input once the view is
                // rebuilt.
                partner.right_to_forget = true;

                partner.saveAndCommit();

                // After the removal commits, the partner log fragments are removed as well.
                // The manager is taken first: once removed, the fragment has none when the commit runs.
                androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
                manager.beginTransaction().remove(this).runOnCommit(() -> {
                    DetailFragment.PartnerLogListFragment.removeAllLogFragment(manager);
                }).commit();

                // Redisplays the erased partner so the form shows the cleared values.
                showEntity(partner, getView());
            }
        }
    }

    @Override
    public final void onCancelled(DialogFragment picker) {
        if ("tag_partner_selection".equals(picker.getTag())) {
            selectionPending = false;
        } else if ("tag_duplicate_tax_warning".equals(picker.getTag())) {
            pendingTaxNumber   = null;
            confirmedTaxNumber = null;
        }
    }

    @Override
    public final void onNegative(DialogFragment picker) {
        if ("tag_partner_selection".equals(picker.getTag())) {
            selectionPending = false;
        } else if ("tag_duplicate_tax_warning".equals(picker.getTag())) {
            pendingTaxNumber   = null;
            confirmedTaxNumber = null;
        }
    }

    @Override
    public final boolean hasWriteRights() {
        return PrinterSession.hasPermission2(SecurityArea.PARTNER);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!entity.right_to_forget) {
            super.onCreateOptionsMenu(menu, inflater);
        }

        if (!entity.right_to_forget
                && entity.checkGDPRPermission() && PrinterSession.getOrLoadUser().is_gdpr
                && entity.id != null && entity.code != null) {
            menu.add(Menu.NONE, 10, 2, R.string.menu_delete)
                    .setIcon(R.drawable.ic_trash)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.log(3, "PartnerDetailFragment", "onCreateView");

        View         rootView = inflater.inflate(R.layout.fragment_partner_detail, container, false);

        if (savedInstanceState == null) {
            showEntity(entity, rootView);
        } else {
            // These keys match onSaveInstanceState, where 0 means nothing was selected.
            final long  clerkId     = savedInstanceState.getLong("clerk_spinner",   0);
            final int   requestId   = ++requestCounter;

            PartnerClerkTask runnable = new PartnerClerkTask(PartnerDetailFragment.this, clerkId, requestId, rootView);
            taskRunner.executeIo(runnable);
            long        countryId   = savedInstanceState.getLong("country_spinner", 0);
            setupCountrySpinner(countryId, rootView);
        }

        ViewUtil.setViewVisibility(rootView, R.id.buttonSearch, entity.id == null ? View.VISIBLE : View.GONE);

        if (!PrinterSession.hasPermission2(SecurityArea.PARTNER)) {
            // Disable tree using the root group
            ViewUtil.disableViewTree(rootView, 0);
        }

        View buttonSearch = rootView.findViewById(R.id.buttonSearch);
        buttonSearch.setOnClickListener(new ClickDispatcher(this, 28) );

        if (entity.right_to_forget) {
            ViewUtil.setViewEnabled(rootView, R.id.name, false);
            ViewUtil.setViewEnabled(rootView, R.id.code, false);
            ViewUtil.setViewEnabled(rootView, R.id.fiscal_number, false);
            ViewUtil.setViewEnabled(rootView, R.id.first_name, false);
            ViewUtil.setViewEnabled(rootView, R.id.last_name, false);
            ViewUtil.setViewEnabled(rootView, R.id.street, false);
            ViewUtil.setViewEnabled(rootView, R.id.street_num, false);
            ViewUtil.setViewEnabled(rootView, R.id.zip_code, false);
            ViewUtil.setViewEnabled(rootView, R.id.town, false);
            ViewUtil.setViewEnabled(rootView, R.id.margin, false);
            ViewUtil.setViewEnabled(rootView, R.id.email, false);
            ViewUtil.setViewEnabled(rootView, R.id.oibPrefix, false);
            ViewUtil.setViewEnabled(rootView, R.id.oib, false);
            ViewUtil.setViewEnabled(rootView, R.id.is_active, false);
            ViewUtil.setViewEnabled(rootView, R.id.is_vat, false);
            ViewUtil.setViewEnabled(rootView, R.id.clerk_spinner, false);
            ViewUtil.setViewEnabled(rootView, R.id.country_spinner, false);
        }

        return rootView;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != 10) {
            return super.onOptionsItemSelected(menuItem);
        }

        YesNoDialogFragment dialog = YesNoDialogFragment
                .newInstance(getString(R.string.label_right_to_forget_partner),
                getString(R.string.label_right_to_forget_partner_detail));
        dialog.setTargetFragment(PartnerDetailFragment.this, 101);
        dialog.show(getParentFragmentManager(), "tag_right_to_forget");

        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        DialogFragment progressDialog = (DialogFragment) getParentFragmentManager().findFragmentByTag("tag_progress");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        Long countryId = ViewUtil.getEntityId(getView(), R.id.country_spinner, Country.class);
        Long clerkUserId = ViewUtil.getEntityId(getView(), R.id.clerk_spinner, User.class);
        savedInstanceState.putLong("country_spinner", countryId == null ? 0l : countryId);
        savedInstanceState.putLong("clerk_spinner", clerkUserId == null ? 0l : clerkUserId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null && getArguments() != null && getArguments().containsKey("search")) {
            startVatLookup();
        }
    }

    /**
     * Holds the registry candidates; onPositive picks from this list by the dialog's
     * selectedIndex, so its order must match the choices shown.
     */
    public static class SelectionStorage extends TagStorageFragment {
        public ArrayList<PartnerAddress> items;
    }
}
