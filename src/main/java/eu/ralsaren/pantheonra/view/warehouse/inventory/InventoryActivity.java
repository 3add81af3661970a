/*
 * Lists inventories filtered by a from/to date range and a confirmed-state spinner, and starts the
 * creation of new inventories. reloadInventories reads both date fields through readDate and
 * stretches the to-date to the end of its day. It then maps the spinner to a nullable Boolean,
 * refills the list shared with the adapter and dispatches a diff. Creating an inventory shows a
 * dialog tagged "progress_tag" and runs a task on the application executor;
 * inventoryCreateComplete closes that dialog and opens InventoryDetailActivity for the new id.
 */
package eu.ralsaren.pantheonra.view.warehouse.inventory;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.document.scan.DispatchingListener;

import compare.ItemComparator;

import app.dialog.ProgressDialogFragment;

import app.divider.ListDividerDecoration;

import app.enums.ConfirmedFlag;

import app.fiscal2.MaintenanceTask;

import app.inventory.ui.IdHolder;
import app.inventory.ui.InventoryAdapter;
import app.inventory.ui.InventoryClickListener;

import app.navigation.BaseHelpActivity;

import app.protocol.DiffHelper;

import app.util.ViewUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.monitor.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.text.StringUtils;

import si.a1.blagajna.R;

/**
 * Inventory activity, shows a list of all created inventories,
 * users can filter them out by status and date created.
 */
public class InventoryActivity extends BaseHelpActivity implements DatePickerDialog.OnDateSetListener {

    public static final int NO_FILTER = 0;

    public RecyclerView inventoryList;
    public InventoryAdapter adapter;

    /**
     * Backing list handed to the adapter in onCreate; reloadInventories clears and refills this
     * same instance rather than replacing it.
     */
    public ArrayList<Inventory> inventories;

    /**
     * Date field that receives the date picked in the date dialog
     */
    public TextView dateView;

    /**
     * Read a date from a textbox with id=dateViewId, parse it and return a Date.
     */
    public final Date readDate(int dateViewId) {
        // Returns null when the view is missing, its text is empty or the text does not parse; a
        // parse failure is also logged.
        try {
            TextView dateView = this.findViewById(dateViewId);
            if (dateView == null || TextUtils.isEmpty(dateView.getText())) {
                return null;
            }
            String textValue = dateView.getText().toString();
            // Uses the device's locale date format, the same one onDateSet writes with, so a
            // picked date round-trips through the text field.
            java.text.DateFormat df = DateFormat.getDateFormat(this);
            Date date = df.parse(textValue);
            return date;
        } catch (ParseException pEx) {
            Log.errorWithException("InventoryActivity","error parsing date", pEx);
        }
        return null;
    }

    public final void reloadInventories() {
        Date fromDate = readDate(R.id.from_date);
        Date toDate = readDate(R.id.to_date);
        // Moves the to-date to the last second of its day: a pick of 5 March becomes 6 March
        // 00:00:00 minus one second, that is 5 March 23:59:59, so the whole selected day falls
        // inside the range.
        if (toDate != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(toDate);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.DATE, 1);
            c.add(Calendar.SECOND, -1);
            toDate = c.getTime();
        }
        ConfirmedFlag flag = (ConfirmedFlag) ViewUtil.getActivitySelectedEnum(this, R.id.filter_by_confirmed, ConfirmedFlag.class);
        // YES maps to true and NO to false; any other value, including the BLANK default chosen in
        // onCreate, leaves the filter null.
        Boolean isConfirmedFilter = null;
        if (flag == ConfirmedFlag.YES) {
            isConfirmedFilter = true;
        } else if (flag == ConfirmedFlag.NO) {
            isConfirmedFilter = false;
        }
        inventories.clear();
        inventories.addAll(Inventory.queryByDateAndConfirmed(fromDate, toDate, isConfirmedFilter));
        // After the list is refilled, DiffHelper receives the adapter with its items and differ so
        // the RecyclerView shows the new contents.
        DiffHelper.dispatchUpdates(adapter, adapter.items, (List) adapter.differ, new ItemComparator(25));
    }

    /**
     * Sticky, so an IdHolder posted while the activity was paused and unregistered is still
     * delivered when onResume registers again; removing it stops the same event from reopening the
     * detail screen on every later resume.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void inventoryCreateComplete(IdHolder holder) {
        // the sticky event is handled, remove it
        EventBus.getDefault().removeStickyEvent(holder);
        // The dialog is looked up by the tag it was shown with in onOptionsItemSelected and may be
        // absent, hence the null check.
        DialogFragment progress = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress_tag");
        if (progress != null) {
            progress.dismiss();
        }
        Long id = holder.id;
        if (id != null) {
            Intent intent = new Intent(this, InventoryDetailActivity.class);
            intent.putExtra("helpURL", R.string.help_inventory);
            intent.putExtra("inventoryId", id.longValue());
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inventory);

        inventories = new ArrayList<>();

        inventoryList = findViewById(R.id.inventuryList);
        StringUtils.setupRecyclerView(1, inventoryList);
        inventoryList.addItemDecoration(new ListDividerDecoration((Context) this, R.drawable.list_divider_horizontal_browse));
        adapter = new InventoryAdapter(this, inventories);
        adapter.listener = new DispatchingListener(this, 11);
        inventoryList.setAdapter(adapter);

        // add click listeners
        findViewById(R.id.from_date).setOnClickListener(new InventoryClickListener(this,0));
        findViewById(R.id.to_date).setOnClickListener(new InventoryClickListener(this,1));
        findViewById(R.id.button_go).setOnClickListener(new InventoryClickListener(this,2));

        // Fills the confirmed-state spinner from ConfirmedFlag with BLANK preselected, which
        // reloadInventories maps to a null filter.
        ViewUtil.populateEnumSpinnerOnActivity(this, R.id.filter_by_confirmed, ConfirmedFlag.class, ConfirmedFlag.BLANK);
        View searchBar = this.findViewById(R.id.search_bar);
        if (searchBar != null) {
            searchBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int group = 0;
        int itemOrder = 1;
        // Search and New sit in separate groups with the same order value; their ids are the cases
        // handled in onOptionsItemSelected.
        menu.add(group++, Menu.FIRST + 7, itemOrder, R.string.menu_search).
            setIcon(R.drawable.ic_menu_search).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(group++, Menu.FIRST + 0, itemOrder, R.string.menu_new).
            setIcon(R.drawable.ic_plus_grey).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST + 0:
                ProgressDialogFragment progress = ProgressDialogFragment.newInstance(
                        this.getString(R.string.title_activity_inventory),
                        this.getString(R.string.label_inventory_create_progress),
                        false);
                // The tag "progress_tag" is how inventoryCreateComplete finds and dismisses this
                // dialog once the result arrives.
                progress.show(getSupportFragmentManager(), "progress_tag");
                PantheonRAApplication.executor.execute(new MaintenanceTask(5));

                return true;
            case Menu.FIRST + 7:
                View searchBar = this.findViewById(R.id.search_bar);
                if (searchBar != null) {
                    // A first tap only reveals the bar; a tap while it is visible clears both date
                    // fields and hides it again.
                    if (searchBar.getVisibility() != View.VISIBLE) {
                        searchBar.setVisibility(View.VISIBLE);
                        return true;
                    }
                    TextView fromDate = this.findViewById(R.id.from_date);
                    if (fromDate != null) {
                        fromDate.setText("");
                    }
                    TextView toDate = this.findViewById(R.id.to_date);
                    if (toDate != null) {
                        toDate.setText("");
                    }
                    searchBar.setVisibility(View.GONE);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // The month arrives zero-based from DatePicker, as Calendar.set expects; the time of day
        // stays at the current time, which the displayed date format drops.
        c.set(year, month, day);
        // Writes into whichever date field dateView refers to; nothing is written while it is
        // null.
        if (dateView != null) {
            dateView.setText(DateFormat.getDateFormat(this).format(c.getTime()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume so events are handled only while the screen is
        // in front.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Reloading on each resume refreshes the list after returning from the detail screen,
        // where an inventory may have been confirmed or deleted.
        reloadInventories();
    }

}
