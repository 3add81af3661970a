/*
 * Runs a product query in the background and wraps the result in ProductListData, while
 * RegistrationTask uses onResult to report a registration check. With wrapper set, run looks up a
 * single product by the Quadruple's second value; otherwise it picks a list query from categoryId,
 * searchText and mode.
 */
package app.background;

import android.text.TextUtils;

import androidx.emoji2.text.Quadruple;

import app.asynctask.BackgroundWork;
import app.invoice.ProductListData;
import app.util.ViewUtil;
import fiscal.rs.RsPrinterAdapter;

import eu.ralsaren.pantheonra.entity.Product;

import java.util.ArrayList;

import si.a1.blagajna.R;

/**
 * Fields change meaning by caller. In run, wrapper is cast to Quadruple and categoryId to Long; in
 * onResult, wrapper is an RsPrinterAdapter. RegistrationTask stores a fragment in categoryId.
 */
public final class ProductSearchTask implements BackgroundWork {
    public Object wrapper;
    public String searchText;
    public int mode;
    public Object categoryId;

    public void onResult() {
        // A null wrapper makes this a no-op; otherwise its delegate must be a
        // RegistrationDetailFragment.
        RsPrinterAdapter wrapper = (RsPrinterAdapter)this.wrapper;
        if (wrapper != null) {
            int mode = this.mode;
            RegistrationDetailFragment detail = (RegistrationDetailFragment)wrapper.delegate;
            // Mode 2, set by RegistrationTask on success, refreshes device info and shows the
            // success toast. Mode 3 shows the fragment's registrationPresenter.searchText if it is
            // not null. Any other mode does nothing.
            if (mode == 2) {
                detail.fillDeviceInfo(null);
                ViewUtil.showShortToast(R.string.toast_check_registration_success);
            } else if (mode == 3) {
                String error = detail.registrationPresenter.searchText;
                if (error != null) {
                    ViewUtil.showLongToastText(error);
                }
            }
        }
    }

    @Override
    public Object run() {
        Quadruple info = (Quadruple)this.wrapper;
        if (info != null) {
            // Only exactly one match fills first and returns the Quadruple as content; zero or
            // several matches return data with enabled set and no content.
            ArrayList products = Product.queryProductsForSaleSearchEAN((String)info.second);
            if (products.size() == 1) {
                info.first = (Product)products.get(0);
            } else {
                info = null;
            }
            if (info != null) {
                ProductListData data = new ProductListData();
                data.content = info;
                return data;
            }
            ProductListData data = new ProductListData();
            data.enabled = true;
            return data;
        }
        Long id = (Long)this.categoryId;
        String query = this.searchText;
        int mode = this.mode;
        ArrayList products2;
        // A categoryId above 0 or at most -2 selects by category, while null, -1 and 0 fall
        // through to the search-text branches. For -2, mode 2 lists cash receipt products and any
        // other mode lists frequent sale products.
        if (id != null && (id > 0L || id <= -2L)) {
            if (id == -2L) {
                if (mode == 2) {
                    products2 = Product.queryProductsForCashReceipt();
                } else {
                    products2 = Product.queryProductsForSaleFrequent();
                }
            } else if (mode == 1) {
                products2 = Product.queryProductsForSaleFromCategory(id);
            } else {
                products2 = Product.queryProductsForPurchaseFromCategory(id);
            }
        } else if (!TextUtils.isEmpty(query) && mode == 2) {
            products2 = Product.queryProductsForCashReceipt(query);
        } else if (!TextUtils.isEmpty(query) && mode == 1) {
            products2 = Product.queryProductsForSaleSearch(query);
        } else if (!TextUtils.isEmpty(query) && mode == 0) {
            products2 = Product.queryProductsForPurchaseSearch(query);
        } else if (mode == 1) {
            products2 = Product.queryProductsForSale();
        } else if (mode == 2) {
            products2 = Product.queryProductsForCashReceipt();
        } else {
            products2 = Product.queryProductsForPurchase();
        }
        ProductListData data = new ProductListData();
        data.items = products2;
        return data;
    }
}
