/*
 * Lets the user browse products by category and search text, and posts a ProductPartner event on
 * the EventBus when a product is tapped. onCreateView builds the category list with synthetic
 * entries at the top, and wires a category RecyclerView, a Spinner or both, whichever the layout
 * contains. It then restores the search text and selected category from saved state and starts a
 * WizardLoader with the category id and search text. The text watcher is attached only while
 * resumed. onSaveInstanceState writes the same searchText and categoryId keys that onCreateView
 * reads.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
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
import app.divider.ListDividerDecoration;
import app.document.scan.DispatchingListener;
import app.enums.ViewMode;
import app.inventory.ui.InventoryAdapter;
import app.product.ProductListAdapter;
import app.product.SearchTextWatcher;
import app.product.SpinnerSelectionListener;
import app.product2.ProductPartner;
import org.greenrobot.eventbus.EventBus;
import registry.WizardLoader;

import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.view.tables.productsearch.CustomGridLayoutManager;

import java.util.ArrayList;

import si.a1.blagajna.R;

/**
 * Shows the product categories in a list or a spinner and the products of the selected category.
 */
public class ProductBrowseFragment extends Fragment
{
	/**
	 * Empty list shared with productAdapter as its backing data.
	 */
	public final ArrayList products = new ArrayList<>();
	/**
	 * Queried once when the fragment object is created; if empty, no frequent-products category is
	 * offered.
	 */
	public final ArrayList frequentProducts = Product.queryProductsForSaleFrequent();
	public final SearchTextWatcher textWatcher;

	public EditText searchField;
	public ImageView clearButton;
	public RecyclerView categoryRecycler;
	public Spinner categorySpinner;
	public ProductListAdapter productAdapter;
	public InventoryAdapter categoryAdapter;
	public ArrayAdapter spinnerAdapter;
	public View rootView;
	public ArrayList categories;
	public int productType;

	public ProductBrowseFragment()
	{
		super();
		categories = new ArrayList<>();
		textWatcher = new SearchTextWatcher(this);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
								   final Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_invoice_browse, container, false);
		final Bundle args = getArguments();
		// 0 = purchase, otherwise sale
		productType = args.getInt("product_type");
		if(productType == 0) categories = ProductCategory.queryCategoryForPurchase();
		else categories = ProductCategory.queryCategoryForSale();
		// Add no category.
		final ProductCategory noCategory = new ProductCategory();
		noCategory.name = getString(R.string.label_show_all_categories);
		// Synthetic ids -1 (all categories) and -2 (frequent products) are resolved by
		// findCategory from this list.
		noCategory.id = -1L;
		if(!frequentProducts.isEmpty())
		{
			final ProductCategory frequentProductCategory = new ProductCategory();
			frequentProductCategory.name = getString(R.string.label_frequently_used_products);
			frequentProductCategory.id = -2L;
			// Resulting order: frequent products at 0 and all categories at 1; without frequent
			// products, all categories at 0.
			categories.add(0, frequentProductCategory);
			categories.add(1, noCategory);
		}
		else categories.add(0, noCategory);
		final ViewMode thumbnailsMode = FiscalConfig.getThumbnailsMode();
		// Icon mode picks the icon row layout and, below, a grid layout manager; any other mode
		// gives a linear list with dividers.
		final int productRole = thumbnailsMode == ViewMode.ICONS ? R.layout.list_item_invoice_product_icon
																				: R.layout.list_item_invoice_product;
		productAdapter = new ProductListAdapter(products, productRole,
															  ConfigStore.getBoolean("warehouse_indicate_low"), thumbnailsMode);
		// A tapped product goes to the document with its default quantity, as a scanned one does.
		productAdapter.listener = product -> EventBus.getDefault().post(new ProductPartner(product, product.default_quantity));
		final RecyclerView productRecycler = rootView.findViewById(R.id.listViewProducts);
		if(FiscalConfig.getThumbnailsMode() == ViewMode.ICONS)
		{
			// Column width in dp, the dimension in pixels divided by density, e.g. 240 px at
			// density 2.0 gives 120.
			final int paddingPixels = Math.round(getResources().getDimension(R.dimen.product_grid_column_width) / this.getResources()
																					 .getDisplayMetrics().density);
			final CustomGridLayoutManager gridLayoutManager = new CustomGridLayoutManager(getContext(), paddingPixels);
			productRecycler.setLayoutManager(gridLayoutManager);
		}
		else
		{
			productRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
			productRecycler.addItemDecoration(new ListDividerDecoration(requireContext(),
																   R.drawable.list_divider_horizontal_browse));
		}
		productRecycler.setAdapter(productAdapter);
		categoryRecycler = rootView.findViewById(R.id.listViewCategories);
		// The category RecyclerView and the Spinner are each wired only if the layout contains
		// them.
		if(categoryRecycler != null)
		{
			categoryRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
			final InventoryAdapter categoryAdapter = new InventoryAdapter(getActivity());
			categoryAdapter.setItems(categories);
			this.categoryAdapter = categoryAdapter;
			categoryAdapter.listener = new DispatchingListener(this, 7);
			categoryRecycler.setAdapter(categoryAdapter);
		}
		categorySpinner = rootView.findViewById(R.id.spinnerProductCategory);
		if(categorySpinner != null)
		{
			spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
												categories);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categorySpinner.setAdapter(spinnerAdapter);
			categorySpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 3));
		}
		searchField = rootView.findViewById(R.id.editTextSearch);
		// The text is restored before onResume attaches the watcher, so the restore does not reach
		// the watcher.
		if(savedInstanceState != null) searchField.setText(savedInstanceState.getString("searchText"));
		clearButton = rootView.findViewById(R.id.imageViewCancel);
		if(clearButton != null)
		{
			// Visibility follows whatever text was just restored.
			updateClearButton();
			clearButton.setOnClickListener(new ClickActionListener(this, 0));
		}
		final String queryCategoryId;
		// Select category and then search products.
		final ProductCategory c;
		// The saved category is used only if it still resolves; otherwise the query uses -1, the
		// all-categories id.
		if(savedInstanceState != null && savedInstanceState.containsKey("categoryId") && (c = findCategory(
				savedInstanceState.getLong("categoryId"))) != null)
		{
			// Select category in adapter
			if(categoryRecycler != null)
			{
				final int position = categoryAdapter.indexOf(c);
				categoryAdapter.selectItem(position);
				categoryRecycler.scrollToPosition(position);
			}
			else if(categorySpinner != null) categorySpinner.setSelection(spinnerAdapter.getPosition(c));
			queryCategoryId = c.id.toString();
		}
		else queryCategoryId = "-1";
		// Query products of the selected category.
		final FragmentActivity lifecycleActivity = getActivity();
		final WizardLoader loaderWizard = new WizardLoader(this, lifecycleActivity);
		// Loader arguments are the category id as text and the current search text, in that order.
		loaderWizard.execute(new String[]{queryCategoryId, searchField.getText().toString()});
		// closeButton must exist in every layout used here; only button_open_categories is
		// optional.
		rootView.findViewById(R.id.closeButton).setOnClickListener(new ClickActionListener(this, 1));
		final Button button = rootView.findViewById(R.id.button_open_categories);
		if(button != null) button.setOnClickListener(new ClickActionListener(this, 2));
		return rootView;
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		// The watcher is removed while paused and added back in onResume, so it is never added
		// twice and typing is handled only while resumed.
		searchField.removeTextChangedListener(textWatcher);
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		searchField.addTextChangedListener(textWatcher);
		// Hide the soft keyboard.
		final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(getView() != null) imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState)
	{
		outState.putString("searchText", searchField.getText().toString());
		final int selectedCategoryPosition;
		// The recycler's selection is read as a SelectionState position from the adapter's differ;
		// a negative position falls through to the spinner, and if neither yields a selection no
		// categoryId is saved, so a restore queries -1.
		if(categoryRecycler != null && (selectedCategoryPosition = ((SelectionState)categoryAdapter.differ).position) >= 0)
			outState.putLong("categoryId",
							 categoryAdapter.getProductCategory(selectedCategoryPosition).id);
		else if(categorySpinner != null && categorySpinner.getSelectedItemPosition() >= 0)
			outState.putLong("categoryId",
							 ((ProductCategory)spinnerAdapter.getItem(categorySpinner.getSelectedItemPosition())).id);
	}

	public final void updateClearButton()
	{
		if(clearButton == null) return;
		// Shown only while there is search text; INVISIBLE keeps the button's layout space.
		if(searchField.getText().length() > 0) clearButton.setVisibility(View.VISIBLE);
		else clearButton.setVisibility(View.INVISIBLE);
	}

	private ProductCategory findCategory(final long id)
	{
		// Entries with negative ids exist only in the categories list built in onCreateView.
		if(id < 0)
			for(final Object o : categories)
			{
				final ProductCategory category = (ProductCategory)o;
				// category.id is a boxed Long, so the null check avoids unboxing null in the
				// comparison.
				if(category.id != null && category.id == id) return category;
			}
		// Non-negative ids, and negative ids not found above, are looked up with
		// ProductCategory.get.
		return ProductCategory.get(id);
	}

}
