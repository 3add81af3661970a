/*
 * Product screen on the shared entity list and detail base, with paged loading and CSV import. A
 * search bumps requestCounter, clears the selection and calls loadProducts. loadProducts counts
 * the pending load, marks loading and submits a ProductLoadTask with query, limit, offset and
 * request number to the application executor. The page size in limit survives recreation through
 * "state_limit". The CSV menu item opens a document picker whose result goes to a
 * DispatchingListener. After the "csv_dialog" is confirmed, onPositive hands csvLines to a
 * non-cancelable ProductCsvImportFragment.
 */
package eu.ralsaren.pantheonra.view.product;

import app.holder.ListScrollListener;
import app.document.scan.DispatchingListener;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.YesNoDialogListener;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Product;

import app.util.AppUtils;
import app.util.FormatUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.detail.BaseEntityActivity;
import app.detail.DetailFragment;

import app.print.PrinterSession;

import app.product3.ProductCsvImportFragment;
import app.product3.ProductDetailFragment;
import app.product3.ProductSelectionListener;
import app.product3.ProductLoadTask;

import app.orders.ConfigurableListAdapter;

import app.task.TaskRunner;

import app.product.SearchTextWatcher;

import licensing.SecurityArea;

import si.a1.blagajna.R;

public class ProductActivity extends BaseEntityActivity implements YesNoDialogListener, ProductSelectionListener {

    public static final int DEFAULT_REQUEST = 0;

    public ConfigurableListAdapter adapter;
    public String searchQuery = "";
    /**
     * Number of rows asked for per load. After recreation it becomes the number of products shown
     * before, so the list refills to the same length.
     */
    public int limit = 25;
    public boolean loading = false;
    /**
     * Reset to false at the start of every fresh, non-appending load.
     */
    public boolean hasMore = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by each search; its new value is the request number passed to the load task.
     */
    public final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Incremented each time a load is submitted.
     */
    public final AtomicInteger pendingLoads = new AtomicInteger();

    /**
     * Registered in a field initializer, so it is in place before the activity starts, as
     * registerForActivityResult requires.
     */
    public final ActivityResultLauncher filePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new DispatchingListener(this, 29));
    
    /**
     * Read in onPositive without a null check, so it must be filled before the "csv_dialog" is
     * confirmed.
     */
    public List csvLines;

    public final SearchTextWatcher csvImportHandler = new SearchTextWatcher(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Restored before super.onCreate runs, so the base setup already sees the saved page size.
        if (savedInstanceState != null)
            limit = savedInstanceState.getInt("state_limit");
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so from then on the base class's searchWatcher field holds
        // this activity's csvImportHandler.
        this.searchWatcher = csvImportHandler;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The import item appears only when the module is enabled, that is, with PRODUCT
        // permission on a master device.
        boolean enabled = isModuleEnabled();
        if (enabled) {
            // onOptionsItemSelected matches item id 17 to open the file picker.
            menu.add(0, 17, 3, R.string.menu_import)
                 .setIcon(R.drawable.csv).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    @Override
    public final void onDestroy() {
        // Removes the adapter's pending runnable from its handler and clears its atomic selection
        // reference, so nothing queued runs after the activity is gone.
        if (adapter != null) {
            ((Handler) adapter.state).removeCallbacks((TaskRunner) adapter.pendingAction);
            ((AtomicReference) adapter.selectionState).set(null);
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 17:
                // Several MIME types are offered because CSV files can be labelled differently by
                // different sources.
                String[] mimetypes = {"text/csv", "text/comma-separated-values", "text/plain", "application/csv"};
                AppUtils.openDocumentPicker(filePicker, mimetypes);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPositive(DialogFragment dlg) {
        if (dlg.getTag().equals("csv_dialog")) {
            ProductCsvImportFragment frag = (ProductCsvImportFragment) getSupportFragmentManager().findFragmentByTag("CSV_FRAG");
            // If a fragment is already attached under "CSV_FRAG", nothing new is added, so a
            // repeated confirm does not start a second import.
            if (frag != null)
                return;
            Bundle args = new Bundle();
            args.putStringArray("lines", (String[]) csvLines.toArray(new String[csvLines.size()]));
            frag = new ProductCsvImportFragment();
            frag.setArguments(args);
            // Set as not cancelable and added without a container, under the tag checked above.
            frag.setCancelable(false);

            FragmentManager ft = getSupportFragmentManager();
            FragmentTransaction transaction = ft.beginTransaction();
            transaction.add(frag, "CSV_FRAG");
            transaction.commit();
        }
    }

    @Override
    public final void onCancelled(DialogFragment dlg) {

    }

    @Override
    public final void onNegative(DialogFragment dlg) {

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saves the number of loaded products, for example 75 after three pages of 25, so the next
        // start loads 75 at once. With an empty list the current limit is kept instead, so the
        // value saved is never 0.
        outState.putInt("state_limit", entities.size() == 0 ? limit : entities.size());
        super.onSaveInstanceState(outState);
    }

    @Override
    public final SecurityArea getSecurityArea() {
        return SecurityArea.PRODUCT;
    }

    @Override
    public final boolean isModuleEnabled() {
        return PrinterSession.hasPermission2(SecurityArea.PRODUCT)
                && QueryHelpers.H("is_master_device");
    }

    @Override
    public final Entity loadEntity(Long id) {
        return Product.get(id);
    }
    
    @Override
    public final String getIdExtraKey() {
        return "product_id";
    }

    @Override
    public final DetailFragment getDetailFragment(boolean create) {
        // The existing detail fragment is found by its tag; a new one is committed into
        // detail_container only when create is true.
        DetailFragment frag = (ProductDetailFragment) getSupportFragmentManager().findFragmentByTag("detail_fragment");
        if (frag == null && create) {
            ProductDetailFragment detail = new ProductDetailFragment();

            FragmentManager ft = getSupportFragmentManager();
            FragmentTransaction transaction = ft.beginTransaction();
            transaction.replace(R.id.detail_container, detail, "detail_fragment");
            transaction.commit();
            frag = detail;
        }
        return frag;
    }

    @Override
    public final Entity createEntity() {
        Product product = new Product();
        // New products start with a fresh uid, active and for sale.
        product.product_uid = FormatUtils.generateUid();
        product.is_active = true;
        product.is_for_sale = true;
        return product;
    }

    @Override
    public final void onEntityChanged(Object entity) {
        Product product = (Product) entity;

    }

    @Override
    public final void clearPendingAction() {
        // This adapter clears its pending work with scheduleUpdate(null) rather than postAction.
        if (adapter != null)
            adapter.scheduleUpdate(null);
    }

    @Override
    public final void selectPosition(int pos) {
        ConfigurableListAdapter current = adapter;
        if (current != null) {
            List items = (List) current.items;
            int size = items.size();
            // Out-of-range positions clear the selection.
            if (pos != -1 && (pos < 0 || pos >= size)) {
                pos = -1;
            }
            // In this adapter, layoutId holds the selected position, and only the old and the new
            // rows are redrawn.
            int previous = current.layoutId;
            if (previous != pos) {
                current.layoutId = pos;
                // The old row is refreshed only if its position is still inside the list.
                if (previous >= 0 && previous < size) {
                    current.notifyItemChanged(previous);
                }
                int newSize = items.size();
                int selected = current.layoutId;
                if (selected >= 0 && selected < newSize) {
                    current.notifyItemChanged(selected);
                }
            }
        }
    }

    @Override
    public final void onProductSelected(int position, Product product) {
        selectEntityAt(position);
    }

    @Override
    public final void setupList(RecyclerView list) {
        adapter = new ConfigurableListAdapter(entities, this);
        list.setAdapter(adapter);
        list.setItemAnimator(null);
        ConfigurableListAdapter.addDivider(list);
        list.addOnScrollListener(new ListScrollListener(this, 2));
    }

    @Override
    public final void searchEntities(String query) {
        // The counter rises before the load, so the task gets a number larger than any earlier
        // search, for example 3 for the third search.
        requestCounter.incrementAndGet();
        // The selection is cleared before the new results replace the list.
        selectPosition(-1);
        // A null query is searched as an empty string. A search always starts at offset 0 and
        // replaces the list rather than appending to it.
        loadProducts(requestCounter.get(), query == null ? "" : query, limit, 0, false);
    }

    public final void loadProducts(int requestId, String query, long limit, long offset, boolean append) {
        // The count and the flag are set before submission, so the state already shows a load
        // while the task waits in the executor.
        pendingLoads.incrementAndGet();
        loading = true;
        // Only a fresh load resets hasMore; appending loads leave it as it is.
        if (!append)
            hasMore = false;
        PantheonRAApplication.executor
                .execute(new ProductLoadTask(this, query, limit, offset, requestId, append));
    }

}
