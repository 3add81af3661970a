/*
 * Shows and edits one Product in a detail form. showEntity copies the product into the views,
 * applyFields reads them back into a Product, and isValid checks the form and shows a toast for
 * the first problem it finds. isEditable compares a scratch copy built from the form with the
 * entity to detect changes, and saveEntity writes the product and its parts in one database
 * transaction and returns an UndoToken. Parts of a composite product are rows in layoutParts, each
 * tagged with its ProductPart, and readProductParts collects them. onCreateView fills the form
 * either from the entity or from spinner ids stored by onSaveInstanceState, and the price text
 * watchers are attached in onResume and removed in onPause.
 */
package app.product3;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.ServiceProvider;
import app.database.DbSession;
import app.detail.DetailFragment;
import app.dialog.YesNoDialogListener;
import app.document.scan.ActionClickListener;
import app.enums.Country2;
import app.fiscal2.MoneyAmount;
import app.home.callbacks.CheckedChangeHandler;
import app.print.PrinterSession;
import app.service.ServiceClient;
import app.task.PrinterLongClickListener;
import app.task.TaskRunner;
import app.ui.TouchDispatcher;
import app.undo.UndoToken;
import app.util.AppUtils;
import app.util.DeduplicatingItemSelectedListener;
import app.util.Is;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.ItemType;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.entity.ProductPart;
import eu.ralsaren.pantheonra.entity.RSItemData;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.monitor.Log;

import licensing.SecurityArea;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import app.billing.InvoiceCalculator;
import app.syratra.CursorUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import si.a1.blagajna.R;

// Product Detail Screen
public class ProductDetailFragment extends DetailFragment<Product> implements YesNoDialogListener {

    /**
     * Set to this in onCreateView and used there to reach the activity for the camera permission
     * request.
     */
    public ProductDetailFragment instance;
    /**
     * Shared by all instances and used only by parseDecimal as a fallback parser, with '.' as
     * decimal and ',' as grouping separator whatever the device locale.
     */
    public static final DecimalFormat numberFormat = new DecimalFormat();

    static {
        // Runs once when the class loads, before parseDecimal can use the format.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        numberFormat.setDecimalFormatSymbols(symbols);
    }

    /**
     * Limits enforced by isValid on String.length() of the field text; code, UPC and note are only
     * checked when not blank.
     */
    public static final int MAX_NAME_LENGTH = 200;
    public static final int MAX_CODE_LENGTH = 20;
    public static final int MAX_UPC_LENGTH = 20;
    public static final int MAX_NOTE_LENGTH = 512;

    /**
     * Raised while this class writes values into the views: showEntity raises and clears it, and
     * onCreateView keeps it raised until its setup ends.
     */
    public boolean isWriting = false;
    /**
     * Raised by showEntity just before the tax group spinner is populated and cleared in its
     * finally block.
     */
    public boolean isLoadingTaxGroup = false;
    /**
     * Cleared at the start of every showEntity and set to true after the first showEntity in
     * onCreateView.
     */
    public boolean isPictureReset = false;
    public final ServiceClient serviceClient = ServiceProvider.provideClient();
    /**
     * This one instance is the item-selected listener of spinnerTaxGroup; the type spinner gets
     * its own instance built with code 1.
     */
    public final TaxGroupSelectionListener taxGroupSelectionListener = new TaxGroupSelectionListener(this, 0);
    public final InvoiceCalculator calculator = CursorUtils.getInvoiceCalculator();

    @Override
    public final String getIdKey() {
        // Key under which saveEntity stores the saved product's id in the undo token values.
        return "product_id";
    }

    @Override
    public final boolean isEditable() {
        // Returns whether the form differs from the entity: false with no entity, true for a
        // product with no id, otherwise a field comparison followed by a parts comparison.
        if (entity == null) {
            Log.log(3, "ProductDetailFragment", "entity null in isDirty check? something went wrong?");
            return false;
        } else if (entity.id == null) {
            // new entity
            Log.log(3, "ProductDetailFragment", "dirty new entity");
            return true;
        } else {
            // existing entity
            Product tempProduct = new Product();
            applyFields(tempProduct, getView());
            // applyFields does not write id... so we have to manually copy
            // again... to make it ignored.
            tempProduct.id = this.entity.id;
            // product_uid is copied as well, because applyFields leaves it unset and equals would
            // otherwise report a difference.
            tempProduct.product_uid = this.entity.product_uid;

            // Treats a stored commission of zero and an empty commission field (null) as equal, in
            // both directions. Example: entity commission 0, field blank, so applyFields gives
            // null, this branch sets ZERO and equals sees no change.
            if (this.entity.price_commission != null && this.entity.price_commission.equals(MoneyAmount.ZERO) &&
                    tempProduct.price_commission == null) {
                tempProduct.price_commission = MoneyAmount.ZERO;

            } else if (this.entity.price_commission == null &&
                    tempProduct.price_commission != null && tempProduct.price_commission.equals(MoneyAmount.ZERO)) {

                tempProduct.price_commission = null;
            }

            // Relies on Product.equals comparing field values; the scratch product is never the
            // same object as the entity.
            boolean productDirty = !this.entity.equals(tempProduct);

            Log.log(3, "ProductDetailFragment", "productDirty " + productDirty + ": " + this.entity);
            if (productDirty) {
                return true;
            }

            // check product parts
            ArrayList<ProductPart> currentParts = readProductParts(getView());
            // get parts from current
            boolean partsDirty = !Product.equalProductParts(currentParts, this.entity.getProductParts());

            Log.log(3, "ProductDetailFragment", "partsDirty " + partsDirty + ": " + this.entity);
            return partsDirty;
        }
    }

    @Override
    public final UndoToken saveEntity() {
        // Returns null with no entity, a token holding no entity without write rights, and
        // otherwise a token carrying the values from before the edit.
        if (entity == null) {
            return null;
        }
        // Same condition as hasWriteRights.
        if (PrinterSession.hasPermission2(SecurityArea.PRODUCT) && com.bumptech.glide.QueryHelpers.H("is_master_device")) {
            // The token is built before applyFields overwrites the entity, so it holds the values
            // as they were before the edit.
            UndoToken token = new UndoToken(entity, true, false);
            applyFields(entity, getView());
            ArrayList<ProductPart> productParts = readProductParts(getView());
            // Product and parts are stored together: the success mark is reached only when both
            // saves return, and endTransaction runs in finally even when a save throws.
            DbSession.beginTransaction2();
            try {
                entity.save();
                entity.setAndSaveProductParts(productParts);
                DbSession.setTransactionSuccessful2();
            } finally {
                DbSession.endTransaction();
            }


            // The id is read after save, so the token holds the id the product has once it is
            // stored.
            token.undoValues.putLong(getIdKey(), entity.id);
            if (listener != null) {
                // The listener hears about the product only after the transaction has ended.
                listener.onItemStored((Product) entity);
            }
            return token;
        } else {
            return new UndoToken(null, false, false);
        }
    }

    @Override
    public final boolean isValid() {
        // Checks run in a fixed order and the first failure shows one toast and returns false, so
        // later problems only show after earlier ones are corrected.
        String name = ViewUtil.getViewText(getView(), R.id.name);
        // check validity
        if (Is.blank(name)) {
            ViewUtil.showShortToastResource(R.string.toast_name_required);
            return false;
        }
        if (name.length() > MAX_NAME_LENGTH) {
            ViewUtil.showShortToastResource(R.string.toast_name_product_too_long);
            return false;
        }

        // check no duplicates
        Product product = Product.getProductByName(name);
        // A product with the same name counts as a duplicate unless it is the very object being
        // edited, since the test compares references.
        if (product != null && product != entity) {
            ViewUtil.showShortToastResource(R.string.toast_name_product_already_used);
            return false;
        }
        if (!Is.blank(ViewUtil.getViewText(getView(), R.id.code)) && ViewUtil.getViewText(getView(), R.id.code).length() > MAX_CODE_LENGTH) {
            ViewUtil.showShortToastResource(R.string.toast_product_code_too_long);
            return false;
        }

        if (!Is.blank(ViewUtil.getViewText(getView(), R.id.upc)) && ViewUtil.getViewText(getView(), R.id.upc).length() > MAX_UPC_LENGTH) {
            ViewUtil.showShortToastResource(R.string.toast_product_upc_code_too_long);
            return false;
        }
        if (!Is.blank(ViewUtil.getViewText(getView(), R.id.productNote)) && ViewUtil.getViewText(getView(), R.id.productNote).length() > MAX_NOTE_LENGTH) {
            ViewUtil.showShortToastResource(R.string.toast_product_note_too_long);
            return false;
        }

        // Stays ZERO outside Croatia, so the later fee checks against the price and the commission
        // pass there.
        MoneyAmount priceFee = MoneyAmount.ZERO;
        // In Croatia the return fee must be present, parse, and not be negative.
        if (FiscalConfig.isCroatia()) {
            if (Is.blank(ViewUtil.getViewText(getView(), R.id.priceFee))) {
                ViewUtil.showShortToastResource(R.string.toast_return_fee_required);
                return false;
            } else {
                try {
                    priceFee = ViewUtil.getDecimalOrThrow(getView(), R.id.priceFee);
                } catch (Exception e) {
                    ViewUtil.showShortToastResource(R.string.toast_return_fee_not_valid);
                    return false;
                }
                if (priceFee.isLessThan(MoneyAmount.ZERO)) {
                    ViewUtil.showShortToastResource(R.string.toast_return_fee_not_valid2);
                    return false;
                }
            }
        }

        // Commission is optional: it is parsed only when commission sales are on and the field is
        // not blank, and stays null otherwise, which skips the later commission check.
        MoneyAmount priceCommission = null;
        if (FiscalConfig.isCommissionSales() && !Is.blank(ViewUtil.getViewText(getView(), R.id.priceCommission))) {
            if (FiscalConfig.isCommissionSales()) {
                try {
                    priceCommission = ViewUtil.getDecimalOrThrow(getView(), R.id.priceCommission);
                } catch (Exception e) {
                    ViewUtil.showShortToastResource(R.string.toast_commision_price_not_valid);
                    return false;
                }
                if (priceCommission.isLessThan(MoneyAmount.ZERO)) {
                    ViewUtil.showShortToastResource(R.string.toast_commision_price_not_valid2);
                    return false;
                }
                // Commission and a positive return fee exclude each other. Example: fee 0.10 with
                // commission 5 is rejected.
                if (priceFee.isGreaterThan(MoneyAmount.ZERO)) {
                    ViewUtil.showShortToastResource(R.string.toast_commision_price_not_valid3);
                    return false;
                }
            } else {
                ViewUtil.showShortToastResource(R.string.toast_commision_price_warning);
                return false;
            }
        }

        if (Is.blank(ViewUtil.getViewText(getView(), R.id.price))) {
            ViewUtil.showShortToastResource(R.string.toast_price_required);
            return false;
        }

        MoneyAmount price;
        MoneyAmount priceWithTax;

        try {
            // Any exception while parsing is turned into a toast.
            price = ViewUtil.getDecimal(getView(), R.id.price);
        } catch (Exception e) {
            ViewUtil.showShortToastResource(R.string.toast_price_not_valid);
            return false;
        }

        if (price.isLessThan(MoneyAmount.ZERO)) {
            ViewUtil.showShortToastResource(R.string.toast_price_not_valid2);
            return false;
        }
        // A zero price is allowed only for a service item type, or when the type spinner gives no
        // id above zero. Example: price 0 with a non-service type is rejected.
        if (price.isEqualTo(MoneyAmount.ZERO)) {
            Long itemTypeId = ViewUtil.getEntityId(getView(), R.id.spinnerProductType, ItemType.class);
            if (itemTypeId != null && itemTypeId > 0) {
                ItemType itemType = ItemType.get(itemTypeId);
                if (!itemType.isService()) {
                    ViewUtil.showShortToastResource(R.string.toast_price_cannot_be_zero);
                    return false;
                }
            }
        }

        if (Is.blank(ViewUtil.getViewText(getView(), R.id.priceWithTax))) {
            ViewUtil.showShortToastResource(R.string.toast_price_with_tax_required);
            return false;
        }
        try {
            priceWithTax = ViewUtil.getDecimal(getView(), R.id.priceWithTax);
        } catch (Exception e) {
            ViewUtil.showShortToastResource(R.string.toast_price_with_tax_not_valid);
            return false;
        }
        if (priceWithTax.isLessThan(MoneyAmount.ZERO)) {
            ViewUtil.showShortToastResource(R.string.toast_price_with_tax_not_valid2);
            return false;
        }
        // Cross checks keep fee <= price <= price with tax. Example: price 10 with priceWithTax 8
        // shows toast_price_not_valid3.
        if (priceFee.isGreaterThan(price)) {
            ViewUtil.showShortToastResource(R.string.toast_return_fee_not_valid3);
            return false;
        }

        if (price.isGreaterThan(priceWithTax)) {
            ViewUtil.showShortToastResource(R.string.toast_price_not_valid3);
            return false;
        }
        // The commission may not exceed the price with tax.
        if (priceCommission != null && priceWithTax.isLessThan(priceCommission)) {
            ViewUtil.showShortToastResource(R.string.toast_commision_price_not_valid4);
            return false;
        }

        // Each of the four spinners must have a selection; the product type check comes last,
        // although the zero price check above already read it.
        if (ViewUtil.getEntityId(getView(), R.id.spinnerMeasure, Measure.class) == null) {
            ViewUtil.showShortToastResource(R.string.toast_measurment_unit_required);
            return false;
        }
        if (ViewUtil.getEntityId(getView(), R.id.spinnerProductCategory, ProductCategory.class) == null) {
            ViewUtil.showShortToastResource(R.string.toast_category_required);
            return false;
        }
        if (ViewUtil.getEntityId(getView(), R.id.spinnerTaxGroup, TaxGroup.class) == null) {
            ViewUtil.showShortToastResource(R.string.toast_tax_group_required);
            return false;
        }

        if (ViewUtil.getEntityId(getView(), R.id.spinnerProductType, ItemType.class) == null) {
            ViewUtil.showShortToastMessage("Product type is required.");
            return false;
        }

        // The cast and dereference depend on the type check above, which guarantees a selected
        // ItemType.
        Spinner typeSpinner = (Spinner) getView().findViewById(R.id.spinnerProductType);
        boolean isComposite = ((ItemType) typeSpinner.getSelectedItem()).isComposite();
        final ViewGroup parts = (ViewGroup) getView().findViewById(R.id.layoutParts);
        int partsCount = parts.getChildCount();

        if (isComposite) {
            if (entity != null && entity.id != null) {
                // Counts tRA_SetProdSt rows naming this product as child_product_id, with :p bound
                // to its id; a null result is treated as no rows.
                Integer regulationsCount = com.bumptech.glide.QueryHelpers.queryInteger("SELECT COUNT(*) FROM tRA_SetProdSt WHERE child_product_id=:p", new String[]{String.valueOf(entity.id)});
                if (regulationsCount != null && regulationsCount > 0) {
                    ViewUtil.showShortToastResource(R.string.toast_product_regulation_warning);
                    return false;
                }
            }
            // Only dynamic composite types may have no parts.
            if (partsCount == 0 && !((ItemType) typeSpinner.getSelectedItem()).isDynamic()) {
                ViewUtil.showShortToastResource(R.string.toast_product_regulation_warning2);
                return false;
            }

            ArrayList<ProductPart> productParts = readProductParts(getView());
            for (ProductPart part : productParts) {
                // Each part quantity must be present and above zero; the toast names the child
                // product.
                if (part.quantity == null || part.quantity.isLessThan(MoneyAmount.ZERO) || part.quantity.isEqualTo(MoneyAmount.ZERO)) {
                    ViewUtil.showShortToastMessage(getString(R.string.toast_product_regulation_warning4, Product.get(part.child_product_id).name));
                    return false;
                }
            }

        } else {
            // A non-composite type may not keep any part rows.
            if (partsCount > 0) {
                ViewUtil.showShortToastResource(R.string.toast_product_regulation_warning3);
                return false;
            }
        }

        // In Serbia and Kosovo a passed validation also calls generateMissingPlus before returning
        // true.
        if (FiscalConfig.getCountry() == Country2.SERBIA || FiscalConfig.getCountry() == Country2.KOSOVO) {
            app.syratra.AppUtils.generateMissingPlus();
        }

        return true;
    }

    @Override
    public final void applyFields(Entity edited, View view) {
        // Writes form values into the given product. isEditable calls it on a scratch product and
        // saveEntity on the entity; id and product_uid are never written here.
        Product prod = (Product) edited;
        if (prod == null) {
            return;
        }

        prod.name = ViewUtil.getViewText(view, R.id.name);
        prod.code = ViewUtil.getViewText(view, R.id.code);
        prod.is_active = ViewUtil.isViewChecked(view, R.id.is_active);
        prod.upc_code = ViewUtil.getViewText(view, R.id.upc);

        // Only the UPC is trimmed; name, code and note are stored as typed.
        if (!Is.blank(prod.upc_code)) {
            prod.upc_code = prod.upc_code.trim();
        }

        // is_composite and is_track_warehouse come from the selected ItemType, not from their own
        // controls.
        prod.setItemType_id = ViewUtil.getEntityId(view, R.id.spinnerProductType, ItemType.class);
        prod.is_composite = ItemType.get(prod.setItemType_id).isComposite();
        prod.is_for_sale = ViewUtil.isViewChecked(view, R.id.isForSale);
        prod.is_whole = ViewUtil.isViewChecked(view, R.id.isWhole);
        prod.is_track_warehouse = ItemType.get(prod.setItemType_id).isTrackWarehouse();

        prod.price = ViewUtil.getDecimal(view, R.id.price);
        // Fee is read only in Croatia and commission only with commission sales, otherwise ZERO
        // and null; isEditable's commission normalisation depends on these values.
        if (FiscalConfig.isCroatia()) {
            prod.price_fee = ViewUtil.getDecimal(view, R.id.priceFee);
        } else {
            prod.price_fee = MoneyAmount.ZERO;
        }

        prod.price_with_tax = ViewUtil.getDecimal(view, R.id.priceWithTax);

        if (FiscalConfig.isCommissionSales()) {
            prod.price_commission = ViewUtil.getDecimal(view, R.id.priceCommission);
        } else {
            prod.price_commission = null;
        }
        prod.min_stock = ViewUtil.getDecimal(view, R.id.minStock);
        prod.tax_group_id = ViewUtil.getEntityId(view, R.id.spinnerTaxGroup, TaxGroup.class);
        prod.measure_id = ViewUtil.getEntityId(view, R.id.spinnerMeasure, Measure.class);
        prod.product_category_id = ViewUtil.getEntityId(view, R.id.spinnerProductCategory, ProductCategory.class);
        prod.default_quantity = ViewUtil.getDecimal(view, R.id.defaultQuantity);
        // An empty default quantity is stored as zero, and showEntity shows zero as empty again.
        if (prod.default_quantity == null) {
            prod.default_quantity = MoneyAmount.ZERO;
        }

        prod.is_scale = ViewUtil.isViewChecked(view, R.id.isScale);

        // The picture is not a form field, so the id is taken from the entity and a picture change
        // never counts as a form change.
        if (entity != null) {
            prod.picture_id = entity.picture_id;
        }
        prod.sort = ViewUtil.getLongValue(view, R.id.sort);
        prod.note = ViewUtil.getViewText(view, R.id.productNote);
    }

    @Override
    public final boolean hasWriteRights() {
        // Permission for the PRODUCT area and the H check with key "is_master_device" must both
        // hold; the same test guards saveEntity, and onCreateView disables the view tree when it
        // fails.
        return PrinterSession.hasPermission2(SecurityArea.PRODUCT) && com.bumptech.glide.QueryHelpers.H("is_master_device");
    }

    public final void loadPicture(View view) {
        // Reads the picture file from the entity and shows it center-cropped at 300x300 without
        // animation, or the camera icon when there is no file.
        ImageView image = (ImageView) view.findViewById(R.id.image);
        // The ImageView keeps no saved state of its own, so the image always comes from the
        // entity.
        image.setSaveEnabled(false);

        File pictureFile = entity.getPictureFile();
        if (pictureFile != null) {
            Glide.with(image).load(pictureFile).override(300, 300).transform(new CenterCrop()).dontAnimate()
                    .into(image);
        } else {
            // Clearing first stops an earlier pending load from replacing the camera icon.
            Glide.with(image).clear(image);
            image.setImageResource(R.drawable.ic_camera);
        }
    }

    public final void addPartRow(ProductPart part, final ViewGroup parent) {
        // add a new row to parts
        Product slave = Product.get(part.child_product_id);

        // calculate possible measures
        if (part.measure_id == null) {
            // Changes the passed part: a part with no measure takes the child product's measure.
            part.measure_id = slave.measure_id;
        }
        Measure measure = Measure.get(part.measure_id);
        // The spinner offers only measures with the same unit as the part's measure, with that
        // measure selected.
        ArrayList<Measure> measures = Measure.queryByUnit(measure.unit);

        RelativeLayout layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_product_part, parent, false);
        ViewUtil.setViewText(layout, R.id.name, slave.name);
        ViewUtil.setDecimalText(layout, R.id.quantity, part.quantity);
        ViewUtil.populateListSpinner(layout, R.id.measure, getActivity(), measures, measure);

        ImageButton button = (ImageButton) layout.findViewById(R.id.removePart);
        // The remove button carries its row as tag, and the row carries the ProductPart read back
        // by readProductParts.
        button.setTag(layout);
        button.setOnClickListener(new ActionClickListener(6));
        layout.setTag(part);
        parent.addView(layout);

    }

    public static MoneyAmount readDecimalFromView(ProductDetailFragment productDetailFragment, int viewId) {
        // Returns ZERO instead of null for an empty field; the fragment is used only to reach its
        // view.
        MoneyAmount amount = ViewUtil.getDecimal(productDetailFragment.getView(), viewId);
        if (amount == null) {
            return MoneyAmount.ZERO;
        } else {
            return amount;
        }
    }

    public static MoneyAmount parseDecimal(ProductDetailFragment productDetailFragment, CharSequence string) {
        // Returns null for empty text, otherwise tries the MoneyAmount constructor first. If that
        // rejects text such as "1,234.50", numberFormat reads it as 1234.50.
        if (TextUtils.isEmpty(string)) {
            return null;
        } else {
            try {
                MoneyAmount result = new MoneyAmount(string.toString());
                return result;
            } catch (NumberFormatException e) {
                // Makes parse return a BigDecimal so the cast holds; the setting is made on the
                // shared static format.
                numberFormat.setParseBigDecimal(true);
                try {
                    return new MoneyAmount((BigDecimal) numberFormat.parse(string.toString()));
                } catch (ParseException e1) {
                    // When numberFormat also fails, the direct constructor is repeated, so the
                    // exception it throws reaches the caller.
                    return new MoneyAmount(string.toString());
                }
            }
        }
    }

    public static void setChildrenEnabled(ViewGroup parent, boolean enabled) {
        // Sets the enabled state on every descendant, recursing into nested groups, but not on the
        // parent itself.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup) child, enabled);
            }
        }
    }

    public static void setPartsSectionEnabled(View rootView, boolean enabled) {
        // Enables or disables all part rows and shows or hides the parts label; INVISIBLE keeps
        // the label's space in the layout.
        LinearLayout partsContainer = (LinearLayout) rootView.findViewById(R.id.layoutParts);
        setChildrenEnabled(partsContainer, enabled);
        if (enabled) {
            rootView.findViewById(R.id.layoutPartsLabel).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.layoutPartsLabel).setVisibility(View.INVISIBLE);
        }
    }

    public static ArrayList<ProductPart> readProductParts(View view) {
        // Returns one part per row in row order, built from the row's ProductPart tag with measure
        // and quantity overwritten from the row widgets.
        ArrayList<ProductPart> products = new ArrayList<>();
        // read parts
        ViewGroup partsContainer = (ViewGroup) view.findViewById(R.id.layoutParts);
        for (int i = 0; i < partsContainer.getChildCount(); i++) {
            Object tag = partsContainer.getChildAt(i).getTag();
            // Rows without a ProductPart tag are logged and skipped.
            if (tag == null || !(tag instanceof ProductPart)) {
                Log.error("ProductDetailFragment", "Unexpected product part tag " + tag);
            } else {
                ProductPart part = new ProductPart((ProductPart) tag);
                part.measure_id = ViewUtil.getEntityId(partsContainer.getChildAt(i), R.id.measure, Measure.class);
                part.quantity = ViewUtil.getDecimal(partsContainer.getChildAt(i), R.id.quantity);
                products.add(part);
                // The new part becomes the row tag, so a later read starts from the latest values.
                partsContainer.getChildAt(i).setTag(part);
            }
        }
        return products;
    }

    @Override
    public final void showEntity(Entity shown, View rootView) {
        // Writes every product field into the views; isWriting and isLoadingTaxGroup are cleared
        // in finally even when a step throws.
        Product product = (Product) shown;
        if (product == null) {
            return;
        }
        Log.log(3, "ProductDetailFragment", "showEntity start");
        isWriting = true;
        isPictureReset = false;
        loadPicture(rootView);

        RSItemData rsProduct = null;
        if (product.id != null) {
            // RSItemData exists only for a stored product, and the PLU field is filled only when
            // it has a plu.
            rsProduct = RSItemData.queryByProduct(product.id);
        }
        try {
            ViewUtil.setViewText(rootView, R.id.name, product.name);
            // Kosovo non-B2B names longer than 30 characters change name_info's visibility;
            // onCreateView repeats this from the saved name length.
            if (FiscalConfig.isKosovoNonB2b() && ViewUtil.getViewText(rootView, R.id.name) != null && ViewUtil.getViewText(rootView, R.id.name).length() > 30) {
                ViewUtil.setViewVisibility(rootView, R.id.name_info, 1);
            }
            ViewUtil.setViewText(rootView, R.id.code, product.code);
            if (rsProduct != null) {
                if (rsProduct.plu != null) {
                    ViewUtil.setLongText(rootView, R.id.plu, (long) rsProduct.plu.intValue());
                }
            }
            ViewUtil.setCheckedState(rootView, R.id.is_active, product.is_active);
            ViewUtil.setViewText(rootView, R.id.upc, product.upc_code);
            ViewUtil.setCheckedState(rootView, R.id.isForSale, product.is_for_sale);
            ViewUtil.setCheckedState(rootView, R.id.isWhole, product.is_whole);

            ViewUtil.setMoneyText(rootView, R.id.price, product.price);
            ViewUtil.setMoneyText(rootView, R.id.priceFee, product.price_fee);
            ViewUtil.setMoneyText(rootView, R.id.priceWithTax, product.price_with_tax);
            ViewUtil.setMoneyText(rootView, R.id.priceCommission, product.price_commission);

            ViewUtil.setDecimalText(rootView, R.id.minStock, product.min_stock);
            ViewUtil.setLongText(rootView, R.id.sort, product.sort);
            ViewUtil.setViewText(rootView, R.id.productNote, product.note);
            // A null or zero default quantity is shown as an empty field.
            if (product.default_quantity != null && !product.default_quantity.isZero()) {
                ViewUtil.setDecimalText(rootView, R.id.defaultQuantity, product.default_quantity);
            } else {
                ViewUtil.setDecimalText(rootView, R.id.defaultQuantity, null);
            }
            ViewUtil.setCheckedState(rootView, R.id.isScale, product.is_scale);
            // Scale products hide the default quantity and its label; the field is also disabled
            // without write rights.
            if (!product.is_scale) {
                ViewUtil.setViewVisibility(rootView, R.id.defaultQuantity, View.VISIBLE);
                ViewUtil.setViewVisibility(rootView, R.id.defaultQtyLabel, View.VISIBLE);
            } else {
                ViewUtil.setViewVisibility(rootView, R.id.defaultQuantity, View.GONE);
                ViewUtil.setViewVisibility(rootView, R.id.defaultQtyLabel, View.GONE);
            }
            ViewUtil.setViewEnabled(rootView, R.id.defaultQuantity, !product.is_scale && hasWriteRights());

            TaxGroup taxGroup = null;
            if (product.tax_group_id != null) {
                taxGroup = TaxGroup.get(product.tax_group_id);
            }
            isLoadingTaxGroup = true;
            // Only active tax groups are offered, while the other spinners list every row.
            ViewUtil.populateListSpinner(rootView, R.id.spinnerTaxGroup, getActivity(), TaxGroup.queryActive(), taxGroup);
            Measure measure = null;
            if (product.measure_id != null) {
                measure = Measure.get(product.measure_id);
            }
            ViewUtil.populateListSpinner(rootView, R.id.spinnerMeasure, getActivity(), Measure.query(), measure);
            ProductCategory category = null;
            if (product.product_category_id != null) {
                category = ProductCategory.get(product.product_category_id);
            }
            ViewUtil.populateListSpinner(rootView, R.id.spinnerProductCategory, getActivity(), ProductCategory.query(), category);
            ItemType itemType = null;
            if (product.setItemType_id != null) {
                itemType = ItemType.get(product.setItemType_id);
            }
            ViewUtil.populateListSpinner(rootView, R.id.spinnerProductType, getActivity(), ItemType.query(), itemType);
            // The parts section follows the stored is_composite, not the type selected in the
            // spinner.
            setPartsSectionEnabled(rootView, product.is_composite);
            // build children
            ViewGroup partsContainer = (ViewGroup) rootView.findViewById(R.id.layoutParts);
            // Old rows are removed first so a repeated showEntity does not duplicate parts.
            partsContainer.removeAllViews();
            for (ProductPart part : product.getProductParts()) {
                addPartRow(part, partsContainer);
            }
        } finally {
            Log.log(3, "ProductDetailFragment", "showEntity end");
            isWriting = false;
            isLoadingTaxGroup = false;

        }
    }

    @Override
    public final void onPositive(DialogFragment dialog) {
        // Only the dialog tagged "TagDeletePicture" is handled. The product drops its picture id
        // and is committed before the file and the picture record are deleted.
        if ("TagDeletePicture".equals(dialog.getTag())) {
            if (entity.getPicture() != null) {
                Picture picture = entity.getPicture();
                entity.picture_id = null;
                entity.saveAndCommit();
                AppUtils.deleteFromDir(picture.path);
                picture.deleteAndCommit();
            }
            // Reloads even when there was no picture, so the camera icon is shown.
            loadPicture(getView());
        }
    }

    @Override
    public final void onCancelled(DialogFragment dialog) {
        // NOP
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the form. A fresh start shows the whole entity; a restore sets the picture and
        // the four spinners from ids saved by onSaveInstanceState. Listeners and config-driven
        // visibility follow.
        View view = inflater.inflate(R.layout.fragment_product_detail, container, false);

        isWriting = true;
        // writing product data into the views

        entity = (Product) listener.getEntity();
        instance = this;

        getActivity();
        if (!AppUtils.hasPermission("android.permission.CAMERA")) {
            // Requests CAMERA with request code 100 and posts a TaskRunner to the main looper, so
            // it runs after the current message.
            instance.getActivity().requestPermissions(new String[]{"android.permission.CAMERA"}, 100);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new TaskRunner(this, 24));
        }

        if (savedInstanceState == null) {
            // showEntity clears isWriting in its finally block, so it is set again here until
            // setup ends.
            showEntity(entity, view);
            isWriting = true;
            isPictureReset = true;
        } else {
            loadPicture(view);
            // A key missing from the bundle reads as 0, the Bundle default for getLong.
            ViewUtil.populateListSpinner(view, R.id.spinnerTaxGroup, getActivity(), TaxGroup.queryActive(), TaxGroup.get(savedInstanceState.getLong("spinner_taxgroup")));

            ViewUtil.populateListSpinner(view, R.id.spinnerMeasure, getActivity(), Measure.query(), Measure.get(savedInstanceState.getLong("spinner_measure")));

            ViewUtil.populateListSpinner(view, R.id.spinnerProductCategory, getActivity(), ProductCategory.query(), ProductCategory.get(savedInstanceState.getLong("spinner_category")));

            ViewUtil.populateListSpinner(view, R.id.spinnerProductType, getActivity(), ItemType.query(), ItemType.get(savedInstanceState.getLong("spinner_type")));

            // The key "name lenthg" must match the one written in onSaveInstanceState.
            if (FiscalConfig.isKosovoNonB2b() && savedInstanceState.getInt("name lenthg") > 30) {
                ViewUtil.setViewVisibility(view, R.id.name_info, 1);
            }
        }
        Spinner spinner = view.findViewById(R.id.spinnerTaxGroup);
        spinner.setOnItemSelectedListener(taxGroupSelectionListener);
        // The tax group spinner also gets a TouchDispatcher next to the shared selection listener.
        spinner.setOnTouchListener(new TouchDispatcher(this,2));

        Spinner spinnerType = (Spinner)view.findViewById(R.id.spinnerProductType);
        // The type listener is attached after the spinner is populated and is given the position
        // selected at that moment.
        spinnerType.setOnItemSelectedListener(new DeduplicatingItemSelectedListener(new TaxGroupSelectionListener(this, 1), spinnerType.getSelectedItemPosition()));

        ImageButton addPart = (ImageButton) view.findViewById(R.id.addPart);
        addPart.setOnClickListener(new ProductToolbarClickListener(this, 0));

        ImageView image = (ImageView) view.findViewById(R.id.image);
        image.setOnClickListener(new ProductToolbarClickListener(this, 1));
        image.setOnLongClickListener(new PrinterLongClickListener(this, 1));

        // hide commission section if needed
        if (!FiscalConfig.isCommissionSales()) {
            view.findViewById(R.id.priceCommissionView).setVisibility(View.GONE);
            view.findViewById(R.id.priceCommission).setVisibility(View.GONE);
        }

        if (!FiscalConfig.isCroatia()) {
            ViewUtil.setViewVisibility(view, R.id.layoutPriceFee, View.GONE);
        }

        // Expects the type spinner to hold a selected ItemType, since its acType is read.
        updateMinStockVisibility((ItemType) spinnerType.getSelectedItem(), view);

        // disable price editing if needed
        if (!ConfigStore.getBoolean("company_vat")) {
            view.findViewById(R.id.price).setEnabled(false);
        }

        // Runs after showEntity has enabled single fields, so without write rights the whole tree
        // ends up disabled.
        if (!hasWriteRights()) {
            ViewUtil.disableViewTree(view, 0);
        }

        Switch isScale = (Switch) view.findViewById(R.id.isScale);
        isScale.setOnCheckedChangeListener(new CheckedChangeHandler(this, 5));

        ImageView scanProduct = (ImageView) view.findViewById(R.id.barcodeScanProduct);
        // The barcode scan button is shown unless "is_software_barcode_scan" is explicitly false.
        if (!ConfigStore.getBooleanOrDefault("is_software_barcode_scan", true)) {
            scanProduct.setVisibility(View.GONE);
        } else {
            scanProduct.setVisibility(View.VISIBLE);
            scanProduct.setOnClickListener(new ProductToolbarClickListener(this, 2));
        }

        // The PLU field is shown only in Serbia and Kosovo, the same countries where isValid calls
        // generateMissingPlus.
        if(FiscalConfig.getCountry() != Country2.SERBIA && FiscalConfig.getCountry() != Country2.KOSOVO){
            ViewUtil.setViewVisibility(view, R.id.plu_layout, View.GONE);
        }
        isWriting = false;
        return view;

    }

    /**
     * Each price field has its own watcher, built with a different code.
     */
    public final PriceTextWatcher priceWatcher = new PriceTextWatcher(this, 3);
    public final PriceTextWatcher priceWithTaxWatcher = new PriceTextWatcher(this, 0);
    public final PriceTextWatcher priceCommissionWatcher = new PriceTextWatcher(this, 1);
    public final PriceTextWatcher priceFeeWatcher = new PriceTextWatcher(this, 2);

    @Override
    public void onPause() {
        super.onPause();
        // Detaching while paused means text written outside resume, such as by showEntity in
        // onCreateView, does not trigger the watchers.
        if (getView() != null) {
            ((EditText) getView().findViewById(R.id.price)).removeTextChangedListener(priceWatcher);
            ((EditText) getView().findViewById(R.id.priceWithTax)).removeTextChangedListener(priceWithTaxWatcher);
            ((EditText) getView().findViewById(R.id.priceCommission)).removeTextChangedListener(priceCommissionWatcher);
            ((EditText) getView().findViewById(R.id.priceFee)).removeTextChangedListener(priceFeeWatcher);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            ((EditText) getView().findViewById(R.id.price)).addTextChangedListener(priceWatcher);
            ((EditText) getView().findViewById(R.id.priceWithTax)).addTextChangedListener(priceWithTaxWatcher);
            ((EditText) getView().findViewById(R.id.priceCommission)).addTextChangedListener(priceCommissionWatcher);
            ((EditText) getView().findViewById(R.id.priceFee)).addTextChangedListener(priceFeeWatcher);
        }
    }

    /**
     * Both launchers are registered in field initializers, as AndroidX requires registration
     * before the fragment is created.
     */
    public final ActivityResultLauncher takePictureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultHandler(this, 0)
    );

    public final ActivityResultLauncher pickPictureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultHandler(this, 1)
    );

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the selected spinner ids and the name length for onCreateView to restore; a
        // spinner without a selection is left out of the bundle.
        Long catProd = ViewUtil.getEntityId(getView(), R.id.spinnerProductCategory, ProductCategory.class);
        Long meas = ViewUtil.getEntityId(getView(), R.id.spinnerMeasure, Measure.class);
        Long tax = ViewUtil.getEntityId(getView(), R.id.spinnerTaxGroup, TaxGroup.class);
        Long type = ViewUtil.getEntityId(getView(), R.id.spinnerProductType, ItemType.class);
        int nameLength;
        if (ViewUtil.getViewText(getView(), R.id.name) != null) {
            nameLength = ViewUtil.getViewText(getView(), R.id.name).length();
        } else {
            nameLength = 0;
        }
        if (catProd != null) {
            outState.putLong("spinner_category", catProd);
        }
        if (meas != null) {
            outState.putLong("spinner_measure", meas);
        }
        if (tax != null) {
            outState.putLong("spinner_taxgroup", tax);
        }
        if (type != null) {
            outState.putLong("spinner_type", type);
        }
        // The key is spelled exactly as onCreateView reads it.
        outState.putInt("name lenthg", nameLength);

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onNegative(DialogFragment dialog) {
        //NOP
    }

    public static void updateMinStockVisibility(ItemType itemType, View view) {
        // Hides the min stock field and its label for item types whose acType equals "S" ignoring
        // case, and shows them otherwise. A null view is a no-op; itemType and its acType must not
        // be null.
        if (view == null) {
            return;
        }
        Date effectDateDeadline = FiscalConfig.croatiaDeadline;

        if (itemType.acType.equalsIgnoreCase("S")) {
            ViewUtil.setViewVisibility(view, R.id.minStockLabel, View.GONE);
            ViewUtil.setViewVisibility(view, R.id.minStock, View.GONE);
        } else {
            ViewUtil.setViewVisibility(view, R.id.minStockLabel, View.VISIBLE);
            ViewUtil.setViewVisibility(view, R.id.minStock, View.VISIBLE);
        }
    }

}
