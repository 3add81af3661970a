/*
 * bindFromView copies the three fields from the view into a PaymentType. applyFields uses it to
 * write edits into the entity, and isEditable uses it on a throwaway copy to compare against the
 * stored entity. onCreateView fills the layout through showEntity and disables the whole view tree
 * when the user lacks write rights. isValid checks the name before the code, so when both are
 * blank only the name toast appears.
 */
package app.paymenttype;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.PaymentType;

import app.detail.DetailFragment;
import app.enums.PaymentMethod3;
import app.print.PrinterSession;
import app.util.FormatUtils;
import app.util.ViewUtil;
import licensing.SecurityArea;

import si.a1.blagajna.R;

/**
 * Edits one payment type: code, name and payment method. The code is fixed once the type exists.
 */
public class PaymentTypeDetailFragment extends DetailFragment<PaymentType> {

    @Override
    public final String getIdKey() {
        return "payment_type_id";
    }

    public static void bindFromView(PaymentType type, View view) {
        type.code = ViewUtil.getViewText(view, R.id.code);
        type.name = ViewUtil.getViewText(view, R.id.name);
        // The spinner's selected constant is cast to the PaymentMethod3 type it was filled with in
        // showEntity.
        type.payment_method = (PaymentMethod3) ViewUtil.getViewSelectedEnum(view, R.id.payment_method, PaymentMethod3.class);
    }

    /** A new payment type always counts as changed; a stored one when a field differs. */
    @Override
    public final boolean isEditable() {
        // With no entity loaded there is nothing to save.
        if (entity == null) {
            return false;
        }
        if (entity.id == null) {
            return true;
        }
        // A fresh object is compared so the entity itself is not changed; Objects.equals treats
        // two null texts as equal, and enum constants are compared by identity.
        PaymentType fromView = new PaymentType();
        bindFromView(fromView, getView());
        return !Objects.equals(entity.code, fromView.code) || !Objects.equals(entity.name, fromView.name)
                || entity.payment_method != fromView.payment_method;
    }

    @Override
    public final void applyFields(Entity entity, View view) {
        bindFromView((PaymentType) entity, view);
    }

    @Override
    public final boolean isValid() {
        // The name is checked first, so a form with both fields blank shows only the name toast.
        if (FormatUtils.isBlank(ViewUtil.getViewText(getView(), R.id.name))) {
            ViewUtil.showShortToastResource(R.string.toast_name_required);
            return false;
        }
        if (FormatUtils.isBlank(ViewUtil.getViewText(getView(), R.id.code))) {
            ViewUtil.showShortToastResource(R.string.toast_code_required);
            return false;
        }
        return true;
    }

    @Override
    public final void showEntity(Entity entity, View view) {
        PaymentType type = (PaymentType) entity;
        // A null entity leaves the layout's default contents untouched.
        if (type == null) {
            return;
        }
        ViewUtil.setViewText(view, R.id.code, type.code);
        ViewUtil.setViewText(view, R.id.name, type.name);
        ViewUtil.populateEnumSpinner(view, R.id.payment_method, getActivity(), PaymentMethod3.class, type.payment_method);
        // The code field stays editable only while id is null.
        ViewUtil.setViewEnabled(view, R.id.code, type.id == null);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_type_detail, container, false);
        // entity may still be null here, in which case showEntity fills nothing.
        showEntity(entity, view);
        if (!hasWriteRights()) {
            ViewUtil.disableViewTree(view, 0);
        }
        return view;
    }

    @Override
    public final boolean hasWriteRights() {
        // Both conditions must hold; if either fails, onCreateView disables every field.
        return PrinterSession.hasPermission2(SecurityArea.PAYMENT_TYPE) && QueryHelpers.H("is_master_device");
    }
}
