/*
 * Lists orders. onCreate passes the ORDER area to ViewUtil.handlePermissionResult, builds the list
 * with a divider and a RecordListAdapter whose extra listener is a DispatchingListener, and then
 * starts a load. Every load runs through loadOrders, which numbers the request and submits an
 * OwnerTask on the UiTaskRunner's IO path. onResume, onConfirm and onDismiss all reload, so the
 * list is refreshed after returning to the screen or after a dialog closes. Menu item 1 opens
 * OrderDetailActivity with no order, to start a new one.
 */
package eu.ralsaren.pantheonra.view.order.orders;

import app.layout.RecyclerViewLayouts;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.emoji2.text.OwnerTask;
import androidx.recyclerview.widget.RecyclerView;

import app.asynctask.UiTaskRunner;
import app.document.scan.RecordListAdapter;
import app.document.scan.DispatchingListener;
import app.divider.ListDividerDecoration;
import app.navigation.ActionCallbacks;
import app.navigation.BaseHelpActivity;
import app.util.ViewUtil;
import licensing.SecurityArea;

import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;

import si.a1.blagajna.R;

public class OrderActivity extends BaseHelpActivity implements ActionCallbacks {

    public RecyclerView ordersList;

    public RecordListAdapter adapter;

    public final UiTaskRunner executor = UiTaskRunner.INSTANCE;

    /**
     * Incremented before each load, so the first request carries 1.
     */
    public int requestId = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtil.handlePermissionResult(SecurityArea.ORDER, this);

        setContentView(R.layout.activity_orders);

        ordersList = findViewById(R.id.ordersList);
        RecyclerViewLayouts.setLayoutManager(1, ordersList);

        ordersList.addItemDecoration(new ListDividerDecoration(this, R.drawable.list_divider_horizontal_browse));

        adapter = new RecordListAdapter(this);
        adapter.extra = new DispatchingListener(this, 22);

        ordersList.setAdapter(adapter);

        // onResume follows onCreate and loads again, so a first start submits two requests,
        // numbered 1 and 2.
        loadOrders();
    }

    @Override
    public final void onConfirm() {
        loadOrders();
    }

    @Override
    public final void onDismiss() {
        loadOrders();
    }

    public final void loadOrders() {
        final int currentRequestId = ++requestId;

        OwnerTask task = new OwnerTask(currentRequestId, 5, this);
        executor.executeIo(task);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected matches item id 1; the item shows in the action bar, with its
        // text, when there is room.
        menu.add(0, 1, 1, R.string.menu_new)
                .setIcon(R.drawable.ic_plus_grey)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The base menu is added after the new item, and true is returned whatever the base
        // returns, so the menu is shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // A null argument opens the detail screen without an existing order.
                OrderDetailActivity.open(this, null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        loadOrders();
    }
}
