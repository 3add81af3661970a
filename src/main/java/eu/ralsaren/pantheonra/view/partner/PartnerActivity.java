/*
 * Partner screen on the shared entity list and detail base. It supplies the PARTNER security area
 * and the "partner_id" extra key, loads partners by id, creates new active partners with a
 * generated uid, and places a PartnerDetailFragment in detail_container. Searches run through a
 * WizardLoader with code 7 and are limited with "tag_only_active" when the activity was started
 * for a result. When launched by launchRegister, the screen first asks for a tax number on a
 * numpad. onPositive then returns an existing partner with that number, opens a new partner when
 * the number validates for the configured country, or else puts the number into the search field.
 */
package eu.ralsaren.pantheonra.view.partner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.asynctask.AsyncTask;
import app.config.FiscalConfig;
import app.detail.BaseEntityActivity;
import app.detail.DetailFragment;
import app.detail.EntityAdapter;
import app.detail.EntityClickListener;
import app.dialog.NumpadDialogFragment;
import app.dialog.YesNoDialogListener;
import app.orders.ConfigurableListAdapter;
import app.partner.PartnerDetailFragment;
import app.print.PrinterSession;
import app.util.FormatUtils;
import app.util.ViewUtil;
import app.vat.VatValidator;
import androidx.activity.result.ActivityResultLauncher;
import licensing.SecurityArea;
import registry.WizardLoader;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Partner;

import si.a1.blagajna.R;

public class PartnerActivity extends BaseEntityActivity implements YesNoDialogListener, EntityClickListener {

    public static final int NONE = 0;

    public EntityAdapter adapter;

    /**
     * Starts this screen in register mode; onCreate checks for the "register" extra. If a partner
     * with the entered number already exists, its id comes back to the launcher under "result"
     * with RESULT_OK.
     */
    public static void launchRegister(ActivityResultLauncher launcher, Context context) {
        Intent i = new Intent(context, PartnerActivity.class);
        i.putExtra("register", true);
        launcher.launch(i);
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without PARTNER permission the screen closes before its own setup is done.
        if (!ViewUtil.checkPermission(SecurityArea.PARTNER)) {
            finish();
            return;
        }

        // The numpad appears only on a first start, because savedInstanceState is non-null after
        // recreation. Only the presence of the key matters, not its boolean value.
        if (savedInstanceState == null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("register")) {
            String taxNumberLabel = getString(R.string.label_tax_number);
            NumpadDialogFragment dlg = new NumpadDialogFragment();
            Bundle args = new Bundle();
            // The dialog is asked for no decimal key, and onPositive recognises it by the tag
            // "tag_oib".
            args.putBoolean("show_decimal", false);
            if (taxNumberLabel != null)
                args.putString("hint", taxNumberLabel);
            dlg.setArguments(args);
            dlg.show(getSupportFragmentManager(), "tag_oib");
        }
    }

    @Override
    public final boolean isModuleEnabled() {
        // Whether the module is enabled follows PrinterSession.hasPermission2 for the PARTNER
        // area, separately from the checkPermission gate in onCreate.
        return PrinterSession.hasPermission2(SecurityArea.PARTNER);
    }

    @Override
    public final void onPositive(DialogFragment dlg) {
        if ("tag_oib".equals(dlg.getTag())) {
            String oib = ((NumpadDialogFragment) dlg).getDisplayText();
            // An empty entry does nothing and leaves the screen open.
            if (!TextUtils.isEmpty(oib)) {
                // If a partner with this number is already stored, the screen ends at once with
                // that partner's id as the result, so no duplicate is created.
                Entity existing = Partner.getPartnerByOib(oib);
                if (existing != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("result", existing.id);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    return;
                }

                // The check uses the country from FiscalConfig, so the same digits can pass in one
                // setup and fail in another.
                VatValidator validator = new VatValidator(FiscalConfig.getCountry());
                // A valid number creates a new active partner with a fresh uid, adds it, selects
                // it and opens it; an invalid one is only put into searchField.
                if (validator.isValid(oib)) {
                    invalidateOptionsMenu();
                    searchField.setEnabled(false);
                    Partner partner = new Partner();
                    partner.partner_uid = FormatUtils.generateUid();
                    partner.is_active = true;
                    partner.oib = oib;
                    entities.add(partner);
                    if (adapter != null) {
                        adapter.postAction(null);
                    } else {
                        clearPendingAction();
                    }
                    // Selection is set before the detail fragment gets the partner and before
                    // showEntity runs.
                    currentEntity = partner;
                    ((PartnerDetailFragment) getDetailFragment(true)).setEntity(partner, true, false);
                    showEntity(currentEntity, false);
                } else {
                    searchField.setText(oib);
                }
            }
        }
    }

    @Override
    public final SecurityArea getSecurityArea() {
        return SecurityArea.PARTNER;
    }

    @Override
    public final Entity loadEntity(Long id) {
        return Partner.get(id);
    }
    
    @Override
    public final String getIdExtraKey() {
        return "partner_id";
    }

    @Override
    public final DetailFragment getDetailFragment(boolean create) {
        // The options menu is rebuilt on every lookup, including plain queries with create set to
        // false.
        invalidateOptionsMenu();
        // The lookup by the tag "detail_fragment" reuses a fragment that the fragment manager
        // keeps across recreation, instead of stacking a new one.
        DetailFragment frag = (PartnerDetailFragment) getSupportFragmentManager().findFragmentByTag("detail_fragment");
        if (frag == null && create) {
            frag = new PartnerDetailFragment();
            FragmentManager ft = getSupportFragmentManager();
            FragmentTransaction transaction = ft.beginTransaction();
            transaction.replace(R.id.detail_container, frag, "detail_fragment");
            transaction.commit();
        }
        // Null when no fragment exists and create is false.
        return frag;
    }

    @Override
    public final Entity createEntity() {
        // createEntity and the register flow in onPositive set up a new partner the same way: a
        // fresh uid and the active flag.
        Partner partner = new Partner();
        partner.partner_uid = FormatUtils.generateUid();
        partner.is_active = true;
        return partner;
    }

    @Override
    public final void onEntityChanged(Object entity) {
        Partner partner = (Partner) entity;

    }

    @Override
    public final void onCancelled(DialogFragment dlg) {
    }

    @Override
    public final void onNegative(DialogFragment dlg) {
    }

    @Override
    public final void onEntityClick(int position, Entity entity) {
        Partner partner = (Partner) entity;
        // Selection goes by position alone; the cast entity is not used.
        selectEntityAt(position);
    }

    @Override
    public final void searchEntities(String query) {
        AsyncTask loader = new WizardLoader(this, (FragmentActivity) this, 7);
        // getCallingActivity is non-null only when the screen was started for a result, as
        // launchRegister does, so such callers search only active partners.
        if (getCallingActivity() != null)
            loader.execute(new String[]{query, "tag_only_active"});
        else
            loader.execute(new String[]{query, null});
    }

    @Override
    public final void clearPendingAction() {
        // The adapter exists only after setupList has run, so earlier calls are skipped.
        if (adapter != null)
            adapter.postAction(null);
    }

    @Override
    public final void selectPosition(int pos) {
        if (adapter != null)
            adapter.setSelectedPosition(pos);
    }

    @Override
    public final void setupList(RecyclerView list) {
        // The adapter is given the base class's entities list, the same list that onPositive adds
        // new partners to.
        adapter = new EntityAdapter(entities, this,new org.apache.xml.security.stax.ext.ErrorsAndCallbacks(10));
        list.setAdapter(adapter);
        list.setItemAnimator(null);
        ConfigurableListAdapter.addDivider(list);
    }
}
