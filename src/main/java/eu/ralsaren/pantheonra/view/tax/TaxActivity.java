/*
 * Lists tax records in the shared entity list-and-detail screen and supplies the pieces that
 * screen asks its subclasses for: the intent extra key, a RecyclerView adapter, a detail fragment,
 * loading by id, creating a blank record and scanner search. The base class owns the entities list
 * and the selection logic, and this class forwards selection and pending-action calls to the
 * adapter it built in setupList. isModuleEnabled reports true only when the tax permission is
 * granted and the "is_master_device" flag is set.
 */
package eu.ralsaren.pantheonra.view.tax;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.QueryHelpers;

import app.detail.BaseEntityActivity;
import app.detail.DetailFragment;
import app.detail.EntityAdapter;
import app.detail.EntityClickListener;
import app.enums.TaxType;
import app.orders.ConfigurableListAdapter;
import app.print.PrinterSession;
import app.tax.TaxDetailFragment;
import app.util.FormatUtils;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Tax;

import licensing.SecurityArea;

import registry.WizardLoader;

public class TaxActivity extends BaseEntityActivity
        implements EntityClickListener {

    public EntityAdapter adapter;

    @Override
    public final String getIdExtraKey() { return "tax_id"; }

    @Override
    public final void onEntityClick(int index, Entity entity) {
        Tax r = (Tax) entity;
        selectEntityAt(index);
    }

    @Override
    public final boolean isModuleEnabled() {
        return PrinterSession.hasPermission2(SecurityArea.TAX) && QueryHelpers.H("is_master_device");
    }

    @Override
    public final SecurityArea getSecurityArea() { return SecurityArea.TAX; }

    @Override
    public final void setupList(RecyclerView rv) {
        // The adapter is given the base class's entities list and this activity as click listener,
        // so taps come back through onEntityClick.
        adapter = new EntityAdapter(entities, this, null);
        rv.setAdapter(adapter);
        // Item animations are turned off, so selection changes redraw rows directly.
        rv.setItemAnimator(null);
        ConfigurableListAdapter.addDivider(rv);
    }

    @Override
    public final void selectPosition(int pos) {
        // The null check covers calls that arrive before setupList has created the adapter.
        if (adapter != null) adapter.setSelectedPosition(pos);
    }

    @Override
    public final void clearPendingAction() {
        if (adapter != null) adapter.postAction(null);
    }

    @Override
    public final Entity loadEntity(Long id) {
        // Unboxing means a null id throws NullPointerException here.
        return Tax.get(id.longValue());
    }

    @Override
    public final void searchEntities(String scanned) {
        new WizardLoader(this, (FragmentActivity) this, 1).executeOnIoPool(new String[]{scanned});
    }

    @Override
    public final DetailFragment getDetailFragment(boolean create) {
        // The fragment is found by tag, so an existing one is reused, for example after the
        // activity is recreated; with create false and none present the result is null.
        TaxDetailFragment f = (TaxDetailFragment) getSupportFragmentManager().findFragmentByTag("detail_fragment");
        if (f == null && create) {
            f = new TaxDetailFragment();
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.add(si.a1.blagajna.R.id.detail_container, f, "detail_fragment");
            // commit() only schedules the transaction, so the fragment is returned before it is
            // attached.
            tx.commit();
        }
        return f;
    }

    @Override
    public final Entity createEntity() {
        Tax r = new Tax();
        // A new record gets a fresh uid and, when TaxType has constants, the first declared one as
        // its type.
        r.tax_uid = FormatUtils.generateUid();
        TaxType[] types = TaxType.values();
        if (types != null && types.length > 0) r.tax_type = types[0];
        return r;
    }

    @Override
    public final void onEntityChanged(Object entity) {
        Tax r = (Tax) entity;
    }
}
