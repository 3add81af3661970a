package eu.ralsaren.pantheonra.view.measure;

import androidx.fragment.app.a_2;
import androidx.fragment.app.v0_2;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.d_2;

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

    public EntityAdapter listAdapter;

    @Override
    public final void searchEntities(String queryText) {
        new WizardLoader(this, this, 5).load(new String[]{queryText});
    }

    @Override
    public final Entity loadEntity(Long entityId) {
        return Measure.get(entityId.longValue());
    }

    @Override
    public final String getIdExtraKey() {
        return "measure_id";
    }

    @Override
    public final DetailFragment getDetailFragment(boolean createIfMissing) {
        // An existing detail fragment is found again by its "detail_fragment" tag, so the tag here
        // must match the one used when adding it. A new one is created only when createIfMissing
        // is set; otherwise this can return null.
        MeasureDetailFragment result = (MeasureDetailFragment) T().B("detail_fragment");
        if (result == null && createIfMissing) {
            result = new MeasureDetailFragment();
            v0_2 fragmentTransaction = T();
            fragmentTransaction.getClass();
            a_2 backStateName = new a_2(fragmentTransaction);
            backStateName.d(R.id.detail_container, result, "detail_fragment");
            backStateName.f(false);
        }
        return result;
    }

    @Override
    public final Entity createEntity() {
        Measure measure = new Measure();
        // Every new measure gets a fresh uid before it is ever saved.
        measure.measure_uid = FormatUtils.generateUid();
        return measure;
    }

    @Override
    public final void onEntityLoaded(Object entity) {
        Measure entity2 = (Measure) entity;
    }

    @Override
    public final boolean hasWriteRights() {
        // Write access needs both the measure permission and the "is_master_device" flag; if
        // either is missing, the screen is read-only.
        return PrinterSession.hasPermission2(SecurityArea.MEASURE) && d_2.H("is_master_device");
    }

    @Override
    public final SecurityArea getSecurityArea() {
        return SecurityArea.MEASURE;
    }

    @Override
    public final void onEntityClick(int position, Entity entity) {
        Measure product = (Measure) entity;
        selectPosition(position);
    }

    @Override
    public final void clearPendingAction() {
        if (this.listAdapter != null) {
            this.listAdapter.postAction(null);
        }
    }

    @Override
    public final void onSelectedPositionChanged(int newPosition) {
        if (this.listAdapter != null) {
            this.listAdapter.setSelectedPosition(newPosition);
        }
    }

    @Override
    public final void setupRecyclerView(RecyclerView recyclerView) {
        EntityAdapter entityAdapter = new EntityAdapter(this.entities, this, null);
        // The adapter is kept in a field so clearPendingAction and onSelectedPositionChanged can
        // reach it. Before this runs, both do nothing.
        this.listAdapter = entityAdapter;
        recyclerView.setAdapter(entityAdapter);
        recyclerView.setItemAnimator(null);
        ConfigurableListAdapter.addDivider(recyclerView);
    }
}
