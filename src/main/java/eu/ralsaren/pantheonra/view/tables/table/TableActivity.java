/*
 * Shows one table's order in two panes. container1 holds the item list, and container2 holds one
 * of product search, partial charge or the table invoice, swapped in by the show methods and slid
 * in or out over 500 ms. The shown secondary pane is saved as 1, 2 or 3 and restored in onCreate.
 * Menu actions print the order on an executor, switch panes, or close the table after a
 * confirmation dialog. A FragmentEvent posted on EventBus slides the secondary pane away, and
 * partial quantities are reset to zero when the activity finishes.
 */
package eu.ralsaren.pantheonra.view.tables.table;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.dialog.YesNoDialogListener;
import app.dialog.YesNoDialogFragment;

import events.FragmentEvent;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;
import eu.ralsaren.pantheonra.monitor.Log;

import app.fonts.UiTaskRunnable;

import app.product.ProductSearchFragment;

import app.util.ViewUtil;

import app.tables2.AnimatorListener;
import app.tables2.PartialChargeFragment;
import app.tables2.TableActivityClickListener;
import app.tables2.TableAnimatorListener;
import app.tables2.TableInvoiceFragment;
import app.tables2.TableItemFragment;
import app.tables2.TableItemRow;

import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;

import fiscal.rs.RsPrinterAdapter;

import report.InventoryReport;
import report.ReportBuilder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import org.greenrobot.eventbus.ThreadMode;

import app.navigation.BaseHelpActivity;

import si.a1.blagajna.R;

public class TableActivity extends BaseHelpActivity implements YesNoDialogListener {

    public static final int FLAG_NONE = 0;
    /**
     * Loaded in onCreate from the tableId intent extra; every table query in this class uses its
     * id.
     */
    public Table table;
    /**
     * Selected while the partial charge pane is shown and deselected when that pane is removed.
     */
    public Button partialInvoiceButton;
    /**
     * Set to true just before the print task is queued. While it is true, the print menu item
     * builds the report but queues nothing.
     */
    public volatile boolean printing = false;

    @Override
    public void onPositive(DialogFragment dialog) {
        if ("tag_delete_table_prompt".equals(dialog.getTag())) {
            // Reached only after confirming the dialog that the close-table item shows when no
            // item has a remaining quantity.
            this.table.deleteCascadeAndCommit();
            finish();
        }
    }

    @Override
    public void onNegative(DialogFragment dialog) {
        // not needed
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
        // not needed
    }

    public void slideContainer() {
        View secondContainer = findViewById(R.id.container2);
        View firstContainer = findViewById(R.id.container1);
        // Does nothing when either container is missing from the inflated layout. The animation
        // brings container2 back after removeFragmentEvent has slid it out by its own width.
        if (secondContainer != null && firstContainer != null) {
            secondContainer.animate().x(firstContainer.getWidth()).translationX(0).setDuration(500).setListener(new AnimatorListener(this, 0));
        }
    }

    public void removeSecondaryFragmentExcept(Class<?> clz) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container2);
        // The match is on the exact class, so only a different kind of fragment in container2 is
        // removed; an empty container2 needs no change.
        if (fragment != null && !fragment.getClass().equals(clz)) {
            // Deselecting the button keeps it in step with the pane being closed.
            if (fragment instanceof PartialChargeFragment) {
                this.partialInvoiceButton.setSelected(false);
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.getClass();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            commitTransaction(transaction);
        }
    }

    /**
     * Tries transaction.commit() first, or transaction.commitAllowingStateLoss() once the state is saved. Only an IllegalStateException leads to a transaction.commitAllowingStateLoss() retry, and only
     * while the activity is alive. Once finishing or destroyed, transaction.commitAllowingStateLoss() is used directly and
     * failures are only logged.
     */
    public void commitTransaction(androidx.fragment.app.FragmentTransaction transaction) {
        if (!isFinishing() && !isDestroyed()) {
            try {
                // After onSaveInstanceState, a plain commit throws IllegalStateException, so a
                // saved state goes straight to commitAllowingStateLoss. Such a change can be lost
                // if the activity is recreated.
                if (getSupportFragmentManager().isStateSaved()) {
                    transaction.commitAllowingStateLoss();
                } else {
                    transaction.commit();
                }
            } catch (IllegalStateException ex) {
                if (!isFinishing() && !isDestroyed()) {
                    try {
                        transaction.commitAllowingStateLoss();
                    } catch (Exception e) {
                        Log.errorWithException("TableActivity", "Failed to commit fragment transaction with state loss", e);
                    }
                } else {
                    Log.log(5, "TableActivity", "Activity is finishing, skipping fragment transaction commit");
                }
            }
        } else {
            try {
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.errorWithException("TableActivity", "Failed to commit fragment transaction even with state loss", e);
            }
        }
    }

    public void showProductSearch() {
        // Removes the current secondary pane first unless it is already product search. A tagged
        // fragment still held by the manager is reused with its state, and only a new one gets the
        // product_type argument.
        removeSecondaryFragmentExcept(ProductSearchFragment.class);
        Fragment productSearch = getSupportFragmentManager().findFragmentByTag("tag_product_search");
        if (productSearch == null) {
            productSearch = new ProductSearchFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("product_type", 1);
            productSearch.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.getClass();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container2, productSearch, "tag_product_search");
            commitTransaction(transaction);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.getClass();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container2, productSearch, "tag_product_search");
            commitTransaction(transaction);
        }
        slideContainer();
    }

    public void showInvoice() {
        removeSecondaryFragmentExcept(TableInvoiceFragment.class);
        Fragment invoice = getSupportFragmentManager().findFragmentByTag("tag_table_invoice");
        if (invoice == null) {
            invoice = new TableInvoiceFragment();
            Bundle bundle = new Bundle();
            // The invoice pane is bound to this table through the table_id argument, which is set
            // only on a new fragment.
            bundle.putLong("table_id", this.table.id);
            invoice.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.getClass();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container2, invoice, "tag_table_invoice");
            commitTransaction(transaction);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.getClass();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container2, invoice, "tag_table_invoice");
            commitTransaction(transaction);
        }

        slideContainer();
    }

    public void showPartialCharge(boolean createInvoice) {
        // The button is selected before anything else, so it shows as active even when the call
        // goes on to create an invoice.
        partialInvoiceButton.setSelected(true);
        removeSecondaryFragmentExcept(PartialChargeFragment.class);
        PartialChargeFragment pcInvoice = (PartialChargeFragment) getSupportFragmentManager().findFragmentByTag("tag_partial_charge");
        if (pcInvoice == null) {
            // A new fragment receives createInvoice as arg_make_invoice; the immediate invoice
            // below runs only for a fragment that already existed.
            pcInvoice = new PartialChargeFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("table_id", this.table.id);
            bundle.putBoolean("arg_make_invoice", createInvoice);
            pcInvoice.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.getClass();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container2, pcInvoice, "tag_partial_charge");
            commitTransaction(transaction);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.getClass();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container2, pcInvoice, "tag_partial_charge");
            commitTransaction(transaction);
            if (createInvoice) {
                // An empty selection in storage.secondary only shows a toast. Otherwise an invoice
                // is built from it and opened through RsPrinterAdapter, the selection is cleared,
                // and a FragmentEvent is posted. This activity's removeFragmentEvent receives that
                // event while started and slides the pane out.
                if (((ArrayList) pcInvoice.storage.secondary).size() <= 0) {
                    ViewUtil.showShortToast(R.string.toast_add_items);
                } else {
                    try {
                        Invoice invoice = pcInvoice.storage.createInvoice();
                        RsPrinterAdapter adapter = new RsPrinterAdapter(invoice, 13);
                        adapter.openInvoice(pcInvoice.getContext());
                        ((ArrayList) pcInvoice.storage.secondary).clear();
                        EventBus.getDefault().post(new FragmentEvent(pcInvoice));
                    } catch (CloudJsonException ex) {
                        // A CloudJsonException skips both the clearing and the event, and shows an
                        // error toast instead.
                        Log.errorWithException("PartialChargeFragment", "Error creating invoice from table order", ex);
                        ViewUtil.showShortToastResource(R.string.toast_error_creating_invoice_from_table);
                    }
                }
            }
        }
        slideContainer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);
        // A missing extra gives id 0, which is passed to Table.get unchanged.
        long tableId = getIntent().getLongExtra("tableId", 0);
        this.table = Table.get(tableId);
        partialInvoiceButton = findViewById(R.id.createParitalInvoice);

        setTitle(this.table.table_name);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // Running pending transactions first lets the tag lookup below see a queued fragment, so
        // no second item list is added.
        supportFragmentManager.executePendingTransactions();

        if (getSupportFragmentManager().findFragmentByTag("tag_item_list") == null) {
            Fragment itemListFragment = new TableItemFragment();
            Bundle args = new Bundle();
            args.putLong("table_id", tableId);
            itemListFragment.setArguments(args);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.getClass();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container1, itemListFragment, "tag_item_list");
            commitTransaction(transaction);
        }

        // The saved key tableId holds the pane number written by onSaveInstanceState, not a table
        // id. A fresh start defaults to 1, product search. A value of 2 reopens partial charge
        // without creating an invoice, and 3 reopens the invoice pane.
        int lastShown = savedInstanceState != null ? savedInstanceState.getInt("tableId", 1) : 1;
        if (lastShown == 1) {
            showProductSearch();
        } else if (lastShown == 2) {
            showPartialCharge(false);
        } else if (lastShown == 3) {
            showInvoice();
        } else {
            // Any other number slides container2 out as though a FragmentEvent with no fragment
            // had arrived.
            removeFragmentEvent(null);
        }
        if (partialInvoiceButton != null) {
            partialInvoiceButton.setOnClickListener(new TableActivityClickListener(this, 0));
        }
        View finalInvoiceButton = (Button) findViewById(R.id.createInvoice);
        if (finalInvoiceButton != null) {
            finalInvoiceButton.setOnClickListener(new TableActivityClickListener(this, 1));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty container2 and product search both save 1; a shown TableInvoiceFragment saves
        // 3.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container2);
        int lastShown = 1;
        if (!(fragment instanceof ProductSearchFragment)) {
            if (fragment instanceof PartialChargeFragment) {
                lastShown = 2;
            } else if (fragment instanceof TableInvoiceFragment) {
                lastShown = 3;
            }
        }
        outState.putInt("tableId", lastShown);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilding the menu on each start makes onPrepareOptionsMenu recount unpaid invoices
        // after the user returns from another screen.
        invalidateOptionsMenu();
        // Registering here and unregistering in onStop bound the window in which FragmentEvents
        // reach removeFragmentEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Only when the activity is leaving for good, each item of the table gets a
        // partial_quantity of zero and is saved, so a partial selection does not carry over to the
        // next visit.
        if (this.isFinishing()) {
            for (TableItem tableItem : TableItem.queryByTable(this.table.id)) {
                tableItem.partial_quantity = MoneyAmount.ZERO;
                tableItem.saveAndCommit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 8, 18, 10 and 6 are the ones onOptionsItemSelected and onPrepareOptionsMenu look up.
        // The order values place print before close.
        menu.add(0, 8, 1, R.string.menu_products).setIcon(R.drawable.ic_dodatno_grey).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 18, 2, R.string.menu_invoice_list).setIcon(R.drawable.ic_invoices_list_grey).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 10, 4, R.string.label_close).setIcon(R.drawable.ic_action_close_table).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 6, 3, R.string.label_print).setIcon(R.drawable.ic_menu_print).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The table is reloaded by id so the count is current. With two unpaid invoices, the title
        // reads the invoice-list label followed by " (2)".
        List<Invoice> invoices = Table.get(this.table.id).getRelatedInvoicesNotPayed();
        menu.findItem(18).setTitle(getString(R.string.menu_invoice_list) + " (" + invoices.size() + ")");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // Ids are tested in turn: 6 prints, 8 shows product search, 10 closes the table, 18 shows
        // the invoice pane, and any other id goes to the superclass.
        if (menuId != 6) {
            if (menuId != 8) {
                if (menuId != 10) {
                    if (menuId != 18) {
                        return super.onOptionsItemSelected(item);
                    } else {
                        this.showInvoice();
                        return true;
                    }
                } else {
                    boolean hasItems = false;

                    // Closing is refused while any item still has a remaining quantity above zero.
                    // A table with no items goes straight to the confirmation dialog, whose tag
                    // onPositive checks.
                    for (TableItem ti : TableItem.queryByTable(this.table.id)) {
                        if ((new TableItemRow(ti)).remainingQuantity().isGreaterThan(MoneyAmount.ZERO)) {
                            hasItems = true;
                            break;
                        }
                    }

                    if (hasItems) {
                        ViewUtil.showShortToast(R.string.toast_close_table_warning);
                    } else {
                        YesNoDialogFragment fragment = YesNoDialogFragment.newInstance(getString(R.string.label_close_table_question), null);
                        fragment.show(getSupportFragmentManager(), "tag_delete_table_prompt");
                    }
                    return true;
                }
            } else {
                this.showProductSearch();
                return true;
            }
        } else {
            try {
                InventoryReport report = new InventoryReport(this.table.id);
                ReportBuilder rb = new ReportBuilder(report.getFilename());
                // The report is built and laid out before the printing check, so a preparation
                // error is reported even while a print is running.
                report.printByWidth(rb);
                if (!this.printing) {
                    this.printing = true;
                    // Handed to PantheonRAApplication.executor. If printing is already true,
                    // execution falls through to the final return and nothing is queued.
                    UiTaskRunnable tableRun = new UiTaskRunnable(this, report, rb, 4, false);
                    PantheonRAApplication.executor.execute(tableRun);
                    return true;
                }
            } catch (CloudJsonException ex) {
                // A CloudJsonException marks a failure while preparing the report, and its message
                // is shown. Other runtime failures ask the user to try again. Both still consume
                // the menu event.
                Log.errorWithException("TableActivity", "Error preparing table order", ex);
                ViewUtil.showShortToastMessage(getString(R.string.error_print_prepare) + " " + ex.getLocalizedMessage());
            } catch (RuntimeException ex) {
                Log.errorWithException("TableActivity", "Error printing table order", ex);
                ViewUtil.showShortToastResource(R.string.error_print_try_again);
            }
            return true;
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void removeFragmentEvent(FragmentEvent fragmentEvent) {
        // onCreate calls this with null. Any fragment is handed to TableAnimatorListener with
        // FLAG_NONE, while container2 slides right by its own width over 500 ms.
        Fragment frag = fragmentEvent != null ? fragmentEvent.fragment : null;
        View container = findViewById(R.id.container2);
        if (container != null) {
            container.animate().translationX(container.getWidth()).setDuration(500)
                    .setListener(new TableAnimatorListener(FLAG_NONE, this, frag));
        }
    }
}
