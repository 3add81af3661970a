/*
 * Lets the user browse products by category, or by typed or scanned search text. Categories appear
 * in a RecyclerView list or in a Spinner, whichever the inflated layout contains, and both
 * adapters share the same categories list. onCreateView starts a background category load.
 * applyLoadResult takes a CategoryLoadResult and the saved state, adds synthetic entries, picks a
 * selection and calls loadProducts. loadProducts decodes composed barcodes when configured and
 * runs a ProductSearchTask in the background, numbering each request with requestCount. The
 * viewCreated and dataLoaded flags keep refreshProducts and onCategorySelected idle until that
 * first result is applied.
 */
package app.invoice;

import androidx.activity.result.contract.ActivityResultContracts;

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
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.emoji2.text.Quadruple;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.SelectionState;

import app.asynctask.UiTaskRunner;
import app.background.ProductSearchTask;
import app.bill.layout.PrintHelper;
import app.checks.Checks;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import app.divider.ListDividerDecoration;
import app.enums.BarcodeType;
import app.enums.ViewMode;
import app.fiscal2.MoneyAmount;
import app.inventory.ui.InventoryAdapter;
import app.syratra.CursorUtils;
import app.product.ProductListAdapter;
import app.product.SearchTextWatcher;
import app.product.SpinnerSelectionListener;
import androidx.activity.result.ActivityResultLauncher;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.tables.productsearch.CustomGridLayoutManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class ProductBrowseFragment extends Fragment {
    public ProductListAdapter adapter;
    /**
     * Backing list for both gridAdapter and spinnerAdapter. applyLoadResult clears and refills it
     * in place, so the instance created in onCreate must be kept.
     */
    public ArrayList categories;
    public Spinner categorySpinner;
    public RecyclerView categoryList;
    public ImageView clearButton;
    public ProgressBar progressBar;
    public EditText searchField;
    /**
     * Read from the "product_type" argument. Value 2 replaces the all and frequent entries with a
     * single cash-receipt category whose id is 0.
     */
    public int productType;
    public View rootView;
    public ProductSelectionListener listener;
    public final ArrayList productList;
    /**
     * True once applyLoadResult has run for the current view. Until then, category taps and
     * refreshes are ignored.
     */
    public boolean dataLoaded;
    public boolean silent;
    public final UiTaskRunner loader;
    public final ActivityResultLauncher resultLauncher;
    public InventoryAdapter gridAdapter;
    public ArrayAdapter spinnerAdapter;
    /**
     * Incremented by every loadProducts call and by onDestroyView. Each request's callbacks
     * receive the value that was current when the request was issued.
     */
    public int requestCount;
    /**
     * True from onCreateView until applyLoadResult runs; refreshProducts does nothing while it is
     * set.
     */
    public boolean viewCreated;
    public final SearchTextWatcher searchWatcher;

    /**
     * Rebuilds the category list from a finished load, chooses a selection, and then starts the
     * first product load for it.
     */
    public static void applyLoadResult(ProductBrowseFragment fragment, CategoryLoadResult result, Bundle bundle) {
        fragment.categories.clear();
        if (result.products != null) {
            fragment.categories.addAll(result.products);
        }
        ProductCategory allCategory = new ProductCategory();
        allCategory.name = fragment.getString(R.string.label_show_all_categories);
        long selectedId = -1L;
        allCategory.id = Long.valueOf(-1L);

        // Resulting order for loaded categories A and B. With most-frequent on: frequent (-2), all
        // (-1), A, B. With it off: all (-1), A, B. With productType 2: cash receipt (0), A, B.
        if (fragment.productType != 2) {
            if (FiscalConfig.isShowMostFrequent()) {
                ProductCategory frequentCategory = new ProductCategory();
                frequentCategory.name = fragment.getString(R.string.label_frequently_used_products);
                frequentCategory.id = Long.valueOf(-2L);
                fragment.categories.add(0, frequentCategory);
                fragment.categories.add(1, allCategory);
            } else {
                fragment.categories.add(0, allCategory);
            }
        } else {
            ProductCategory cashReceiptCategory = new ProductCategory();
            cashReceiptCategory.name = fragment.getString(R.string.title_cash_receipt);
            cashReceiptCategory.id = 0L;
            fragment.categories.add(0, cashReceiptCategory);
        }

        // The list adapter is handed the list again, while the spinner adapter already wraps it
        // and only needs notifying.
        if (fragment.categoryList != null && fragment.gridAdapter != null) {
            fragment.gridAdapter.setItems(fragment.categories);
        } else if (fragment.categorySpinner != null && fragment.spinnerAdapter != null) {
            fragment.spinnerAdapter.notifyDataSetChanged();
        }

        ProductCategory selectedCategory = null;
        // A saved selection wins only when the bundle has a categoryId key and result.categoryId
        // still names a listed category. Otherwise the cases below decide.
        if (bundle != null && bundle.containsKey("categoryId")
                && (selectedCategory = fragment.findCategoryById(result.categoryId)) != null) {
            fragment.selectCategory(selectedCategory);
            selectedId = selectedCategory.id;
        } else if (fragment.productType == 2) {
            if (fragment.categoryList != null) {
                fragment.gridAdapter.selectItem(0);
            } else if (fragment.categorySpinner != null) {
                fragment.categorySpinner.setSelection(0);
            }
            selectedId = 0L;
        } else if (FiscalConfig.isShowMostFrequent() && result.showFrequent) {
            if (fragment.categoryList != null) {
                fragment.gridAdapter.selectItem(0);
            } else if (fragment.categorySpinner != null) {
                fragment.categorySpinner.setSelection(0);
            }
            selectedId = -2L;
        } else {
            // Falls back to the last remembered category. If that id is absent or no longer
            // listed, selectedId stays -1.
            Long lastCategoryId = result.lastCategoryId;
            if (lastCategoryId != null) {
                selectedCategory = fragment.findCategoryById(lastCategoryId);
                if (selectedCategory != null) {
                    fragment.selectCategory(selectedCategory);
                    selectedId = selectedCategory.id;
                }
            }
            if (selectedCategory == null) {
                // Position 1 with most-frequent on, and 0 with it off, is the all entry in both
                // cases, matching the -1 still held in selectedId.
                int position = FiscalConfig.isShowMostFrequent() ? 1 : 0;
                if (fragment.categoryList != null) {
                    fragment.gridAdapter.selectItem(position);
                } else if (fragment.categorySpinner != null) {
                    fragment.categorySpinner.setSelection(position);
                }
            }
        }

        // Clearing viewCreated here releases refreshProducts. The current search text is passed
        // on, so a restored query still filters the first load.
        fragment.dataLoaded = true;
        fragment.viewCreated = false;
        fragment.loadProducts(selectedId, fragment.searchField.getText().toString(), fragment.productType, false);
    }

    /**
     * Registering the activity-result launcher in the constructor meets the framework rule that
     * launchers be registered before the fragment is created. Its results go to a
     * ScanResultHandler.
     */
    public ProductBrowseFragment() {
        this.productList = new ArrayList();
        new ArrayList();
        this.dataLoaded = false;
        this.silent = false;
        this.viewCreated = false;
        this.requestCount = 0;
        this.loader = UiTaskRunner.INSTANCE;
        this.resultLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ScanResultHandler(this));
        this.searchWatcher = new SearchTextWatcher(this);
    }

    /**
     * The type is only stored in the arguments, and onCreate reads it from there. The fragment
     * therefore needs these arguments set before onCreate.
     */
    public static ProductBrowseFragment newInstance(int i) {
        ProductBrowseFragment fragment = new ProductBrowseFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("product_type", i);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Starts one background product search for a category, a search text, or a decoded composed
     * barcode. The silent flag is stored and the progress bar shown before any parsing begins.
     */
    public final void loadProducts(final Long categoryId, final String barcode, final int productType, final boolean silent) {
        this.silent = silent;
        final int count = ++this.requestCount;
        this.setProgressVisible(true);

        Quadruple wrapper = null;

        try {
            final Date croatiaDeadline = FiscalConfig.croatiaDeadline;

            // Composed barcodes carry an item code followed by an embedded quantity or price
            if (ConfigStore.getBooleanOrDefault("is_composed_barcode_scan", false)) {
                // Decoding needs the settings JSON, every setting non-blank, a non-blank barcode,
                // and a barcode that starts with the prefix. Otherwise wrapper stays null and the
                // text is searched as typed.
                final String setting = ConfigStore.getString("composed_bar_code_settings");
                if (setting != null) {
                    final JSONObject barcodeSettings = new JSONObject(setting);
                    BarcodeType type = null;
                    try {
                        if (barcodeSettings.has("type_of_code") && !barcodeSettings.isNull("type_of_code")) {
                            // An absent, null or unreadable type_of_code leaves type null, which
                            // the condition below rejects.
                            type = (BarcodeType) BarcodeType.BY_CODE.get(barcodeSettings.getString("type_of_code"));
                        }
                    } catch (JSONException ex) {
                        type = null;
                    }
                    CursorUtils.checkValue("type_of_code", type, true);

                    final String prefix = CursorUtils.getStringValue(null, "prefix_code", barcodeSettings, true);
                    final String itemLength = CursorUtils.getStringValue(null, "item_length", barcodeSettings, true);
                    final String embeddedKind = CursorUtils.getStringValue(null, "qty_or_price_in_embedded_code", barcodeSettings, true);
                    final String embeddedLength = CursorUtils.getStringValue(null, "length_of_embedded_code", barcodeSettings, true);
                    final String decimalPlaces = CursorUtils.getStringValue(null, "decimal_places", barcodeSettings, true);
                    if (type != null && !FormatUtils.isBlank(decimalPlaces) && !FormatUtils.isBlank(itemLength) && !FormatUtils.isBlank(embeddedLength)
                            && !FormatUtils.isBlank(prefix) && !FormatUtils.isBlank(embeddedKind) && !FormatUtils.isBlank(barcode)) {
                        if (barcode.startsWith(prefix)) {
                            int expectedLength;
                            // Non-EAN types need prefix plus item plus embedded lengths. For
                            // example, prefix "2" with item_length 5 and length_of_embedded_code 5
                            // requires 11 characters. EAN-13 always requires 13, whatever those
                            // lengths are.
                            if (type == BarcodeType.EAN_13) {
                                expectedLength = 13;
                            } else {
                                expectedLength = prefix.length() + (Integer.parseInt(itemLength) + Integer.parseInt(embeddedLength));
                            }
                            if (expectedLength == barcode.length()) {
                                boolean valid = true;
                                if (type == BarcodeType.EAN_13) {
                                    // EAN-13 check digit: odd positions weigh 1, even positions weigh 3
                                    int sum = 0;
                                    for (int index = 0; index < barcode.length() - 1; ++index) {
                                        if (index % 2 == 0) {
                                            sum += Character.getNumericValue(barcode.charAt(index));
                                        } else {
                                            sum += Character.getNumericValue(barcode.charAt(index)) * 3;
                                        }
                                    }
                                    // Example: for 2000000000008 the first twelve digits sum to 2,
                                    // and 10 - 2 = 8 matches the last digit. A sum ending in 0
                                    // gives 10, which wraps to 0.
                                    int checkDigit = 10 - sum % 10;
                                    if (checkDigit == 10) {
                                        checkDigit = 0;
                                    }
                                    if (checkDigit != Character.getNumericValue(barcode.charAt(barcode.length() - 1))) {
                                        valid = false;
                                    }
                                }
                                if (valid) {
                                    // With the 11-character example 21234500750, itemCode is 12345
                                    // and embeddedCode is 00750.
                                    final String itemCode = barcode.substring(prefix.length(), prefix.length() + Integer.parseInt(itemLength));
                                    final String embeddedCode = barcode.substring(prefix.length() + Integer.parseInt(itemLength), prefix.length() + Integer.parseInt(itemLength) + Integer.parseInt(embeddedLength));
                                    MoneyAmount price = null;
                                    MoneyAmount quantity;
                                    // Only kind "Q" means quantity; any other value is read as a
                                    // price. With decimal_places 3, 00750 becomes 750 / 10^3 =
                                    // 0.75.
                                    if (embeddedKind != null && embeddedKind.equals("Q")) {
                                        quantity = new MoneyAmount(embeddedCode).divideRounded15(BigDecimal.TEN.pow(Integer.parseInt(decimalPlaces)));
                                    } else {
                                        price = new MoneyAmount(embeddedCode).divideRounded15(BigDecimal.TEN.pow(Integer.parseInt(decimalPlaces)));
                                        quantity = null;
                                    }
                                    (wrapper = new Quadruple()).second = itemCode;
                                    wrapper.third = quantity;
                                    wrapper.fourth = price;
                                }
                            }
                        }
                    }
                }
            }
        } catch (AppException | JSONException ex) {
            // Failures are logged at level 3 and the search still runs, with wrapper left null.
            Log.log(3, "tag", ex.getMessage());
        }

        final ProductSearchTask searchTask = new ProductSearchTask();
        searchTask.wrapper = wrapper;
        searchTask.categoryId = categoryId;
        searchTask.searchText = barcode;
        searchTask.mode = productType;
        // The same callback type, bound to this request's count, fills both callback slots. The
        // task is grouped under this fragment, the group that onDestroyView cancels.
        this.loader.executeBackground(this, searchTask, new ProductSearchCallback(this, count), new ProductSearchCallback(this, count));
    }

    /**
     * Reacts to a category chosen at a position. Before the first load is applied, or while there
     * are no categories, it does nothing.
     */
    public final void onCategorySelected(final int position) {
        if (this.dataLoaded && !this.categories.isEmpty()) {
            // The noSearch tag lets refreshProducts skip one refresh for the emptied field,
            // because the category load below replaces it.
            this.searchField.setTag("noSearch");
            this.searchField.setText("");
            final InputMethodManager inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (this.getView() != null) {
                inputMethodManager.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
            }
            ProductCategory productCategory;
            // An out-of-range position loads with a null category id.
            if (position >= 0 && position < this.categories.size()) {
                productCategory = (ProductCategory) this.categories.get(position);
            } else {
                productCategory = null;
            }
            if (productCategory != null) {
                // The uid is remembered only when most-frequent is off. onCreateView passes it to
                // the next category load.
                if (!FiscalConfig.isShowMostFrequent()) {
                    ConfigStore.setString("last_selected_category_uid", productCategory.product_category_uid, true);
                }
                this.loadProducts(productCategory.id, null, this.productType, false);
            } else {
                this.loadProducts(null, null, this.productType, false);
            }
        }
    }

    /**
     * Reloads for the current state. An empty field reloads the selected category, while any text
     * searches across category -1. Calls made before applyLoadResult has run are ignored.
     */
    public final void refreshProducts(final boolean silent) {
        if (!this.viewCreated && this.dataLoaded) {
            this.updateClearButton();
            // Consumes the tag set by onCategorySelected exactly once, so that category's own load
            // is not repeated.
            if ("noSearch".equals(this.searchField.getTag()) && TextUtils.isEmpty(this.searchField.getText().toString())) {
                this.searchField.setTag(null);
                return;
            }
            if (TextUtils.isEmpty(this.searchField.getText().toString())) {
                if (this.categoryList != null) {
                    final InventoryAdapter gridAdapter = this.gridAdapter;
                    int previousPosition;
                    // A negative list selection falls back to position 0.
                    if (((SelectionState) gridAdapter.differ).position < 0) {
                        previousPosition = 0;
                    } else {
                        previousPosition = ((SelectionState) gridAdapter.differ).position;
                    }
                    final Entity entity = gridAdapter.getProductCategory(previousPosition);
                    if (entity != null) {
                        this.loadProducts(entity.id, null, this.productType, silent);
                    }
                } else if (this.categorySpinner != null) {
                    this.loadProducts(((ProductCategory) this.categorySpinner.getSelectedItem()).id, null, this.productType, silent);
                }
            } else {
                this.loadProducts(-1L, this.searchField.getText().toString(), this.productType, silent);
            }
        }
    }

    /**
     * Moves the visible selection to a category without loading anything. In the list layout it
     * also scrolls that row into view.
     */
    public final void selectCategory(final ProductCategory productCategory) {
        if (this.categoryList != null) {
            final int index = this.gridAdapter.indexOf(productCategory);
            this.gridAdapter.selectItem(index);
            this.categoryList.scrollToPosition(index);
        } else if (this.categorySpinner != null) {
            this.categorySpinner.setSelection(this.spinnerAdapter.getPosition(productCategory), false);
        }
    }

    public final void updateClearButton() {
        if (this.clearButton == null) {
            return;
        }
        if (this.searchField.getText().length() > 0) {
            this.clearButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout while the field is
            // empty.
            this.clearButton.setVisibility(View.INVISIBLE);
        }
    }

    public final void setProgressVisible(boolean visible) {
        if (this.progressBar != null) {
            // 0 is View.VISIBLE and 8 is View.GONE, so a hidden bar takes no space.
            this.progressBar.setVisibility(visible ? 0 : 8);
        }
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof ProductSelectionListener) {
            this.listener = (ProductSelectionListener) context;
            return;
        }
        // A host that does not implement ProductSelectionListener reaches Checks.fail with the
        // context and a message.
        Checks.fail(context, " must implement IProductAddListener");
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // getArguments must be non-null here, as newInstance ensures.
        this.productType = this.getArguments().getInt("product_type");
        this.categories = new ArrayList();
        final ViewMode thumbnailsMode = FiscalConfig.getThumbnailsMode();
        int layout;
        if (thumbnailsMode == ViewMode.ICONS) {
            layout = R.layout.list_item_invoice_product_icon;
        } else {
            layout = R.layout.list_item_invoice_product;
        }
        this.adapter = new ProductListAdapter(this.productList, layout, ConfigStore.getBoolean("warehouse_indicate_low"), thumbnailsMode);
        this.adapter.listener = new ScanResultHandler(this);
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_invoice_browse, viewGroup, false);
        final RecyclerView recyclerView = (RecyclerView) this.rootView.findViewById(R.id.listViewProducts);
        if (FiscalConfig.getThumbnailsMode() == ViewMode.ICONS) {
            // Converts the column width from pixels to dp and passes the rounded figure to the
            // grid manager. For example, 240 px at density 2 gives 120.
            final int round = Math.round(this.getResources().getDimension(R.dimen.product_grid_column_width) / this.getResources().getDisplayMetrics().density);
            final Context context = this.getContext();
            recyclerView.setLayoutManager(new CustomGridLayoutManager(context, round));
        } else {
            this.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
            recyclerView.addItemDecoration(new ListDividerDecoration(this.requireContext(), R.drawable.list_divider_horizontal_browse));
        }
        recyclerView.setAdapter(this.adapter);
        this.categoryList = (RecyclerView) this.rootView.findViewById(R.id.listViewCategories);
        this.categorySpinner = (Spinner) this.rootView.findViewById(R.id.spinnerProductCategory);
        this.searchField = (EditText) this.rootView.findViewById(R.id.editTextSearch);
        this.clearButton = (ImageView) this.rootView.findViewById(R.id.imageViewCancel);
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.productBrowseProgress);
        // A layout holds either a category list or a spinner; when both are present, the list
        // takes precedence.
        if (this.categoryList != null) {
            this.getActivity();
            this.categoryList.setLayoutManager(new LinearLayoutManager(this.categoryList.getContext()));
            final FragmentActivity lifecycleActivity = this.getActivity();
            (this.gridAdapter = new InventoryAdapter(lifecycleActivity)).setItems(this.categories);
            this.gridAdapter.listener = new ScanResultHandler(this);
            this.categoryList.setAdapter(this.gridAdapter);
        } else if (this.categorySpinner != null) {
            final FragmentActivity lifecycleActivity = this.getActivity();
            this.spinnerAdapter = new ArrayAdapter(lifecycleActivity, R.layout.spinner_item, this.categories);
            this.spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.categorySpinner.setAdapter(this.spinnerAdapter);
            this.categorySpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 9));
        }
        // On recreation the saved search text is restored before the load starts, so
        // applyLoadResult searches with it.
        if (bundle != null) {
            this.searchField.setText(bundle.getString("searchText"));
        }
        if (this.clearButton != null) {
            this.updateClearButton();
            this.clearButton.setOnClickListener(new ProductBrowseClickListener(this, 0));
        }
        long categoryId;
        // -1 stands for no saved category. applyLoadResult checks the bundle key itself when
        // restoring the selection.
        if (bundle != null && bundle.containsKey("categoryId")) {
            categoryId = bundle.getLong("categoryId");
        } else {
            categoryId = -1L;
        }
        // These flags hold refreshes and category taps off until the background load is applied.
        this.viewCreated = true;
        this.dataLoaded = false;
        this.setProgressVisible(true);
        final String lastCategoryUid = ConfigStore.getString("last_selected_category_uid");
        // Starts the category load under this fragment's task group, passing the saved category id
        // and the remembered uid.
        this.loader.executeBackground(this, new ProductBrowseLoader(this, categoryId, lastCategoryUid), new PrintHelper(this, bundle, 19), new ProductBrowseLoader(this, categoryId, lastCategoryUid, bundle));
        ((Button) this.rootView.findViewById(R.id.closeButton)).setOnClickListener(new ProductBrowseClickListener(this, 1));
        final Button button = (Button) this.rootView.findViewById(R.id.button_open_categories);
        if (button != null) {
            button.setOnClickListener(new ProductBrowseClickListener(this, 2));
        }
        final ImageView imageView = (ImageView) this.rootView.findViewById(R.id.barcodeScanProduct);
        // The scan icon is hidden only when software scanning and composed scanning are both off.
        // Otherwise camera permission is requested with request code 100 if it is not yet granted.
        if (!ConfigStore.getBooleanOrDefault("is_software_barcode_scan", true) && !ConfigStore.getBooleanOrDefault("is_composed_barcode_scan", false)) {
            final DecimalFormat decimalFormat = ViewUtil.decimalFormat;
            imageView.setVisibility(View.GONE);
        } else {
            final DecimalFormat decimalFormat = ViewUtil.decimalFormat;
            imageView.setVisibility(View.VISIBLE);
            if (!AppUtils.hasPermission("android.permission.CAMERA")) {
                this.getActivity().requestPermissions(new String[] { "android.permission.CAMERA" }, 100);
            }
            imageView.setOnClickListener(new ProductBrowseClickListener(this, 3));
        }
        return this.rootView;
    }

    @Override
    public final void onDestroyView() {
        // Bumping the counter first means no earlier request's count equals the current value.
        // Pending tasks of this fragment are then cancelled.
        ++this.requestCount;
        this.loader.cancelGroup(this);
        super.onDestroyView();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.searchField.removeTextChangedListener(this.searchWatcher);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The watcher is attached only while resumed, so text restored in onCreateView does not
        // reach it.
        this.searchField.addTextChangedListener(this.searchWatcher);
        final InputMethodManager inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getView() != null) {
            inputMethodManager.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
        }
        // Set again on each resume. A view keeps one key listener, so this replaces the previous
        // one.
        this.searchField.setOnKeyListener(new EnterKeyListener(this));
    }

    @Override
    public final void onSaveInstanceState(final Bundle bundle) {
        // Saves the selected category id, or -1, and the search text under the keys that
        // onCreateView and applyLoadResult read back.
        Entity entity;
        if (this.categoryList != null) {
            final InventoryAdapter gridAdapter = this.gridAdapter;
            final int position = ((SelectionState) gridAdapter.differ).position;
            // With no list selection, control falls to the spinner branch; list layouts have no
            // spinner there, so -1 is stored.
            if (position >= 0) {
                entity = gridAdapter.getProductCategory(position);
                bundle.putLong("categoryId", entity == null ? -1L : entity.id.longValue());
                bundle.putString("searchText", this.searchField.getText().toString());
                return;
            }
        }
        if (this.categorySpinner != null && this.categorySpinner.getSelectedItemPosition() >= 0) {
            entity = (ProductCategory) this.spinnerAdapter.getItem(this.categorySpinner.getSelectedItemPosition());
        } else {
            entity = null;
        }
        bundle.putLong("categoryId", entity == null ? -1L : entity.id.longValue());
        bundle.putString("searchText", this.searchField.getText().toString());
    }

    /**
     * Linear scan that returns the first entry whose non-null id equals id, including the
     * synthetic ids 0, -1 and -2, or null when none matches.
     */
    public final ProductCategory findCategoryById(final long id) {
        for (final Object item : this.categories) {
            final ProductCategory productCategory = (ProductCategory) item;
            if (productCategory.id != null && productCategory.id == id) {
                return productCategory;
            }
        }
        return null;
    }
}
