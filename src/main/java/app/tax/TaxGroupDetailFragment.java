/*
 * Edits a TaxGroup: its name, code, active flag and the set of taxes it holds. onCreateView builds
 * one CheckBox per stored Tax, tagged with the tax id. Each box has a SelectionChangeListener in
 * mode 0, which unchecks the other boxes whenever that box is checked. bindTaxGroupFromView
 * collects the ids of checked boxes into the group's tax id set, and showEntity checks the boxes
 * whose tag is in that set. Change detection, validation, write rights and the uppercase watcher
 * on the code field work as on the tax detail screen.
 */
package app.tax;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.monitor.Log;

import app.util.FormatUtils;
import app.util.UppercaseWatcher;
import app.util.ViewUtil;

import app.detail.DetailFragment;
import app.fiscal3.CloudUtil;
import app.print.PrinterSession;
import licensing.SecurityArea;

import si.a1.blagajna.R;

import java.util.ArrayList;
import java.util.HashSet;

public class TaxGroupDetailFragment extends DetailFragment<TaxGroup> {

    public UppercaseWatcher textWatcher;

    /**
     * Passed to UppercaseWatcher.attach for the code field on each resume.
     */
    public final CloudUtil inputFilter = new CloudUtil(6);

    public TaxGroupDetailFragment() { }
    @Override
    public final String getIdKey() {
        return "tax_group_id";
    }

    /**
     * Static so that isEditable and applyFields share one mapping. Only checked CheckBox children
     * with a non-null tag contribute. The HashSet drops duplicate ids, and if no box is checked
     * the group gets an empty set.
     */
    public static void bindTaxGroupFromView(TaxGroup taxGroup, View view) {
        if (taxGroup == null) return;

        taxGroup.tax_group_ref = ViewUtil.getViewText(view, R.id.tax_group_ref);
        taxGroup.code = ViewUtil.getViewText(view, R.id.code);
        taxGroup.is_active = ViewUtil.isViewChecked(view, R.id.is_active);

        HashSet<Long> taxIds = new HashSet<>();
        LinearLayout taxList = (LinearLayout) view.findViewById(R.id.tax_list);
        for (int i = 0; i < taxList.getChildCount(); i++) {
            View child = taxList.getChildAt(i);
            if (child instanceof CheckBox && ((CheckBox)child).isChecked()) {
                // The tag holds the Tax id set in onCreateView.
                Long taxId = (Long) child.getTag();
                if (taxId != null) taxIds.add(taxId);
            }
        }
        taxGroup.setTaxIds(taxIds);
    }

    // checks if an entity has been modified, enabling the Update button
    @Override
    public final boolean isEditable() {
        if (entity == null) {
            Log.log(3, "TaxGroupDetailFragment", "no change");
            return false;
        } else {
            // A group without an id is new and counts as changed at once.
            if (entity.id == null) {
                Log.log(3, "TaxGroupDetailFragment", "dirty new: " + entity);
                return true;
            }
            TaxGroup entityFromView = new TaxGroup();
            bindTaxGroupFromView(entityFromView, getView());
            // The identity fields are copied from the stored entity so that the comparison covers
            // only what the form edits.
            entityFromView.id = entity.id;
            entityFromView.tax_group_uid = entity.tax_group_uid;
            boolean dirty = !entity.equals(entityFromView);
            Log.log(3, "TaxGroupDetailFragment", "dirty " + dirty + ": " + entity);
            return dirty;
        }
    }

    // updates entity for saving (from UI view fields)
    @Override
    public final void applyFields(Entity entity, View view) {
        TaxGroup taxGroup = (TaxGroup) entity;
        bindTaxGroupFromView(taxGroup, view);
    }


    // validates the input fields before saving
    @Override
    public final boolean isValid() {
        // Only the name and code are required; a group with no taxes selected, or one that is
        // inactive, still passes.
        if (FormatUtils.isBlank(ViewUtil.getViewText(getView(), R.id.tax_group_ref))) {
            ViewUtil.showShortToastResource(R.string.toast_name_required);
            return false;
        }

        if (FormatUtils.isBlank(ViewUtil.getViewText(getView(), R.id.code))) {
            ViewUtil.showShortToastResource(R.string.toast_code_required);
            return false;
        }


        return true;
    }


    // outputs an entity to the fields (a String[] would be handy e.g. "0" => R.id.name, "1" => ...)
    @Override
    public final void showEntity(Entity shown, View view) {
        TaxGroup taxGroup = (TaxGroup) shown;
        if (taxGroup != null) {
            if (textWatcher != null) textWatcher.setWatching(false);

            ViewUtil.setViewText(view, R.id.tax_group_ref, taxGroup.tax_group_ref);
            ViewUtil.setViewText(view, R.id.code, taxGroup.code);
            ViewUtil.setCheckedState(view, R.id.is_active, entity.is_active);

            LinearLayout taxList = (LinearLayout) view.findViewById(R.id.tax_list);

            // Each box is set explicitly, so a box checked for an earlier entity does not stay
            // checked. Checking a box fires its listener, which unchecks the other boxes.
            for (int i = 0; i < taxList.getChildCount(); i++) {
                View child = taxList.getChildAt(i);
                if (child instanceof CheckBox) {
                    Long taxId = (Long) child.getTag();
                    if (taxId != null && entity.getTaxIds().contains(taxId)) {
                        ((CheckBox) child).setChecked(true);
                    } else {
                        ((CheckBox) child).setChecked(false);
                    }
                }
            }
            ViewUtil.setViewEnabled(view, R.id.code, taxGroup.id == null);

            if (textWatcher != null) textWatcher.setWatching(true);
        }
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tax_group_detail, container, false);

        // Create taxes selection checkboxes
        LinearLayout taxList = (LinearLayout) view.findViewById(R.id.tax_list);
        // The boxes are rebuilt from Tax.query() each time the view is created, in query order.
        ArrayList<Tax> taxes = Tax.query();
        // A single list is shared by every listener and fills as the loop runs, so by the time a
        // user clicks it holds all the boxes.
        ArrayList<CheckBox> checkBoxes = new ArrayList<>();
        for (Tax tax : taxes) {
            CheckBox taxCb = new CheckBox(getActivity());
            taxCb.setText(tax.tax_ref);
            taxCb.setTag(tax.id);

            // Registered under tax plus the tax code; restoreViewState below uses the same key
            // after recreation.
            registerView(taxCb, "tax" + tax.code);

            taxCb.setOnCheckedChangeListener(new SelectionChangeListener(0, checkBoxes, taxCb));
            taxList.addView(taxCb);
            checkBoxes.add(taxCb);

            // After recreation each box is restored from saved view state instead of through
            // showEntity.
            if (savedInstanceState != null) {
                String resId = "tax" + tax.code;
                viewState.restoreViewState(taxCb, resId);
            }
        }

        if (savedInstanceState == null) {
            showEntity(entity, view);
        }
        ViewUtil.setViewEnabled(view, R.id.code, entity.id == null); // disable code text field for update

        // The whole view tree is disabled unless both the TAX_GROUP permission and the
        // is_master_device check pass.
        boolean active = PrinterSession.hasPermission2(SecurityArea.TAX_GROUP) && QueryHelpers.H("is_master_device");
        if (!active) ViewUtil.disableViewTree(view, 0);

        return view;
    }
    @Override
    public final void onPause() {
        super.onPause();
        // Pairs with the attach in onResume, so the old watcher is removed before a new one is
        // created.
        if (textWatcher != null) textWatcher.detach();
    }
    @Override
    public final void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so getView returns the inflated layout here.
        EditText code = (EditText) getView().findViewById(R.id.code);
        textWatcher = UppercaseWatcher.attach(code, inputFilter);
    }
    @Override
    public final boolean hasWriteRights() {
        // Same condition as in onCreateView, which disables the form when it is false.
        return PrinterSession.hasPermission2(SecurityArea.TAX_GROUP) && QueryHelpers.H("is_master_device");
    }
}
