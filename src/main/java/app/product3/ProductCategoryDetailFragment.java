/*
 * Backs the detail form for a product category, keeping its name and code fields in step with the
 * entity held by DetailFragment. showEntity and onCreateView copy entity values into the form,
 * applyFields copies them back, isValid blocks a blank or already used name, and isEditable
 * compares the form with the entity. Editing needs both the PRODUCT_CATEGORY permission and the
 * "is_master_device" check; without them no New or save/cancel items are added and the inflated
 * view tree is disabled.
 */
package app.product3;

import app.detail.DetailFragment;
import app.print.PrinterSession;
import app.util.FormatUtils;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.monitor.Log;

import licensing.SecurityArea;

import java.text.DecimalFormat;

import si.a1.blagajna.R;

public class ProductCategoryDetailFragment extends DetailFragment<ProductCategory> {
    @Override
    public final boolean isEditable() {
        if (this.entity == null) {
            Log.log(3, "ProductCategoryDetailFragment", "no change");
            return false;
        } else if (this.entity.id == null) {
            Log.log(3, "ProductCategoryDetailFragment", "dirty new: " + this.entity);
            return true;
        } else {
            boolean isDirty;
            ProductCategory editPC = new ProductCategory();
            android.view.View view= getView();
            editPC.name = ViewUtil.getViewText(view, R.id.name);
            editPC.code = ViewUtil.getViewText(view, R.id.code);
            // Copying id and uid from the entity stops fields the form cannot edit from making the
            // comparison differ on their own.
            editPC.id = this.entity.id;
            editPC.product_category_uid = this.entity.product_category_uid;
            isDirty = !this.entity.equals(editPC);
            Log.log(3, "ProductCategoryDetailFragment", "dirty " + isDirty + ": " + this.entity);
            return isDirty;
        }
    }

    @Override
    public final void onCreate(android.os.Bundle savedInstanceState) {
        Log.log(3, "ProductCategoryDetailFragment", "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public final boolean isValid() {
        android.view.View view = getView();
        String name = ViewUtil.getViewText(view, R.id.name);

        if (FormatUtils.isBlank(name)) {
            ViewUtil.showShortToastResource(R.string.toast_name_required);
            return false;
        }
        ProductCategory oldPC = ProductCategory.getByName(name);
        // A name match passes only when the lookup returns the entity being edited (same id).
        if (oldPC == null || oldPC == this.entity
                || (this.entity != null && oldPC.id != null && oldPC.id.equals(this.entity.id))) {
            return true;
        }
        ViewUtil.showShortToastResource(R.string.toast_name_category_already_used);
        return false;
    }

    @Override
    public final void applyFields(Entity entry, android.view.View view) {
        // Writes the form's name and code into the given entry; a null entry is ignored, and the
        // entry's other fields are left as they were.
        ProductCategory aProductCategory=(ProductCategory) entry;
        if (aProductCategory == null) return;
        aProductCategory.name= ViewUtil.getViewText(view, R.id.name);
        aProductCategory.code = ViewUtil.getViewText(view, R.id.code);
    }

    @Override
    public final boolean hasWriteRights() {
        return PrinterSession.hasPermission2(SecurityArea.PRODUCT_CATEGORY) && com.bumptech.glide.QueryHelpers.H("is_master_device");
    }

    @Override
    public final String getIdKey() {
        return "product_category_id";
    }

    @Override
    public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        // When the hosting activity was not started for a result, inherited menu items are cleared
        // before this fragment adds its own.
        if (getActivity().getCallingActivity() == null) {
            menu.clear();
        }
        if (hasWriteRights()) {
            DecimalFormat format = ViewUtil.decimalFormat;
            // Item id 1, order 5.
            menu.add(0, 1, 5, R.string.menu_new).setIcon(R.drawable.ic_plus_grey).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS | android.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            ViewUtil.addSaveCancelMenu(menu);
        }
    }

    @Override
    public final void showEntity(Entity entry, android.view.View view) {
        ProductCategory aProductCategory=(ProductCategory) entry;
        if(aProductCategory==null) return;
        ViewUtil.setViewText(view, R.id.name, aProductCategory.name);
        ViewUtil.setViewText(view, R.id.code, aProductCategory.code);
    }

    @Override
    public final android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        Log.log(3, "ProductCategoryDetailFragment", "onCreateView");
        android.view.View rootView = inflater.inflate(R.layout.fragment_product_category_detail, container, false);
        // Fields are filled from the entity only on a fresh create, so that restored view state is
        // not overwritten.
        if (savedInstanceState == null) {
            ProductCategory aProductCategory=(ProductCategory) this.entity;
            if (aProductCategory != null) {
                ViewUtil.setViewText(rootView, R.id.name, aProductCategory.name);
                ViewUtil.setViewText(rootView, R.id.code, aProductCategory.code);
            }
        }
        // Same condition as hasWriteRights; when it fails, disableViewTree is applied to the whole
        // layout so the form is read-only.
        if (PrinterSession.hasPermission2(SecurityArea.PRODUCT_CATEGORY) && com.bumptech.glide.QueryHelpers.H("is_master_device")) {
            return rootView;
        }
        ViewUtil.disableViewTree(rootView, 0);
        return rootView;
    }
}
