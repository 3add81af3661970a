/*
 * Applies the outcome of one product search to the browse fragment. Each callback carries the
 * request number it was made with, and it acts only while that number still equals the fragment's
 * requestCount and the fragment is attached, so answers to older searches are dropped. A result
 * either reports a missing product, delivers a code match to onResultReady, auto-picks a product
 * whose barcode equals the query through onProductChosen, or refills the product list. A beep
 * confirms some automatic picks.
 */
package app.invoice;

import android.media.ToneGenerator;
import android.view.View;
import android.widget.EditText;

import androidx.emoji2.text.Quadruple;

import app.asynctask.ErrorCallback;
import app.asynctask.ResultCallback;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.monitor.Log;
import product.ProductLists;
import app.util.FormatUtils;
import app.util.ViewUtil;

import java.util.ArrayList;

import si.a1.blagajna.R;

public final class ProductSearchCallback implements ResultCallback, ErrorCallback {
    public final ProductBrowseFragment fragment;
    public final int requestId;
    /**
     * Created on first use and shared by every instance.
     */
    private static ToneGenerator beepGenerator;

    public ProductSearchCallback(ProductBrowseFragment fragment, int requestId) {
        this.fragment = fragment;
        this.requestId = requestId;
    }

    private static void playBeep() {
        if (beepGenerator == null) {
            // Stream 5 is the notification stream and 100 is full volume; tone 24 is the
            // platform's short beep.
            beepGenerator = new ToneGenerator(5, 100);
        }
        beepGenerator.startTone(24);
    }

    @Override // app.asynctask.ErrorCallback
    public void onError(Exception exc) {
        ProductBrowseFragment productBrowseFragment = this.fragment;
        if (!productBrowseFragment.isAdded()) {
            return;
        }
        // An error from an outdated search is ignored, so it cannot hide the progress indicator of
        // a newer one.
        int thisRequest = this.requestId;
        int latestRequest = productBrowseFragment.requestCount;
        if (thisRequest != latestRequest) {
            return;
        }
        productBrowseFragment.setProgressVisible(false);
        Log.d("ProductBrowseFragment", "Product load failed", exc);
    }

    @Override // asynctask.ResultCallback
    public void onResult(Object data) {
        ProductListData result = (ProductListData) data;
        ProductBrowseFragment productBrowseFragment = this.fragment;
        // ignore results of outdated searches
        if (!productBrowseFragment.isAdded() || this.requestId != productBrowseFragment.requestCount) {
            return;
        }
        productBrowseFragment.setProgressVisible(false);
        // enabled marks a product that does not exist: a toast is shown, the query is cleared and
        // the list keeps its previous content.
        if (result.enabled) {
            ViewUtil.showShortToastMessage(productBrowseFragment.getString(R.string.error_product_doesnt_exist));
            EditText searchField = productBrowseFragment.searchField;
            if (searchField != null) {
                searchField.setText("");
            }
            return;
        }
        // A match holds a product in first and a code in second; it is delivered only if the code
        // equals the product's trimmed barcode or trimmed code, and either way the field is
        // cleared without refreshing the list.
        Quadruple match = result.content;
        if (match != null) {
            String code = (String) match.second;
            if (code != null && !FormatUtils.isBlank(code)) {
                Product product = (Product) match.first;
                boolean matchesBarcode = product != null && product.upc_code != null
                        && product.upc_code.trim().equals(code);
                if (matchesBarcode || (product != null && product.code != null && product.code.trim().equals(code))) {
                    ProductSelectionListener listener = productBrowseFragment.listener;
                    if (listener != null) {
                        listener.onResultReady(match);
                        try {
                            playBeep();
                        } catch (Throwable e) {
                            // the confirmation beep is optional
                        }
                    }
                }
            }
            EditText searchField = productBrowseFragment.searchField;
            if (searchField != null) {
                searchField.setText("");
            }
            return;
        }
        ArrayList products = result.items;
        if (products != null) {
            EditText searchField = productBrowseFragment.searchField;
            // hasQuery is false for a missing field or blank text, which turns off both auto-pick
            // paths below.
            boolean hasQuery = searchField != null && searchField.getText() != null
                    && !FormatUtils.isBlank(productBrowseFragment.searchField.getText().toString());
            boolean chosen = false;
            // In silent mode any number of results is searched and the pick plays no beep; when no
            // listener is attached nothing is chosen and the loop continues, e.g. query ' 123 '
            // matches barcode '123'.
            if (productBrowseFragment.silent && products.size() > 0 && hasQuery) {
                // scanned barcode: pick the product whose barcode matches exactly
                String query = productBrowseFragment.searchField.getText().toString().trim();
                int size = products.size();
                for (int i = 0; i < size; i++) {
                    Product product = (Product) products.get(i);
                    if (product.upc_code != null && product.upc_code.trim().equals(query)) {
                        ProductSelectionListener listener = productBrowseFragment.listener;
                        if (listener != null) {
                            listener.onProductChosen(product);
                            chosen = true;
                            break;
                        }
                    }
                }
            } else if (products.size() == 1 && hasQuery) {
                String query = productBrowseFragment.searchField.getText().toString().trim();
                Product first = (Product) products.get(0);
                if (first != null && first.upc_code != null && first.upc_code.trim().equals(query)) {
                    chosen = true;
                    ProductSelectionListener listener = productBrowseFragment.listener;
                    if (listener != null) {
                        listener.onProductChosen(first);
                        try {
                            playBeep();
                        } catch (Throwable e) {
                            // the confirmation beep is optional
                        }
                    }
                }
            }
            // After a pick, the field is emptied and refocused for the next scan, and the list is
            // left as it was.
            if (chosen) {
                EditText field = productBrowseFragment.searchField;
                if (field != null) {
                    field.setText("");
                    productBrowseFragment.searchField.requestFocus();
                    productBrowseFragment.updateClearButton();
                }
                return;
            }
        }
        // result.items may be null here, and orEmpty covers that case.
        ArrayList items = productBrowseFragment.productList;
        // Reached when nothing was auto-picked, including silent searches with no barcode match.
        items.clear();
        items.addAll(app.product.ProductListAdapter.wrapProducts(new ArrayList(ProductLists.orEmpty(result.items))));
        productBrowseFragment.adapter.notifyDataSetChanged();
        View searchView = productBrowseFragment.searchField;
        if (searchView != null) {
            searchView.requestFocus();
        }
    }
}
