/*
 * Connects the product browse fragment to three callbacks: a category pick by index, a scanner
 * activity result, and a product selection forwarded to the fragment's own listener. A scan fills
 * the search field and starts a refresh with false, the same refresh that Enter triggers with
 * true.
 */
package app.invoice;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import eu.ralsaren.pantheonra.entity.Product;
import app.product.ProductSelectionListener;

public final class ScanResultHandler implements IntSelectListener, ProductSelectionListener, ActivityResultCallback<ActivityResult> {
    public final ProductBrowseFragment fragment;

    public ScanResultHandler(ProductBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override // app.invoice.IntSelectListener
    public void onItemSelected(int index) {
        this.fragment.onCategorySelected(index);
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(ActivityResult activityResult) {
        // Cancelled scans are ignored.
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            Intent intent = activityResult.getData();
            if (intent == null) {
                return;
            }
            // Both extras are checked; if both are present, the field ends up holding
            // SCANNED_BARCODE and the refresh runs twice, and only SCAN_RESULT clears the field's
            // tag.
            if (intent.hasExtra("SCAN_RESULT")) {
                this.fragment.searchField.setText(intent.getStringExtra("SCAN_RESULT"));
                this.fragment.searchField.setTag(null);
                this.fragment.refreshProducts(false);
            }
            if (intent.hasExtra("SCANNED_BARCODE")) {
                this.fragment.searchField.setText(intent.getStringExtra("SCANNED_BARCODE"));
                this.fragment.refreshProducts(false);
            }
        }
    }

    @Override // product.ProductSelectionListener
    public void onProductSelected(Product product) {
        app.invoice.ProductSelectionListener productBrowseListener = this.fragment.listener;
        // With no listener attached, the selection is dropped.
        if (productBrowseListener != null) {
            productBrowseListener.onProductChosen(product);
        }
    }
}
