/*
 * Shows a stock list of items that can be narrowed by an ident or name text and a product
 * category. Loading runs off the UI thread: loadItems and the report menu action each build a
 * WarehouseFilter and a WarehouseLoadTask and submit it to the shared UiTaskRunner's IO executor,
 * grouped under this activity so onDestroy can cancel them together. The items list is passed to
 * every adapter rebuildAdapter creates, so switching layout on a configuration change keeps the
 * loaded rows. The search bar starts hidden and the first load is unfiltered.
 */
package eu.ralsaren.pantheonra.view.warehouse;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import app.asynctask.UiTaskRunner;
import app.text.StringUtils;
import app.divider.ListDividerDecoration;
import app.navigation.BaseHelpActivity;
import app.document.scan.ItemListAdapter;
import app.warehouse.WarehouseClickListener;
import app.warehouse.WarehouseFilter;
import app.warehouse.WarehouseLoadTask;

import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.view.ProcessesActivity;

import report.InvoiceReport3;

import java.util.ArrayList;

import si.a1.blagajna.R;

public class WarehouseActivity extends BaseHelpActivity {

    public RecyclerView stockList;
    public InvoiceReport3 pager;
    public ItemListAdapter stockAdapter;
    /**
     * The shared runner instance; tasks are submitted with this activity as their group key.
     */
    public final UiTaskRunner executor = UiTaskRunner.INSTANCE;
    /**
     * Counters that number list and report requests; each request takes the next value, and
     * onDestroy advances both so numbers handed out earlier fall behind the current ones.
     */
    public int loadSeq = 0;
    public int searchSeq = 0;
    /**
     * Row data shown by the adapter; the same list is handed to each adapter rebuildAdapter
     * creates.
     */
    public final ArrayList items = new ArrayList<>();

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        parentActivity = ProcessesActivity.class;
        setContentView(R.layout.warehouse_state_main);

        this.stockList = findViewById(R.id.listview);
        StringUtils.setupRecyclerView(1, stockList);
        stockList.addItemDecoration(new ListDividerDecoration((Context) this, R.drawable.list_divider_horizontal_browse));

        pager = new InvoiceReport3(2);

        rebuildAdapter();

        // A placeholder category, whose only field set is the label name, is inserted at index 0
        // so the spinner starts on it; clearing the search later resets the spinner to position 0.
        ArrayList categories = ProductCategory.query();

        ProductCategory sl = new ProductCategory();

        sl.name = getString(R.string.label_product_category);
        categories.add(0, sl);
        Spinner spinner = findViewById(R.id.filter_by_category);
        if (spinner != null) {
            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categories);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // getPosition finds the placeholder at 0; passing false selects it without animation.
            spinner.setSelection(adapter.getPosition(sl), false);
        }

        findViewById(R.id.button_go).setOnClickListener(new WarehouseClickListener(this, 0));
        findViewById(R.id.button_clear).setOnClickListener(new WarehouseClickListener(this, 1));

        findViewById(R.id.search_bar).setVisibility(View.GONE);

        // Null ref and null category request the full, unfiltered list.
        loadItems(null, null);
    }

    public final void rebuildAdapter() {

        int[] row;
        int layout;
        String[] from;

        // Phones in portrait get five columns, column1 to column5 bound to sifra, name,
        // measure_ref, is_for_sale and quantity; other screens use seven, adding price and
        // total_value.
        if (isPortrait() && isPhone()) {
            from = new String[]{"column1", "column2", "column3", "column4", "column5"};
            row = new int[]{R.id.sifra, R.id.name, R.id.measure_ref, R.id.is_for_sale, R.id.quantity};
            layout = R.layout.warehouse_state_row;
        } else {
            from = new String[]{"column1", "column2", "column3", "column4", "column5", "column6", "column7"};
            row = new int[]{R.id.sifra, R.id.name, R.id.measure_ref, R.id.is_for_sale, R.id.quantity, R.id.price, R.id.total_value};
            layout = R.layout.warehouse_state_row_land;
        }

        // Replacing the adapter is how the layout switch takes effect; the same items list is
        // passed in, so no reload is needed.
        stockAdapter = new ItemListAdapter(getLayoutInflater(), items, layout, from, row);
        stockList.setAdapter(stockAdapter);
    }

    public final void loadItems(String ref, Long productCategoryId) {
        final WarehouseFilter filter = new WarehouseFilter(ref, productCategoryId);

        // Pre-increment, so the first load after onCreate carries 1 when loadSeq starts at 0.
        int seq = ++loadSeq;

        WarehouseLoadTask task = new WarehouseLoadTask(
                this,
                filter,
                seq,
                0
        );
        // Grouping by this activity lets onDestroy cancel the task with cancelGroup.
        executor.submitRunnable(executor.ioExecutor, this, task);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When this callback runs instead of recreation, rebuilding the adapter switches between
        // the portrait phone and wide row layouts.
        rebuildAdapter();
    }

    @Override
    public final void onDestroy() {
        // Both counters are advanced before cancelling, so a number held by a task already running
        // no longer equals the current counter.
        loadSeq++;
        searchSeq++;
        executor.cancelGroup(this);
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // Ids 8 and 6 match the items added in onCreateOptionsMenu; any other id goes to the base
        // class.
        switch (itemId) {
            case 6: {

                EditText ie = (EditText) findViewById(R.id.filtered_by_ident_name);
                Spinner spProdType = findViewById(R.id.filter_by_category);
                // getSelectedItem is null when the spinner has no items, giving a null category
                // id; the placeholder is a category object and passes its own id.
                ProductCategory pc = (ProductCategory) spProdType.getSelectedItem();
                Long pcId = (pc != null) ? pc.id : null;

                String ref = ie.getText().toString();
                final WarehouseFilter filter = new WarehouseFilter(ref, pcId);
                // The report action counts on searchSeq, separate from loadSeq, so report and list
                // requests are numbered independently.
                int seq = ++searchSeq;

                WarehouseLoadTask task = new WarehouseLoadTask(
                        this,
                        filter,
                        seq,
                        1
                );
                executor.submitRunnable(executor.ioExecutor, this, task);

                return true;
            }
            case 8: {

                View v = findViewById(R.id.search_bar);

                if (v != null) {

                    // Hiding the bar also clears the text, resets the spinner to the placeholder
                    // and reloads the unfiltered list, so the list does not stay filtered behind a
                    // hidden bar.
                    if (v.getVisibility() == View.VISIBLE) {
                        EditText ie = (EditText) findViewById(R.id.filtered_by_ident_name);
                        Spinner spProdType = (Spinner) findViewById(R.id.filter_by_category);
                        ie.setText("");
                        spProdType.setSelection(0);
                        v.setVisibility(View.GONE);
                        loadItems(null, null);
                    } else v.setVisibility(View.VISIBLE);
                }

                return true;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        // Both actions are added before the base class adds its own items; order values 1 and 2
        // place search before the report action.
        menu.add(0, 8, 1, R.string.menu_search).setIcon(R.drawable.ic_menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(0, 6, 2, R.string.report_title).setIcon(R.drawable.ic_report).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        super.onCreateOptionsMenu(menu);

        return true;
    }
}
