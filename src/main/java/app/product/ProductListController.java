/*
 * Fills a product list from Product queries chosen by category and filterType, then refreshes the
 * adapter. selectCategory clears the search text and hides the keyboard through the attached view,
 * then loads the products of the chosen category. search runs a text query instead. Both empty the
 * list first and add the results wrapped as ProductStock, so products, categories and adapter must
 * be set before either is called.
 */
package app.product;

import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;

import app.enums.ViewMode;
import app.inventory.ui.InventoryAdapter;

import java.util.ArrayList;

public final class ProductListController {
    public ArrayList<ProductCategory> categories;
    public ArrayList products;
    public InventoryAdapter picker;
    public boolean loaded;
    public ProductSearchFragment view;
    /**
     * 1 selects sale queries and 0 purchase queries. With any other value the list ends up empty,
     * except for the category with id -1.
     */
    public int filterType;
    public ProductListAdapter adapter;
    public SearchTextWatcher textWatcher;
    public ViewMode displayMode;

    /**
     * Wraps each Product in a new ProductStock in query order; an element that is not a Product
     * makes the cast throw.
     */
    public static ArrayList toProductItems(ArrayList products) {
        ArrayList items = new ArrayList();
        int i = 0;
        int n = products.size();
        while (i < n) {
            Object obj = products.get(i);
            Product p = (Product) obj;
            ProductStock item = new ProductStock(p);
            items.add(item);
            i++;
        }
        return items;
    }

    public final void selectCategory(int position) {
        long categoryId;
        ArrayList results;
        String searchText;
        ProductSearchFragment view = this.view;
        // Without an attached view the search text and keyboard are left as they are.
        if (view != null) {
            searchText = "";
            view.setSearchText("noSearch", searchText);
            this.view.hideKeyboard();
        }
        ArrayList categories = this.categories;
        Object obj = categories.get(position);
        ProductCategory category = (ProductCategory) obj;
        categoryId = category.id;

        int type = this.filterType;
        ArrayList products = this.products;
        products.clear();
        long zero = 0L;
        // Category id 0 loads every product for sale or for purchase with no category filter, and
        // id -1 uses the frequent-sale query for any filterType. Example: id 5 with filterType 0
        // calls queryProductsForPurchaseFromCategory(5).
        if (categoryId == zero && type == 1) {
            results = Product.queryProductsForSale();
            ArrayList items = toProductItems(results);
            products.addAll(items);
        } else {
            if (categoryId == zero && type == 0) {
                results = Product.queryProductsForPurchase();
                ArrayList items = toProductItems(results);
                products.addAll(items);
            } else {
                long minusOne = -1L;
                if (categoryId == minusOne) {
                    results = Product.queryProductsForSaleFrequent();
                    ArrayList items = toProductItems(results);
                    products.addAll(items);
                } else {
                    if (type == 1) {
                        results = Product.queryProductsForSaleFromCategory(categoryId);
                        ArrayList items = toProductItems(results);
                        products.addAll(items);
                    } else {
                        if (type == 0) {
                            results = Product.queryProductsForPurchaseFromCategory(categoryId);
                            ArrayList items = toProductItems(results);
                            products.addAll(items);
                        }
                    }
                }
            }
        }
        // The adapter is refreshed only after the list has been refilled.
        ProductListAdapter adapter = this.adapter;
        adapter.refreshList();
        ProductListAdapter adapter2 = this.adapter;
        adapter2.refreshList();
    }

    /**
     * Runs the text query that matches filterType and passes the query string unchanged.
     */
    public final void search(String query) {
        ArrayList products = this.products;
        String searchQuery = query;
        ArrayList results;
        ArrayList items;
        products.clear();
        int mode = this.filterType;
        if (mode == 1) {
            results = Product.queryProductsForSaleSearch(searchQuery);
            items = toProductItems(results);
            products.addAll(items);
        } else {
            if (mode == 0) {
                results = Product.queryProductsForPurchaseSearch(searchQuery);
                items = toProductItems(results);
                products.addAll(items);
            }
        }
        ProductListAdapter adapter = this.adapter;
        adapter.refreshList();
    }
}
