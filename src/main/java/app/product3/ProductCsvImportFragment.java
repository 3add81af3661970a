/*
 * Imports products from the CSV lines passed as the "lines" argument, behind a non-cancelable
 * horizontal progress dialog. onCreateDialog resets counters and lookup caches and submits one
 * DelayedRunnable to the UI task runner's serial executor. importRow turns one parsed row into a
 * Product, matched by name or newly created, and saves it. Rows fail independently: each failure
 * raises failCount, while updatedCount counts existing products that were saved. The running flag
 * and the retained instance stop a recreated dialog from starting a second import.
 */
package app.product3;

import app.holder.ErrorReporter;
import app.fiscal2.MoneyAmount;
import app.asynctask.UiTaskRunner;
import app.util.FormatUtils;
import app.tasks.DelayedRunnable;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.entity.ItemType;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.monitor.Log;

import si.a1.blagajna.R;

public class ProductCsvImportFragment extends DialogFragment {
    public java.util.List lines;
    public ProgressDialog progressDialog;
    public boolean running;

    public String lastError;
    public int failCount;
    public int updatedCount;
    public int lastRow = 0;

    public final UiTaskRunner loader;
    // Caches — avoid repeated DB lookups for the same values
    public final java.util.HashMap itemTypeIds;
    /**
     * Caches also store null for codes that were not found, so a missing code is looked up only
     * once per import; onCreateDialog clears them before each run.
     */
    public final java.util.HashMap taxGroupIds;
    public final java.util.HashMap categoryIds;
    public final java.util.HashMap measureIds;
    public final java.util.HashMap taxFactors;

    public ProductCsvImportFragment() {
        this.lastError = "";
        this.failCount = 0;
        this.updatedCount = 0;
        this.lastRow = 0;
        this.loader = UiTaskRunner.INSTANCE;
        this.itemTypeIds = new java.util.HashMap();
        this.taxGroupIds = new java.util.HashMap();
        this.categoryIds = new java.util.HashMap();
        this.measureIds = new java.util.HashMap();
        this.taxFactors = new java.util.HashMap();
        this.running = false;

    }

    /**
     * Returns column idx trimmed, or "" when the row is shorter or the cell is null; for a
     * four-column row, idx 5 gives "".
     */
    public static String getTrimmedArg(int idx, java.util.ArrayList list) {
        return ((idx < list.size()) && (list.get(idx) != null))
            ? ((String) list.get(idx)).trim()
            : "";
    }

    /**
     * The first Tax of the group supplies the factor. The result is cached even when null, so an
     * error is reported only on the first lookup of a group without taxes, and later calls return
     * null silently. A null id reports an error every time and is not cached.
     */
    public final MoneyAmount taxFactorForGroup(Long taxGroupId) {
        if (taxGroupId == null) {
            ErrorReporter.reportError("Invalid tax group");
            return null;
        }
        if (taxFactors.containsKey(taxGroupId)) {
            return (MoneyAmount) taxFactors.get(taxGroupId);
        }
        java.util.ArrayList<Tax> taxes = Tax.queryByTaxGroupId(taxGroupId);
        MoneyAmount factor = null;
        if (taxes != null && !taxes.isEmpty()) {
            factor = taxes.get(0).factor;
        }
        taxFactors.put(taxGroupId, factor);
        if (factor != null) {
            return factor;
        } else {
            ErrorReporter.reportError("Tax factor not found");
            return null;
        }
    }

    public static void importRow(ProductCsvImportFragment self, java.util.ArrayList row, int rowIndex) {
        String name = getTrimmedArg(0, row);
        String itemTypeCode = getTrimmedArg(1, row);
        String taxGroupCode = getTrimmedArg(2, row);
        String priceWithTaxStr = getTrimmedArg(3, row);

        // Columns 0 to 3 are required; a row missing any of them is counted as failed and logged
        // with its 1-based number, so rowIndex 0 is reported as row 1.
        if (name.isEmpty() || itemTypeCode.isEmpty() || taxGroupCode.isEmpty() || priceWithTaxStr.isEmpty()) {
            Log.error("ProductCSVLoadFragment",
                self.getString(R.string.toast_csv_import_fail) + (rowIndex + 1) +
                " As one of the necessary values is empty");
            self.failCount++;
            return;
        }

        try {
            // lastRow is reset before the lookup and set to rowIndex only when an existing product
            // is found, so the catch undoes the updatedCount increment only for the row that made
            // it.
            self.lastRow = -1;
            Product product = Product.getProductByName(name);
            if (product == null) {
                product = new Product();
                product.id = FormatUtils.parseConfigLong("");
                product.product_uid = FormatUtils.generateUid();
                product.code = Product.getNextCode('P');
            } else {
                self.updatedCount++;
                self.lastRow = rowIndex;
            }

            product.name = name;

            // Resolve item_type
            Long itemTypeId;
            // containsKey is used rather than a null test, because a cached null records a code
            // that was already looked up and not found.
            if (self.itemTypeIds.containsKey(itemTypeCode)) {
                itemTypeId = (Long) self.itemTypeIds.get(itemTypeCode);
            } else {
                itemTypeId = itemTypeCode.isEmpty() ? null : ItemType.getIdFromCode(itemTypeCode);
                self.itemTypeIds.put(itemTypeCode, itemTypeId);
            }
            product.setItemType_id = itemTypeId;

            // Resolve tax_group
            Long taxGroupId;
            if (self.taxGroupIds.containsKey(taxGroupCode)) {
                taxGroupId = (Long) self.taxGroupIds.get(taxGroupCode);
            } else {
                taxGroupId = taxGroupCode.isEmpty() ? null : TaxGroup.getIdFromCode(taxGroupCode);
                self.taxGroupIds.put(taxGroupCode, taxGroupId);
            }
            product.tax_group_id = taxGroupId;

            MoneyAmount taxFactor = self.taxFactorForGroup(taxGroupId);
            MoneyAmount priceWithTax = new MoneyAmount(priceWithTaxStr);
            product.price_with_tax = priceWithTax;

            // Columns 4 to 6 are optional; an empty category or measure code gives a null id
            // without a lookup, and an empty UPC is stored as null.
            String categoryCode = getTrimmedArg(4, row);
            String measureCode = getTrimmedArg(5, row);
            String upcCode = getTrimmedArg(6, row);

            Long categoryId;
            if (self.categoryIds.containsKey(categoryCode)) {
                categoryId = (Long) self.categoryIds.get(categoryCode);
            } else {
                categoryId = categoryCode.isEmpty() ? null : ProductCategory.getIdFromCode(categoryCode);
                self.categoryIds.put(categoryCode, categoryId);
            }
            product.product_category_id = categoryId;

            Long measureId;
            if (self.measureIds.containsKey(measureCode)) {
                measureId = (Long) self.measureIds.get(measureCode);
            } else {
                measureId = measureCode.isEmpty() ? null : Measure.getIdFromCode(measureCode);
                self.measureIds.put(measureCode, measureId);
            }
            product.measure_id = measureId;
            product.upc_code = upcCode.isEmpty() ? null : upcCode;

            // The net price is the gross price divided by one plus the tax factor to six places,
            // then rounded to cents: 12.20 with a factor of 0.22 gives 12.20 / 1.22 = 10.000000,
            // stored as 10.00.
            MoneyAmount priceExclTax = priceWithTax.divideRounded6(
                MoneyAmount.ONE.add(taxFactor));
            product.price = new MoneyAmount(priceExclTax.roundToCents());

            product.price_fee = MoneyAmount.ZERO;
            product.price_commission = null;
            product.min_stock = null;
            // Item type code "200" turns on warehouse tracking, and codes "203" or "204" mark the
            // product composite; the remaining flags get the same fixed values for every row.
            product.is_track_warehouse = itemTypeCode.equals("200");
            product.is_whole = FormatUtils.isYes("N");
            product.is_composite = itemTypeCode.equals("203") || itemTypeCode.equals("204");
            product.is_for_sale = FormatUtils.isYes("Y");
            product.picture_id = null;
            product.is_active = FormatUtils.isYes("Y");
            product.default_quantity = MoneyAmount.ONE;
            product.is_scale = FormatUtils.isYes("N");
            product.anPrice = null;

            product.save();
            return;
        } catch (Exception e) {
            String msg = e.getMessage();
            Log.debugWithException("ProductCSVLoadFragment",
                self.getString(R.string.toast_csv_import_fail) + (rowIndex + 1) + " " + msg, e);
            self.failCount++;
            if (self.lastRow == rowIndex) {
                self.updatedCount--;
            }
            return;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps running, the counters and the caches across configuration
        // changes.
        setCancelable(false);
        setRetainInstance(true);
    }

    @Override
    public final void onDestroy() {
        loader.cancelAll();
        super.onDestroy();
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Dismissal only logs while an import is running; it does not stop the import.
        if (running) {
            Log.log(3, "ProductCSVLoadFragment", "onDismiss");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.log(3, "ProductCSVLoadFragment", "onCreateDialog");

        String[] lines = getArguments().getStringArray("lines");
        // Missing arguments count as no lines, giving a progress maximum of 0.
        if (lines == null) lines = new String[0];
        this.lines = java.util.Arrays.asList(lines);

        this.progressDialog = new ProgressDialog(this.getActivity(), this.getTheme());
        this.progressDialog.setMessage(getString(R.string.label_please_wait) + "...");
        // Style 1 is ProgressDialog.STYLE_HORIZONTAL, a bar whose maximum is the line count.
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMax(this.lines.size());
        this.progressDialog.setProgress(0);
        this.progressDialog.show();

        final ProgressDialog dialog = this.progressDialog;
        // A dialog recreated during an import returns here, showing a fresh progress dialog
        // without submitting the import again.
        if (this.running) return dialog;
        this.running = true;
        this.failCount = 0;
        this.updatedCount = 0;
        this.itemTypeIds.clear();
        this.taxGroupIds.clear();
        this.categoryIds.clear();
        this.measureIds.clear();
        this.taxFactors.clear();

        loader.submitRunnable(loader.serialExecutor, UiTaskRunner.NO_OWNER, new DelayedRunnable(this, 13));
        return dialog;
    }
}
