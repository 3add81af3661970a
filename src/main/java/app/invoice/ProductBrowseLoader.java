/*
 * Prepares the category list for the product browse screen. run picks categories by the fragment's
 * productType, sets the frequent-products flag and resolves a category name to lastCategoryId.
 * When loading fails, onError builds an empty result and hands it straight to the fragment's
 * applyLoadResult. Both halves tag their CategoryLoadResult with requestId.
 */
package app.invoice;

import android.os.Bundle;

import app.asynctask.BackgroundWork;
import app.asynctask.ErrorCallback;
import app.config.FiscalConfig;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

public final class ProductBrowseLoader implements BackgroundWork, ErrorCallback {
    /**
     * Holds a String when made by the three-argument constructor and a Bundle when made by the
     * four-argument one; run casts it to String and onError casts it to Bundle.
     */
    public final Object query;
    public final long requestId;
    public final ProductBrowseFragment fragment;

    public ProductBrowseLoader(ProductBrowseFragment fragment, long requestId, String query) {
        this.fragment = fragment;
        this.requestId = requestId;
        this.query = query;
    }

    @Override // app.asynctask.ErrorCallback
    public void onError(Exception exc) {
        ProductBrowseFragment productBrowseFragment = this.fragment;
        // viewCreated is cleared even when the fragment is detached and the fallback below is
        // skipped.
        productBrowseFragment.viewCreated = false;
        Log.d("ProductBrowseFragment", "Product browse startup failed", exc);
        if (!productBrowseFragment.isAdded() || productBrowseFragment.searchField == null) {
            return;
        }
        // The fallback carries an empty category list with the same requestId and is applied with
        // the Bundle from query.
        CategoryLoadResult data = new CategoryLoadResult();
        data.products = new ArrayList<>();
        data.categoryId = this.requestId;
        ProductBrowseFragment.applyLoadResult(productBrowseFragment, data, (Bundle) this.query);
    }

    @Override // app.asynctask.BackgroundWork
    public Object run() {
        String str = (String) this.query;
        CategoryLoadResult data = new CategoryLoadResult();
        ProductBrowseFragment fragment = this.fragment;
        // productType 0 loads purchase categories, 1 loads sale categories, and any other value
        // loads none.
        if (fragment.productType == 0) {
            data.products = ProductCategory.queryCategoryForPurchase();
        } else if (fragment.productType == 1) {
            data.products = ProductCategory.queryCategoryForSale();
        } else {
            data.products = new ArrayList<>();
        }
        // showFrequent becomes true only when the setting is on, the type is not 2 and at least
        // one frequent sale product exists.
        if (fragment.productType != 2 && FiscalConfig.isShowMostFrequent()) {
            data.showFrequent = Product.queryProductsForSaleFrequent().size() > 0;
        }
        data.categoryId = this.requestId;
        // A null name, an unknown category or a category without an id leaves lastCategoryId at
        // its default.
        if (str != null) {
            Entity category = new ProductCategory().get(str);
            if (category != null) {
                Long l = category.id;
                if (l != null) {
                    data.lastCategoryId = l;
                }
            }
        }
        return data;
    }

    /**
     * Stores the Bundle for onError; categoryName is not kept.
     */
    public ProductBrowseLoader(ProductBrowseFragment fragment, long requestId, String categoryName, Bundle query) {
        this.fragment = fragment;
        this.requestId = requestId;
        this.query = query;
    }
}
