/*
 * Edits the parts of the product behind one invoice item and prices that item from them.
 * onCreateView loads the invoice item by id and then its product, builds one row per stored
 * ProductPart and recalculates the price. Each row's tag holds its ProductPart, and
 * readPartsFromView turns the rows back into parts carrying the measure and quantity currently
 * shown. save uses isDirty to compare those parts with the stored ones, validates them and writes
 * them in a transaction. The shared quantityWatcher is attached to each quantity field when a row
 * is added and on resume, and removed on pause.
 */
package app.invoice;

import androidx.activity.result.contract.ActivityResultContracts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import app.billing.InvoiceCalculator;
import app.checks.Checks;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.dialog.YesNoDialogListener;
import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;
import app.product3.ResultDispatcher;
import app.tasks.DelayedRunnable;
import app.undo.DetailListener;
import app.undo.UndoToken;
import app.util.MultiTextWatcher;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductPart;
import eu.ralsaren.pantheonra.monitor.Log;

import com.bumptech.glide.QueryHelpers;

import java.util.ArrayList;

import si.a1.blagajna.R;

public class InvoiceAddDynamicProductFragment extends Fragment implements YesNoDialogListener {

    private static final String TAG = "InvoiceAddDyncamicProductFragment";

    /**
     * Key for the item id in saved state; the first creation reads the id from the "itemId"
     * argument instead.
     */
    private static final String KEY_ITEM_ID = "invoiceId";


    /**
     * Set from the host context in onAttach and cleared in onDetach; save and updatePrice check it
     * for null before notifying.
     */
    public DetailListener listener;
    /**
     * Taken from the listener in onAttach, then replaced in onCreateView by the product of the
     * loaded invoice item.
     */
    public Product product;

    public InvoiceItem invoiceItem;

    public View rootView;

    /**
     * Registered in a field initializer, so registration happens while the fragment is being
     * constructed, before it is started, as the Activity Result API requires.
     */
    public final ActivityResultLauncher resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        new ResultDispatcher(this, 3));

    public final InvoiceCalculator calculator = CursorUtils.getInvoiceCalculator();
    /**
     * One watcher instance is shared by every quantity field, which lets onPause and onResume
     * detach and reattach it field by field.
     */
    public final MultiTextWatcher quantityWatcher = new MultiTextWatcher(this, 6);

    public static InvoiceAddDynamicProductFragment instance;

    /**
     * Builds a fresh list from the rows in layoutParts. Each child whose tag is a ProductPart is
     * copied, given the measure chosen in its spinner and the quantity typed in its field, and
     * stored back as the row's tag, so the tag holds the last values read. Children with any other
     * tag are logged and skipped.
     */
    public static ArrayList<ProductPart> readPartsFromView(View view) {
        ArrayList<ProductPart> parts = new ArrayList<>();
        ViewGroup list = view.findViewById(R.id.layoutParts);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag == null || !(tag instanceof ProductPart)) {
                Log.error(TAG, "Unexpected product part tag " + tag);
                continue;
            }
            ProductPart part = new ProductPart((ProductPart)tag);
            part.measure_id = ViewUtil.getEntityId(list.getChildAt(i), R.id.measure,
                    Measure.class);
            part.quantity = ViewUtil.getDecimal(list.getChildAt(i), R.id.quantity);
            parts.add(part);
            list.getChildAt(i).setTag(part);
        }
        return parts;
    }

    /**
     * Returns an UndoToken describing the outcome. With no changes it holds no product and both
     * flags are false. When a rule blocks the save, it holds no product and the third argument is
     * true. After a successful save it holds the product, with product_id in its undo values.
     */
    public static UndoToken save(InvoiceAddDynamicProductFragment fragment) {
        if(!fragment.isDirty()) {
            return new UndoToken(null, false, false);
        } else {
            ViewGroup list = fragment.getView().findViewById(R.id.layoutParts);
            int listCount = list.getChildCount();
            if(fragment.product != null && fragment.product.id != null) {
                // A product that appears as child_product_id in any tRA_SetProdSt row is not
                // saved; a count of zero or a null result lets the save continue.
                Integer regulationCount = (Integer)QueryHelpers.queryInteger(
                        "SELECT COUNT(*) FROM tRA_SetProdSt WHERE child_product_id=:p",
                        new String[]{"" + fragment.product.id});
                if(regulationCount != null && regulationCount.intValue() > 0) {
                    ViewUtil.showShortToastResource(R.string.toast_product_regulation_warning);
                    return new UndoToken(null, false, true);
                }
            }

            ArrayList<ProductPart> parts = readPartsFromView(fragment.getView());
            int i = 0;
            for (int partsCount = parts.size(); i < partsCount; i++) {
                ProductPart part = parts.get(i);
                // Each part needs a quantity above zero: 0 or -1 stops the save with a toast
                // naming that part's product, while 0.5 passes.
                if(part.quantity == null || part.quantity.isLessThan(MoneyAmount.ZERO) || part.quantity.isEqualTo(MoneyAmount.ZERO)) {
                    ViewUtil.showShortToastMessage(fragment.getString(R.string.toast_product_regulation_warning4, Product.get(part.child_product_id.longValue()).name));
                    return new UndoToken(null, false, true);
                }
            }

            if(fragment.product == null) {
                return null;
            }

            UndoToken result = new UndoToken(fragment.product,
                true, false);
            fragment.getView();
            parts = readPartsFromView(fragment.getView());


            // endTransaction runs in finally, so the transaction is closed even when saving the
            // parts throws; the success mark is set only after setAndSaveProductParts returns.
            DbSession.beginTransaction2();

            try {
                fragment.product.setAndSaveProductParts(parts);
                DbSession.setTransactionSuccessful2(); // commit the changes
            } finally {
                DbSession.endTransaction();
            }

            result.undoValues.putLong("product_id", fragment.product.id);
            // listener is null once the fragment is detached, so the notification is skipped then.
            if(fragment.listener != null) {
                fragment.listener.onItemStored(fragment.product);
            }
            return result;
        }
    }

    /**
     * Inflates one part row and appends it to partList. A part without a measure takes its
     * product's measure, which changes the passed part. The spinner offers every measure with the
     * same unit as that measure and preselects it. The remove button carries the row as its tag
     * for ProductActionClickListener action 0, and the quantity field gets the shared watcher.
     */
    public void addPartRow(ProductPart part, ViewGroup partList) {
        Product partProduct = Product.get(part.child_product_id.longValue());
        if(part.measure_id == null) {
            part.measure_id = partProduct.measure_id;
        }
        Measure measure = Measure.get(part.measure_id.longValue());
        ArrayList<Measure> measures = Measure.queryByUnit(measure.unit);
        RelativeLayout view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.item_product_part, partList, false);
        ViewUtil.setViewText(view, R.id.name, partProduct.name);
        ViewUtil.setDecimalText(view, R.id.quantity, part.quantity);
        ViewUtil.populateListSpinner(view, R.id.measure, getActivity(),
        measures, measure);
        ImageButton button = view.findViewById(R.id.removePart);
        button.setTag(view);
        button.setOnClickListener(new ProductActionClickListener(this,0));
        EditText editText = view.findViewById(R.id.quantity);
        editText.addTextChangedListener(this.quantityWatcher);

        // The row tag is what readPartsFromView and isDirty read back.
        view.setTag(part);
        partList.addView(view);
    }

    /**
     * Sums quantity times price_with_tax over the product's stored parts, not the rows on screen;
     * for example, parts 2 × 1.50 and 1 × 3.00 give 6.00.
     */
    public void updatePrice() {
        InvoiceCalculator calc = calculator;
        MoneyAmount newPrice = MoneyAmount.ZERO;

        ArrayList<ProductPart> productParts = product.getProductParts();
        int i = 0;
        for (int productPartsCount = productParts.size(); i < productPartsCount; i++) {
            ProductPart part = productParts.get(i);
            Product partProduct = Product.get(part.child_product_id.longValue());
            MoneyAmount priceOfPart = part.quantity.multiply(partProduct.price_with_tax);
            newPrice = newPrice.add(priceOfPart);
        }
        try {
            // The sum becomes the item's original price. The item data is then pushed into its
            // invoice and the whole invoice is recalculated before the listener hears of the
            // change. A CloudJsonException stops this chain and is shown as a toast.
            calc.applyOriginalPrice(invoiceItem, newPrice);
            Invoice invoice = Invoice.get(invoiceItem.invoice_id.longValue());
            invoice.updateItemData(invoiceItem, true);
            calc.recalculateInvoice(invoice, true);
            if(listener != null) {
                listener.onItemChanged(product);
            }
        } catch(CloudJsonException e) {
            Log.debugWithException(TAG, "error changing price on invoice item", e);
            ViewUtil.showShortToastMessage(e.getLocalizedMessage());
        }
    }

    /**
     * A missing product is never dirty and a product without an id always is; otherwise the rows
     * are compared with the stored parts. Reading the rows also rewrites their tags.
     */
    public boolean isDirty() {
        if(product == null) {
            Log.log(3, TAG, "entity null in isDirty check? something went wrong?");
            return false;
        } else if(product.id == null) {
            Log.log(3, TAG, "dirty new entity");
            return true;
        } else {
            boolean partsDirty = !Product.equalProductParts(readPartsFromView(getView()), product.getProductParts());
            Log.log(3, TAG, "partsDirty " + partsDirty + ": " + product);
            return partsDirty;
        }
    }

    /**
     * Rebuilds the part rows from this.product; item is only checked for null. The rows are
     * cleared first, so calling it again, as the cancel dialog does, replaces rows instead of
     * adding duplicates. The add, save and discard buttons get ProductActionClickListener actions
     * 1, 2 and 3.
     */
    public void writeToView(Product item, View view) {
        if (item != null) {
            Log.log(3, TAG, "writeToView start");
            ImageButton addButton = view.findViewById(R.id.addPart);
            addButton.setOnClickListener(new ProductActionClickListener(this,1));
            Button save = view.findViewById(R.id.save);
            Button cancel = view.findViewById(R.id.discard);
            save.setOnClickListener(new ProductActionClickListener(this,2));
            cancel.setOnClickListener(new ProductActionClickListener(this,3));

                Product product = this.product;
                ViewGroup parts = view.findViewById(R.id.layoutParts);
                parts.removeAllViews();
                ArrayList<ProductPart> pp = product.getProductParts();
                int i = 0;
                for (int ppC = pp.size(); i < ppC; i++) {
                    ProductPart part = pp.get(i);
                    addPartRow(part, parts);
                }
        }
    }

    @Override
    public void onCancelled(androidx.fragment.app.DialogFragment dialogFragment) {
    }

    @Override
    public void onDateRangeConfirmed(androidx.fragment.app.DialogFragment dialogFragment) {

        // Only the dialog tagged "cancel_dialog" is handled. The rows are rebuilt from the stored
        // parts, dropping unsaved edits, and the listener is told the edit was cancelled.
        if (dialogFragment.getTag().equals("cancel_dialog")) {
            writeToView(product, getView());
            listener.onItemCanceled(product);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement DetailListener; if the cast fails, Checks.checkImplements
            // reports it.
            listener = (DetailListener) context;
            product = (Product) listener.getEntity();
        } catch (ClassCastException e) {
            Checks.checkImplements(context, " must implement IMdListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Long id;
        // After recreation the id comes from saved state, which holds -1 when no item was known.
        if (savedInstanceState != null) {
            id = Long.valueOf(savedInstanceState.getLong(KEY_ITEM_ID));
        } else {
            id = Long.valueOf(getArguments().getLong("itemId"));
        }
        invoiceItem = InvoiceItem.get(id.longValue());
        // With no item, no product id or no product, an empty placeholder view is returned.
        // DelayedRunnable action 17 is posted to run after that view is attached.
        if(invoiceItem == null || invoiceItem.product_id == null) {
            rootView = new View(inflater.getContext());
            rootView.post(new DelayedRunnable(this, 17));
        } else {
            product = Product.get(invoiceItem.product_id.longValue());
            if(product == null) {
                rootView = new View(inflater.getContext());
                rootView.post(new DelayedRunnable(this, 17));
            } else {
                rootView = inflater.inflate(R.layout.fragment_invoice_add_dynamic_product, container, false);
                writeToView(product, rootView);
                // Runs on each view creation, so the item price matches the stored parts as soon
                // as the screen opens.
                updatePrice();
            }
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the watcher while paused keeps quantity text changes from being handled until
        // onResume reattaches it.
        if(invoiceItem != null && product != null) {

        if(getView() != null) {
            ViewGroup list = getView().findViewById(R.id.layoutParts);

            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                EditText editText = list.getChildAt(i).findViewById(R.id.quantity);
                editText.removeTextChangedListener(quantityWatcher);
            }
        }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(invoiceItem != null && product != null && getView() != null) {
            ViewGroup list = getView().findViewById(R.id.layoutParts);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                EditText editText = list.getChildAt(i).findViewById(R.id.quantity);
                // Removing before adding keeps each field at one registration, since rows built by
                // addPartRow already have the watcher.
                editText.removeTextChangedListener(quantityWatcher);
                editText.addTextChangedListener(quantityWatcher);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // -1 is stored when the item or its id is missing.
        if (invoiceItem != null && invoiceItem.id != null) {
            outState.putLong(KEY_ITEM_ID, invoiceItem.id.longValue());
        } else {
            outState.putLong(KEY_ITEM_ID, -1L);
        }
    }

    @Override
    public void onNegative(androidx.fragment.app.DialogFragment dialogFragment) {
    }


}
