/*
 * Payment type screen on the shared entity list and detail base. It names the PAYMENT_TYPE area
 * and the "payment_type_id" extra key, loads types by id, creates new ones with only a generated
 * uid, and places a PaymentTypeDetailFragment in detail_container. Searches go through a
 * WizardLoader with code 8 on its IO pool. List clicks and selection go through an EntityAdapter
 * over the base entities list.
 */
package eu.ralsaren.pantheonra.view.paymenttype;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.detail.BaseEntityActivity;
import app.detail.DetailFragment;
import app.detail.EntityAdapter;
import app.detail.EntityClickListener;
import app.orders.ConfigurableListAdapter;
import app.paymenttype.PaymentTypeDetailFragment;
import app.print.PrinterSession;
import app.util.FormatUtils;
import licensing.SecurityArea;
import registry.WizardLoader;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.PaymentType;

import si.a1.blagajna.R;

public class PaymentTypeActivity extends BaseEntityActivity implements EntityClickListener {

    public static final int NONE = 0;

    public EntityAdapter adapter;

    @Override
    public final boolean isModuleEnabled() {
        // Both the area permission and the "is_master_device" check must pass. The device flag is
        // read only when the permission holds.
        return PrinterSession.hasPermission2(SecurityArea.PAYMENT_TYPE)
                && QueryHelpers.H("is_master_device");
    }

    @Override
    public final SecurityArea getSecurityArea() {
        return SecurityArea.PAYMENT_TYPE;
    }

    @Override
    public final Entity loadEntity(Long id) {
        return PaymentType.get(id);
    }
    
    @Override
    public final String getIdExtraKey() {
        return "payment_type_id";
    }
    
    @Override
    public final DetailFragment getDetailFragment(boolean create) {
        // A fragment already tagged "detail_fragment", such as one restored after recreation, is
        // reused. The result is null when none exists and create is false.
        DetailFragment frag = (PaymentTypeDetailFragment) getSupportFragmentManager().findFragmentByTag("detail_fragment");
        if (frag == null && create) {
            frag = new PaymentTypeDetailFragment();
            FragmentManager ft = getSupportFragmentManager();
            FragmentTransaction transaction = ft.beginTransaction();
            transaction.replace(R.id.detail_container, frag, "detail_fragment");
            transaction.commit();
        }
        return frag;
    }

    @Override
    public final Entity createEntity() {
        // Unlike partners and products, no active flag is set; only the uid is filled in.
        PaymentType type = new PaymentType();
        type.payment_type_uid = FormatUtils.generateUid();
        return type;
    }

    @Override
    public final void onEntityChanged(Object entity) {
        PaymentType type = (PaymentType) entity;

    }

    @Override
    public final void onEntityClick(int position, Entity entity) {
        PaymentType payment = (PaymentType) entity;
        selectEntityAt(position);
    }

    @Override
    public final void searchEntities(String query) {
        // Unlike the category screen, which calls execute, this loader is started with
        // executeOnIoPool.
        new WizardLoader(this, (FragmentActivity) this, 8).executeOnIoPool(new String[]{query});
    }

    @Override
    public final void clearPendingAction() {
        // The adapter is null until setupList runs, so early calls do nothing.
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
        // No third argument is passed here, unlike in the partner list.
        adapter = new EntityAdapter(entities, this, null);
        list.setAdapter(adapter);
        list.setItemAnimator(null);
        ConfigurableListAdapter.addDivider(list);
    }

}
