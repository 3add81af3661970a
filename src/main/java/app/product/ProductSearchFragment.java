/*
 * Shows a product search screen made of a category picker, a search box with a cancel button, and
 * a product list. The picker is either a RecyclerView list or a Spinner, depending on which one
 * the layout contains. onCreate builds a ProductListController holding the category list and an
 * empty product list. onCreateView wires the views to that controller, restores the saved search
 * text and category, and starts either a text search or a category selection. The text watcher is
 * attached in onResume and removed in onPause, and onDestroy clears the controller's reference to
 * this fragment.
 */
package app.product;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.SelectionState;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.dialog.ClickDispatcher;
import app.divider.ListDividerDecoration;
import app.document.scan.DispatchingListener;
import app.enums.ViewMode;
import app.inventory.ui.InventoryAdapter;
import app.text.StringUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.view.tables.productsearch.CustomGridLayoutManager;

import java.util.ArrayList;

import si.a1.blagajna.R;

public class ProductSearchFragment extends Fragment {
    /**
     * Argument key for an int search mode: 0 lists purchase categories and anything else lists
     * sale categories; missing arguments mean 0.
     */
    public static final String KEY_PRODUCT_TYPE = "product_type";
    private static final String STATE_SELECTED_CATEGORY = "state_selected_category";
    private static final String STATE_SEARCH_TEXT = "state_search_text";

    public ProductListController presenter;
    public Spinner categorySpinner;
    public RecyclerView categoriesList;
    public EditText searchEdit;
    public ImageView cancelButton;

    public ProductSearchFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int productSearchMode;
        if (getArguments() != null) {
            productSearchMode = getArguments().getInt(KEY_PRODUCT_TYPE);
        } else {
            productSearchMode = 0;
        }

        ProductListController controller = new ProductListController();
        controller.displayMode = FiscalConfig.getThumbnailsMode();
        controller.loaded = ConfigStore.getBoolean("warehouse_indicate_low");

        Context ctx = PantheonRAApplication.appContext;
        controller.textWatcher = new SearchTextWatcher(controller);
        controller.filterType = productSearchMode;

        // Mode 0 lists purchase categories, any other mode lists sale categories
        ArrayList<ProductCategory> categories;
        if (controller.filterType == 0) {
            categories = ProductCategory.queryCategoryForPurchase();
        } else {
            categories = ProductCategory.queryCategoryForSale();

            ArrayList<Product> savedProducts = Product.queryProductsForSaleFrequent();
            // The frequent-products entry, id -1, is added at the front only when at least one
            // frequent product exists, so the shape of the category list can differ between runs.
            if (savedProducts.size() > 0) {
                ProductCategory frequentCategory = new ProductCategory();
                frequentCategory.name = ctx.getString(R.string.label_frequently_used_products);
                frequentCategory.id = -1L;
                categories.add(0, frequentCategory);
            }
        }

        // "Show all" has id 0 and goes at index 1: after the frequent entry, or else after the
        // first category. An empty list gets it at index 0.
        ProductCategory showAllCategory = new ProductCategory();
        showAllCategory.name = ctx.getString(R.string.label_show_all_categories);
        showAllCategory.id = 0L;
        categories.add(Math.min(1, categories.size()), showAllCategory);
        controller.categories = categories;
        controller.products = new ArrayList<Product>();
        // This back reference lets the controller reach these views; onDestroy sets it to null.
        controller.view = this;

        this.presenter = controller;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_search, container, false);

        categorySpinner = v.findViewById(R.id.spinnerProductCategory);
        categoriesList = v.findViewById(R.id.listViewCategories);
        RecyclerView productsList = v.findViewById(R.id.list);
        searchEdit = v.findViewById(R.id.editTextSearch);
        cancelButton = v.findViewById(R.id.imageViewCancel);

        if (categoriesList != null) {
            ProductListController controller = presenter;
            categoriesList.setLayoutManager(new LinearLayoutManager(getContext(), 1, false));
            Context listContext = categoriesList.getContext();
            // The picker is built once per controller, so on a recreated view it keeps its items
            // and selection; only its listener and the RecyclerView binding are renewed.
            if (controller.picker == null) {
                controller.picker = new InventoryAdapter(listContext);
                controller.picker.setItems(controller.categories);
            }
            InventoryAdapter picker = controller.picker;
            picker.listener = new DispatchingListener(controller, 5);
            categoriesList.setAdapter(picker);
        }

        if (categorySpinner != null) {
            ProductListController controller = presenter;
            Spinner productCategory = categorySpinner;
            Context ctx = productCategory.getContext();
            // The ArrayAdapter wraps the controller's own list, so spinner positions match the
            // positions in presenter.categories.
            ArrayAdapter<ProductCategory> adapter = new ArrayAdapter<ProductCategory>(ctx, android.R.layout.simple_spinner_item, controller.categories);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            productCategory.setAdapter(adapter);
            productCategory.setOnItemSelectedListener(new SpinnerSelectionListener(controller, 0));
        }

        ProductListController controller = presenter;
        Context ctx = this.getContext();
        controller.getClass();
        // The layout mode is read again from config rather than from controller.displayMode, and a
        // null mode falls back to LIST.
        ViewMode mode = FiscalConfig.getThumbnailsMode();
        if (mode == null) {
            mode = ViewMode.LIST;
        }
        switch (mode.ordinal()) {
            case 0:
                StringUtils.setupRecyclerView(1, productsList);
                break;
            case 1:
                StringUtils.setupRecyclerView(1, productsList);
                break;
            case 2:
                // The grid column width is converted from pixels to dp: a 360 px dimension at
                // density 2.0 gives 180 for CustomGridLayoutManager.
                float density = ctx.getResources().getDisplayMetrics().density;
                int columnWidthDp = Math.round(ctx.getResources().getDimension(R.dimen.product_grid_column_width) / density);
                productsList.setLayoutManager(new CustomGridLayoutManager(ctx, columnWidthDp));
                break;
            default:
                StringUtils.setupRecyclerView(1, productsList);
                break;
        }

        productsList.addItemDecoration(new ListDividerDecoration(ctx, R.drawable.list_divider_horizontal_browse));

        // The adapter is created once, with the display mode current at that time; later views
        // reuse it, so a mode changed afterwards is not picked up by this branch.
        if (controller.adapter == null) {
            ArrayList<Product> dataset = controller.products;
            ViewMode mode2 = controller.displayMode;
            int resourceId = (mode2 == ViewMode.ICONS) ? R.layout.list_item_invoice_product_icon : R.layout.list_item_invoice_product;
            boolean showStock = controller.loaded;
            controller.adapter = new ProductListAdapter(dataset, resourceId, showStock, mode2);
        }

        productsList.setAdapter(controller.adapter);

        String txt = null;
        // Saved text is restored here and kept in txt, which decides further down between a text
        // search and a category selection.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SEARCH_TEXT)) {
            txt = savedInstanceState.getString(STATE_SEARCH_TEXT);
            setSearchText("noSearch", txt);
        }

        ImageView cancelView = cancelButton;
        if (cancelView != null) {
            ProductListController controller2 = presenter;
            ProductSearchFragment v2 = controller2.view;
            if (v2 != null) {
                ImageView button = v2.cancelButton;
                if (button != null) {
                    // When the box is empty the cancel button is made INVISIBLE rather than GONE,
                    // so it keeps its space in the layout.
                    if (v2.searchEdit.getText().length() > 0) {
                        button.setVisibility(View.VISIBLE);
                    } else {
                        button.setVisibility(View.INVISIBLE);
                    }
                }
            }
            cancelView.setOnClickListener(new ClickDispatcher(controller2, 9));
        }

        int index = 0;
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SELECTED_CATEGORY)) {
            long categoryId = savedInstanceState.getLong(STATE_SELECTED_CATEGORY);

            // Looks up the saved category by id. If that id is gone, for example a saved id -1
            // after the frequent entry disappeared, index falls back to 0.
            for (int i = 0; i < presenter.categories.size(); i++) {
                Long id = presenter.categories.get(i).id;
                // The id is a Long, so a null id is skipped and only non-null ids are unboxed for
                // the comparison.
                if (id != null && id == categoryId) {
                    index = i;
                    break;
                }
                index = 0;
            }

            // The list picker takes priority over the spinner; setSelection with false moves the
            // spinner without animating it.
            if (categoriesList != null) {
                if (this.presenter.picker != null) {
                    this.presenter.picker.selectItem(index);
                }
                categoriesList.scrollToPosition(index);
            } else if (categorySpinner != null) {
                categorySpinner.setSelection(index, false);
            }
        }

        // Empty or missing text selects the category at index; any text runs a search instead and
        // leaves the category selection as restored.
        boolean isEmpty = !TextUtils.isEmpty(txt) ? false : true;
        if (isEmpty) {
            presenter.selectCategory(index);
        } else {
            presenter.search(txt);
        }

        Button openCategoriesButton = v.findViewById(R.id.button_open_categories);
        // The open-categories button is optional in the layout, but closeButton must exist or
        // setOnClickListener throws NullPointerException.
        if (openCategoriesButton != null) {
            openCategoriesButton.setOnClickListener(new CategoryToggleClickListener(this, 0));
        }
        v.findViewById(R.id.closeButton).setOnClickListener(new CategoryToggleClickListener(this, 1));

        return v;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clears the back reference so the controller no longer reaches this fragment's views
        // after destruction.
        presenter.view = null;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pairs with onResume so the watcher is attached exactly once while the fragment is
        // resumed.
        searchEdit.removeTextChangedListener(this.presenter.textWatcher);
    }

    @Override
    public final void onResume() {
        super.onResume();
        searchEdit.addTextChangedListener(this.presenter.textWatcher);
        hideKeyboard();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Empty text is not saved, so a restore without the text key takes the category-selection
        // path.
        if (!TextUtils.isEmpty(searchEdit.getText().toString())) {
            outState.putString(STATE_SEARCH_TEXT, searchEdit.getText().toString());
        }

        if (categoriesList != null) {
            ProductListController controller = presenter;
            InventoryAdapter picker = controller.picker;
            int selected = -1;
            if (picker != null) {
                // A negative position means nothing is selected in the picker, and the code then
                // falls through to the spinner check.
                selected = ((SelectionState) picker.differ).position;
            }
            if (selected >= 0) {
                if (picker != null) {
                    selected = ((SelectionState) picker.differ).position;
                }
                // The picker position indexes presenter.categories directly, which works because
                // the picker was filled from that same list.
                ProductCategory category = controller.categories.get(selected);
                outState.putLong(STATE_SELECTED_CATEGORY, category.id);
                return;
            }
        }

        Spinner spinner = categorySpinner;
        // getSelectedItemPosition is negative when the spinner has no selection, and in that case
        // nothing is saved.
        if (spinner != null && spinner.getSelectedItemPosition() >= 0) {
            ProductListController controller = presenter;
            int selectedItemPosition = categorySpinner.getSelectedItemPosition();
            outState.putLong(STATE_SELECTED_CATEGORY, controller.categories.get(selectedItemPosition).id);
        }
    }

    public final void hideKeyboard() {
        FragmentActivity fragmentActivity = this.getActivity();
        // getActivity must be non-null here. The keyboard is hidden only while the fragment has a
        // view, because the window token comes from that view.
        InputMethodManager mgr = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getView() != null) {
            mgr.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
        }
    }

    public final void setSearchText(String tag, String text) {
        if (this.getView() != null) {
            // The tag is set even when the text already matches. setText is skipped in that case,
            // so identical text raises no text change.
            searchEdit.setTag(tag);
            if (!searchEdit.getText().toString().equals(text)) {
                searchEdit.setText(text);
            }
        }
    }
}
