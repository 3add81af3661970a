/*
 * Lists measures, shows one measure in a detail fragment and creates new ones, filling the hooks
 * that BaseEntityActivity calls. Searches are handed to a WizardLoader, and single records are
 * loaded by id through Measure.get. The list adapter is built in setupList and kept in a field.
 * The pending-action and selection callbacks only take effect once that field is set. The module
 * opens only when the MEASURE permission check passes and the second flag check also passes.
 */
package eu.ralsaren.pantheonra.view.measure;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.QueryHelpers;

import app.detail.BaseEntityActivity;
import app.detail.DetailFragment;
import app.detail.EntityAdapter;
import app.detail.EntityClickListener;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Measure;

import licensing.SecurityArea;

import app.measure.MeasureDetailFragment;

import app.orders.ConfigurableListAdapter;

import app.print.PrinterSession;

import registry.WizardLoader;

import si.a1.blagajna.R;

import app.util.FormatUtils;

public class MeasureActivity extends BaseEntityActivity implements EntityClickListener {

    public EntityAdapter adapter;

    @Override
    public final void searchEntities(String queryText) {
        // The query goes to a WizardLoader as a one-element array, with this activity given as
        // both context and callback.
        new WizardLoader(this, this, 5).execute(new String[]{queryText});
    }

    @Override
    public final Entity loadEntity(Long entityId) {
        // The id is unboxed with longValue, so a null id throws NullPointerException before any
        // lookup.
        return Measure.get(entityId.longValue());
    }

    @Override
    public final String getIdExtraKey() {
        return "measure_id";
    }

    @Override
    public final DetailFragment getDetailFragment(boolean createIfMissing) {
        // The fragment is added under the same "detail_fragment" tag it is looked up by, so later
        // calls find it. If it is missing and createIfMissing is false, the result is null.
        // commit() is asynchronous, so the new fragment may not be attached when this method
        // returns.
        MeasureDetailFragment result = (MeasureDetailFragment) getSupportFragmentManager().findFragmentByTag("detail_fragment");
        if (result == null && createIfMissing) {
            result = new MeasureDetailFragment();
            FragmentManager fragmentTransaction = getSupportFragmentManager();
            fragmentTransaction.getClass();
            FragmentTransaction backStateName = fragmentTransaction.beginTransaction();
            backStateName.replace(R.id.detail_container, result, "detail_fragment");
            backStateName.commit();
        }
        return result;
    }

    @Override
    public final Entity createEntity() {
        Measure measure = new Measure();
        // Each new measure gets a fresh uid at creation, before it is saved.
        measure.measure_uid = FormatUtils.generateUid();
        return measure;
    }

    @Override
    public final void onEntityChanged(Object entity) {
        Measure entity2 = (Measure) entity;
    }

    @Override
    public final boolean isModuleEnabled() {
        // Both checks must be true; if the permission check fails, the flag lookup is skipped.
        return PrinterSession.hasPermission2(SecurityArea.MEASURE) && QueryHelpers.H("is_master_device");
    }

    @Override
    public final SecurityArea getSecurityArea() {
        return SecurityArea.MEASURE;
    }

    @Override
    public final void onEntityClick(int position, Entity entity) {
        Measure product = (Measure) entity;
        // Selection is driven by list position; the cast entity itself is not used for it.
        selectEntityAt(position);
    }

    @Override
    public final void clearPendingAction() {
        if (this.adapter != null) {
            this.adapter.postAction(null);
        }
    }

    @Override
    public final void selectPosition(int newPosition) {
        if (this.adapter != null) {
            this.adapter.setSelectedPosition(newPosition);
        }
    }

    @Override
    public final void setupList(RecyclerView recyclerView) {
        EntityAdapter entityAdapter = new EntityAdapter(this.entities, this, null);
        // The adapter is kept in a field so clearPendingAction and selectPosition can
        // reach it. Before this runs, both do nothing.
        this.adapter = entityAdapter;
        recyclerView.setAdapter(entityAdapter);
        recyclerView.setItemAnimator(null);
        ConfigurableListAdapter.addDivider(recyclerView);
    }
}
