/*
 * Product category screen on the shared entity list and detail base. It names the PRODUCT_CATEGORY
 * area and the "product_category_id" extra key, loads categories by id, creates new ones with only
 * a generated uid, and places a ProductCategoryDetailFragment in detail_container. The module is
 * on only when the area's permission holds and "is_master_device" holds. Searches use a
 * WizardLoader with code 11. List clicks select by position through an EntityAdapter over the base
 * entities list.
 */
package eu.ralsaren.pantheonra.view.product;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.detail.BaseEntityActivity;
import app.detail.DetailFragment;
import app.detail.EntityAdapter;
import app.detail.EntityClickListener;
import app.orders.ConfigurableListAdapter;
import app.print.PrinterSession;
import app.product3.ProductCategoryDetailFragment;
import app.util.FormatUtils;
import licensing.SecurityArea;
import registry.WizardLoader;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.ProductCategory;

import si.a1.blagajna.R;

public class ProductCategoryActivity extends BaseEntityActivity implements EntityClickListener {

    public static final int NONE = 0;

    public EntityAdapter adapter;

    @Override
    public final boolean isModuleEnabled() {
        // Both conditions must hold. The permission is checked first, and the device flag is read
        // only when the permission passes.
        return PrinterSession.hasPermission2(SecurityArea.PRODUCT_CATEGORY)
                && QueryHelpers.H("is_master_device");
    }

    @Override
    public final SecurityArea getSecurityArea() {
        return SecurityArea.PRODUCT_CATEGORY;
    }

    @Override
    public final Entity loadEntity(Long id) {
        return ProductCategory.get(id);
    }
    
    @Override
    public final String getIdExtraKey() {
        return "product_category_id";
    }

    @Override
    public final DetailFragment getDetailFragment(boolean create) {
        // The lookup by tag reuses a fragment that the fragment manager keeps across recreation.
        // The result is null when no fragment exists and create is false.
        DetailFragment frag = (ProductCategoryDetailFragment) getSupportFragmentManager().findFragmentByTag("detail_fragment");
        if (frag == null && create) {
            frag = new ProductCategoryDetailFragment();
            FragmentManager ft = getSupportFragmentManager();
            FragmentTransaction transaction = ft.beginTransaction();
            transaction.replace(R.id.detail_container, frag, "detail_fragment");
            // commit runs asynchronously, so the returned fragment may not be attached yet when
            // the caller gets it.
            transaction.commit();
        }
        return frag;
    }

    @Override
    public final Entity createEntity() {
        ProductCategory group = new ProductCategory();
        // Only the uid is set before the new category is returned.
        group.product_category_uid = FormatUtils.generateUid();
        return group;
    }

    @Override
    public final void onEntityChanged(Object entity) {
        ProductCategory group = (ProductCategory) entity;
    }

    @Override
    public final void onEntityClick(int position, Entity entity) {
        ProductCategory category = (ProductCategory) entity;
        // Selection goes by position; the cast entity is not used.
        selectEntityAt(position);
    }

    @Override
    public final void searchEntities(String query) {
        // Unlike the payment type screen, this loader is started with execute.
        new WizardLoader(this, (FragmentActivity) this, 11).execute(new String[]{query});
    }

    @Override
    public final void clearPendingAction() {
        // The adapter is null before setupList runs, so the call is skipped then.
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
        // The adapter is given the base class's entities list and this activity, which implements
        // EntityClickListener.
        adapter = new EntityAdapter(entities, this, null);
        list.setAdapter(adapter);
        // Changes to rows are drawn without animation.
        list.setItemAnimator(null);
        ConfigurableListAdapter.addDivider(list);
    }
}
