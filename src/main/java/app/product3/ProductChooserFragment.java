/*
 * Dialog for searching products and picking one for the fragment that set itself as target.
 * Searches run as ProductChooserLoadTask jobs on one background thread, one after another in the
 * order started. Each task receives the viewVersion current at its start; that value is raised
 * whenever a view is created or destroyed. The search text watcher is attached only between
 * onResume and onPause, and row events reach ResultDispatcher through the list adapter. The
 * executor is shut down in onDestroy, so startSearch must not be called after that.
 */
package app.product3;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.holder.ListScrollListener;
import app.orders.ConfigurableListAdapter;
import app.tasks.DelayedRunnable;
import app.util.MultiTextWatcher;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import si.a1.blagajna.R;

public class ProductChooserFragment extends DialogFragment {

	public EditText searchEdit;
	public RecyclerView recyclerView;
	public boolean loading = false;
	public ConfigurableListAdapter adapter;

	/**
	 * A fresh list is created in each onCreateView and passed to that view's adapter; its size is
	 * saved as state_limit.
	 */
	public ArrayList items;
	/**
	 * Product ids that the caller marks as not selectable; null when the arguments carry none.
	 */
	public long[] unselectableIds;
	public ImageView cancelIcon;

	/**
	 * A single thread, so queued searches never run at the same time and finish in the order
	 * started.
	 */
	public final ExecutorService searchExecutor = Executors.newSingleThreadExecutor(new ProductChooserThreadFactory());

	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A version captured when a search starts no longer matches once the view is destroyed or
	 * rebuilt.
	 */
	public final AtomicInteger viewVersion = new AtomicInteger(0);

	public DelayedRunnable selectionLauncher;
	public ProductDetailFragment selectionListener;

	/**
	 * Raised on every startSearch call, whether or not the search appends.
	 */
	public final AtomicInteger searchCounter = new AtomicInteger(0);
	public final Handler uiHandler = new Handler(Looper.getMainLooper());
	public boolean appendMode = false;

	/**
	 * Watcher id 5 for the search field; it is attached in onResume and removed in onPause.
	 */
	public final MultiTextWatcher searchTextWatcher = new MultiTextWatcher(this, 5);

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// This cast is the only check on the target's type. On a mismatch, missingInterface is
			// called and selectionListener stays null.
			selectionListener = (ProductDetailFragment) getTargetFragment();
		} catch (ClassCastException e) {
			// reports a target fragment that is not a ProductDetailFragment
			org.apache.xml.security.stax.ext.ErrorsAndCallbacks.missingInterface(getTargetFragment(), " must implement ProductSelectionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is not checked for null, so the fragment must be created with arguments,
		// as ProductToolbarClickListener does.
		if (this.getArguments().containsKey("unselectableIds")) {
			unselectableIds = this.getArguments().getLongArray("unselectableIds");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_search, parent, false);

		recyclerView = rootView.findViewById(R.id.recycler_product_chooser);
		items = new ArrayList();
		ResultDispatcher eventDispatcher = new ResultDispatcher(this, 0);
		adapter = new ConfigurableListAdapter(items, eventDispatcher);

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		recyclerView.setItemAnimator(null);
		ConfigurableListAdapter.addDivider(recyclerView);
		recyclerView.addOnScrollListener(new ListScrollListener(this, 3));

		String initialSearchText = "";
		// After recreation the last search text is restored; otherwise the first search runs with
		// empty text from offset 0.
		if (savedInstanceState != null && savedInstanceState.containsKey("search_text")) {
			initialSearchText = savedInstanceState.getString("search_text");
		}

		searchEdit = rootView.findViewById(R.id.editTextSearch);
		// The watcher is not yet attached at this point, so this setText does not add a second
		// search to the one started below.
		searchEdit.setText(initialSearchText);

		cancelIcon = rootView.findViewById(R.id.imageViewCancel);
		cancelIcon.setOnClickListener(new ActionClickListener(this, 0));

		// The first search carries this new version, so tasks from an earlier view hold an older
		// number.
		viewVersion.incrementAndGet();
		startSearch(viewVersion.get(), 0L, initialSearchText, false);

		String title = this.getArguments().getString("title");
		if (getDialog() != null) {
			getDialog().setTitle(title);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		// After shutdown, tasks already queued still run, but the executor rejects any new search.
		searchExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Makes the version held by tasks started for this view stale once the view is gone.
		viewVersion.incrementAndGet();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		searchEdit.removeTextChangedListener(searchTextWatcher);
	}

	@Override
	public void onResume() {
		super.onResume();
		searchEdit.addTextChangedListener(searchTextWatcher);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores how many items are loaded, next to the search text.
		outState.putInt("state_limit", items.size());
		if (searchEdit != null) {
			outState.putString("search_text", searchEdit.getText().toString());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Counts the search and sets loading before queuing it. A fresh search (append false) also
	 * clears appendMode, while an appending search leaves the flag as it is.
	 */
	public final void startSearch(int version, long offset, String searchText, boolean append) {
		searchCounter.incrementAndGet();
		loading = true;
		if (!append) {
			appendMode = false;
		}
		ProductChooserLoadTask loadTask = new ProductChooserLoadTask(this, searchText, offset, version, append);
		searchExecutor.execute(loadTask);
	}
}
