/*
 * Lists tax groups in the shared entity list-and-detail screen, filling in the hooks the base
 * activity calls: the "tax_group_id" extra key, the RecyclerView adapter, the detail fragment,
 * lookup by id, creation of a blank group and scanner search. The base class holds the entities
 * list and decides what to select, and this class passes selection and pending-action calls on to
 * the adapter built in setupList. isModuleEnabled reports true only when the tax group permission
 * is granted and the "is_master_device" flag is set.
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
import app.orders.ConfigurableListAdapter;
import app.print.PrinterSession;
import app.tax.TaxGroupDetailFragment;
import app.util.FormatUtils;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.TaxGroup;

import licensing.SecurityArea;

import registry.WizardLoader;

public class TaxGroupActivity extends BaseEntityActivity
        implements EntityClickListener {

    public EntityAdapter adapter;

    @Override
    public final String getIdExtraKey() { return "tax_group_id"; }

    @Override
    public final void onEntityClick(int index, Entity entity) {
        TaxGroup r = (TaxGroup) entity;
        selectEntityAt(index);
    }

    @Override
    public final boolean isModuleEnabled() {
        return PrinterSession.hasPermission2(SecurityArea.TAX_GROUP) && QueryHelpers.H("is_master_device");
    }

    @Override
    public final SecurityArea getSecurityArea() { return SecurityArea.TAX_GROUP; }

    @Override
    public final void setupList(RecyclerView rv) {
        // The list shares the base class's entities list and routes taps back to onEntityClick,
        // which moves the selection to the tapped index.
        adapter = new EntityAdapter(entities, this, null);
        rv.setAdapter(adapter);
        rv.setItemAnimator(null);
        ConfigurableListAdapter.addDivider(rv);
    }

    @Override
    public final void selectPosition(int pos) {
        // Does nothing while no adapter exists, that is before setupList has run.
        if (adapter != null) adapter.setSelectedPosition(pos);
    }

    @Override
    public final void clearPendingAction() {
        if (adapter != null) adapter.postAction(null);
    }

    @Override
    public final Entity loadEntity(Long id) {
        // A null id fails on unboxing with NullPointerException.
        return TaxGroup.get(id.longValue());
    }

    @Override
    public final void searchEntities(String scanned) {
        // The scanned text is handed to a WizardLoader on the IO pool, with this activity as both
        // listener and fragment host.
        new WizardLoader(this, (FragmentActivity) this, 2).executeOnIoPool(new String[]{scanned});
    }

    @Override
    public final DetailFragment getDetailFragment(boolean create) {
        // Reuses any fragment already tagged "detail_fragment"; only when none exists and create
        // is true is a new one added to detail_container.
        TaxGroupDetailFragment f = (TaxGroupDetailFragment) getSupportFragmentManager().findFragmentByTag("detail_fragment");
        if (f == null && create) {
            f = new TaxGroupDetailFragment();
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.add(si.a1.blagajna.R.id.detail_container, f, "detail_fragment");
            // The commit runs later, so the fragment returned here is not yet attached.
            tx.commit();
        }
        return f;
    }

    @Override
    public final Entity createEntity() {
        TaxGroup r = new TaxGroup();
        // New groups only get a fresh uid; other fields keep their defaults.
        r.tax_group_uid = FormatUtils.generateUid();
        return r;
    }

    @Override
    public final void onEntityChanged(Object entity) {
        TaxGroup r = (TaxGroup) entity;
    }
}
