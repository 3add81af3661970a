/*
 * Shows one inventory with its items and drives the rest of its lifecycle: entering counted
 * quantities, refreshing stock, deleting, confirming, printing and exporting to PDF. The inventory
 * id comes from saved state or the launching intent and is written back in onSaveInstanceState.
 * Confirmed dialogs arrive in onDateRangeConfirmed, which branches on the tag the dialog was shown
 * with. Long work runs on the application executor, and the refresh action's "progress_tag" dialog
 * is dismissed by the sticky InventoryRefreshedEvent handler. The menu entries depend on whether
 * inventory_date_confirm is set, so state changes call invalidateOptionsMenu.
 */
package eu.ralsaren.pantheonra.view.warehouse.inventory;

import app.document.scan.DispatchingListener;
import app.document.scan.RecordListAdapter;

import app.task.TaskRunner;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.NumpadDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.dialog.YesNoDialogListener;

import app.navigation.ActionCallbacks;
import app.navigation.BaseHelpActivity;

import app.divider.ListDividerDecoration;

import app.fonts.UiTaskRunnable;

import app.fiscal2.CloudJsonException;
import app.fiscal2.InvoiceNumber;
import app.fiscal2.MoneyAmount;

import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.ViewUtil;

import app.checks.Checks;

import java.util.ArrayList;
import java.util.Date;

import app.inventory.ui.InventoryRefreshedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.entity.InventoryItem;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.PrintPreviewActivity;

import app.database.DbSession;

import app.logic.BusinessHelper;

import app.core.AppException;

import app.enums.Country2;
import app.enums.DocumentStatus;
import app.enums.PrinterPaper;

import app.config.FiscalConfig;

import app.print2.BillPdf;

import report.InventoryReport;
import report.Printer2;
import report.ReportBuilder;

import app.text.StringUtils;

import si.a1.blagajna.R;

/**
 * Activity for showing and editing an individual inventory
 */
public class InventoryDetailActivity extends BaseHelpActivity implements ActionCallbacks, YesNoDialogListener {

    public static final int NO_FILTER = 0;

    public RecordListAdapter itemAdapter;
    public RecyclerView itemList;

    /**
     * Inventory shown by this activity
     */
    public Inventory inventory;
    /**
     * Target of the quantity numpad dialog; when it is null, a confirmation of that dialog is
     * logged and ignored.
     */
    public InventoryItem selectedItem;
    /**
     * Keeps a second background print from starting while one is flagged as running; volatile
     * makes a write from any thread visible to the check in onOptionsItemSelected.
     */
    public volatile boolean printing = false;

    /**
     * Update surplus and deficit fields based on difference between stock qty and inventory qty
     */
    public static void computeSurplusDeficit(InventoryItem item) {
        // Leaves surplus and deficit untouched when either the counted or the stock quantity is
        // missing.
        if (item.quantity == null || item.quantity_stock == null) {
            return;
        }
        // diff is stock minus counted: stock 10 and counted 7 give 3, a deficit of 3; counted 12
        // gives -2, a surplus of 2; equal values zero both fields.
        MoneyAmount diff = item.quantity_stock.subtract(item.quantity);
        if (diff.isGreaterThan(MoneyAmount.ZERO)) {
            item.surplus = MoneyAmount.ZERO;
            item.deficit = diff;
        } else if (diff.isLessThan(MoneyAmount.ZERO)) {
            item.surplus = diff.abs();
            item.deficit = MoneyAmount.ZERO;
        } else {
            item.surplus = MoneyAmount.ZERO;
            item.deficit = MoneyAmount.ZERO;
        }
    }

    @Override
    public void onNegative(DialogFragment dialog) {
    }

    @Override
    public void onDismiss() {
        // Rebuilds the menu and reloads the rows after a dialog closes; onConfirm shares this
        // path.
        invalidateOptionsMenu();
        if (itemAdapter != null) {
            itemAdapter.refreshItems();
        }
    }

    @Override
    public void onConfirm() {
        onDismiss();
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    /**
     * Repetitive code for 'yes' callbacks from confirm dialogs
     */
    @Override
    public void onDateRangeConfirmed(DialogFragment dialog) {
        // Dialogs are told apart by their tag; "delete_tag" and "confirm_tag" are set when
        // onOptionsItemSelected shows them.
        if ("product_quantity".equals(dialog.getTag())) {
            NumpadDialogFragment nd = (NumpadDialogFragment)dialog;
            // this is either qty
            if (selectedItem != null) {
                MoneyAmount qty = MoneyAmount.ZERO;
                // The text is parsed as a double only to check that it is numeric; null or
                // non-numeric text leaves qty at zero, so "3.5" stores 3.5 while "abc" stores 0.
                if (nd.getDisplayText() != null) {
                    boolean isDecimal;
                    try {
                        Double.parseDouble(nd.getDisplayText());
                        isDecimal = true;
                    } catch (NumberFormatException nfEx) {
                        isDecimal = false;
                    }
                    if (isDecimal) {
                        qty = new MoneyAmount(nd.getDisplayText());
                    }
                }
                updateQty(selectedItem, qty);
            } else {
                Log.log(5,"InventoryDetailController",
                        "Ignoring qty dialog confirm because selected inventory item is null");
            }
        } else if ("delete_tag".equals(dialog.getTag())) {
            // Removes the inventory through deleteCascade and closes the screen, which has no
            // record left to show.
            inventory.deleteCascade(true);
            finish();
        } else if ("confirm_tag".equals(dialog.getTag())) {
            // confirm the inventory:
            // - for each item that is not 'counted' yet, set the counted value to zero and update
            // - if some items have a stock value that does not match the warehouse, notify user
            //   and stop
            // - set global inventory date confirmed
            ArrayList<InventoryItem> items = inventory.getItems();
            // changedInventory records that uncounted items were zeroed, so the rows get
            // refreshed; confirm turns false at the first failed check, and the loop stops there.
            boolean changedInventory = false;
            boolean confirm = true;
            for (InventoryItem item : items ) {
                // Each zeroed count is saved and committed before any stock check, so these zeros
                // remain even when a later item stops the confirmation.
                if (item.quantity == null) {
                    // for not counted items set 'counted' to 0 and update
                    item.quantity = MoneyAmount.ZERO;
                    computeSurplusDeficit(item);
                    item.saveAndCommit();
                    changedInventory = true;
                }
                if (item.quantity_stock == null) {
                    ViewUtil.showShortToast(R.string.toast_inventory_stock_null_warning);
                    confirm = false;
                    break;
                }
                WarehouseItem wi = WarehouseItem.getWarehouseItem(inventory.warehouse_id, item.product_id);
                // With a warehouse item, the inventory item must be linked and its stock snapshot
                // must equal the warehouse quantity. Without one, it must be unlinked and have a
                // snapshot of exactly zero. Any other case shows a warning toast and refuses
                // confirmation.
                if (wi != null) {
                    boolean match = false;
                    // the item must be linked to the warehouse item and its stock must still be the same
                    if (item.warehouse_item_id != null) {
                        match = (item.quantity_stock == null && wi.quantity == null) ||
                                (item.quantity_stock != null && item.quantity_stock.isEqualTo(wi.quantity));
                    }
                    if (!match) {
                        ViewUtil.showShortToast(R.string.toast_inventory_stock_warning);
                        confirm = false;
                        break;
                    }
                } else {
                    // warehouse item is null
                    if (item.warehouse_item_id != null || !MoneyAmount.ZERO.equals(item.quantity_stock)) {
                        ViewUtil.showShortToast(R.string.toast_inventory_stock_warning);
                        confirm = false;
                        break;
                    }
                }
            }
            // Refreshes the rows so zeroed counts show even when confirmation was refused.
            if (changedInventory && itemAdapter != null) {
                itemAdapter.refreshItems();
            }
            if (confirm) {
                // The warehouse update, the item saves and the header save share one DbSession
                // transaction, marked successful only after every step including numbering has
                // passed; endTransactionIf runs in finally on both paths.
                DbSession.beginTransactionIf(true);
                try {
                    BusinessHelper.updateWarehouseByInventory(inventory);
                    for (InventoryItem item : inventory.getItems()) {
                        item.save(DocumentStatus.READY);
                    }
                    inventory.inventory_date_confirm = new Date();
                    // A new inventory number is drawn only here, at confirmation; the inventory
                    // stores both its number and its string form.
                    InvoiceNumber invRef = InvoiceNumber.newInventoryNumber();
                    inventory.inventory_number = invRef.number.number;
                    inventory.inventory_ref = invRef.toString();
                    inventory.save(DocumentStatus.READY);
                    showInventoryHeader(inventory);
                    DbSession.setTransactionSuccessfulIf(true);
                } catch (CloudJsonException ce) {
                    // The confirm date is cleared again in memory so the header and menu keep
                    // treating the inventory as unconfirmed.
                    inventory.inventory_date_confirm = null;
                    ViewUtil.showShortToastMessage(ce.getLocalizedMessage());
                    Log.errorWithException("InventoryDetailController", "Error confirming inventory", ce);
                } finally {
                    DbSession.endTransactionIf(true);
                }
                // Rebuilds the menu, which offers only print and PDF once a confirmation has
                // succeeded.
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Update item qty and refresh the item list
     */
    private void updateQty(InventoryItem item, MoneyAmount qty) {
        // A null item is only logged, but the list is still refreshed below.
        if (item == null) {
            Log.log(5, "InventoryDetailController",
                   "Ignoring quantity change for null inventory item");
        } else {
            item.quantity = qty;
            computeSurplusDeficit(item);
            item.saveAndCommit();
        }
        if (itemAdapter != null) {
            itemAdapter.refreshItems();
        }
    }

    /**
     * Sticky and removed once handled, so an event posted while the screen was paused is delivered
     * on the next registration in onResume and never again after that.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void updateItemQtyComplete(InventoryRefreshedEvent event) {
        // the sticky event is handled, remove it
        EventBus.getDefault().removeStickyEvent(event);
        DialogFragment progress = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag("progress_tag");
        if (progress != null) {
            progress.dismiss();
        }
        // refresh items
        if (itemAdapter != null) {
            itemAdapter.refreshItems();
        }
    }


    /**
     * Show inventory header with confirm date and inventory status
     */
    public final void showInventoryHeader(Inventory inventory) {
        // Called both after confirmation and from showInventory, so it is the one place that shows
        // the confirm date, the status label and inventory_ref.
        ViewUtil.setActivityText(this, R.id.menu_inventory_date_confirmed,
                FormatUtils.formatDisplayDateTime(inventory.inventory_date_confirm));
        // The status reads as confirmed exactly when inventory_date_confirm is set, the same test
        // onCreateOptionsMenu uses.
        ViewUtil.setActivityText(this, R.id.menu_inventory_status, inventory.inventory_date_confirm != null ?
                getString(R.string.label_menu_inventory_status_confirm) : getString(R.string.label_menu_inventory_status_progress));
        ViewUtil.setActivityText(this, R.id.menu_inventory_number, inventory.inventory_ref);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inventory_detail);

        Long inventoryIdArg = null;
        // Saved state takes priority over the intent so a recreated activity reopens the same
        // inventory; onSaveInstanceState writes this key.
        if (savedInstanceState != null) {
            long invId = savedInstanceState.getLong("inventoryId");
            inventoryIdArg = invId;
        } else if (this.getIntent().getExtras() != null &&
                this.getIntent().getExtras().containsKey("inventoryId")) {
            long invId = this.getIntent().getExtras().getLong("inventoryId");
            inventoryIdArg = invId;
        }
        // load view content
        if (inventoryIdArg == null) {
            // Without an id there is nothing to load, so the screen closes right away.
            ViewUtil.showShortToastResource(R.string.toast_inventory_open_error);
            finish();
            return;
        }
        inventory = Inventory.get(inventoryIdArg);

        itemList = this.findViewById(R.id.listViewInventoryItems);
        StringUtils.setupRecyclerView(1, itemList);
        itemList.addItemDecoration(new ListDividerDecoration((Context) this, R.drawable.list_divider_horizontal_browse));
        // The rows start from the inventory's items, and refreshItems reloads them after each
        // change.
        itemAdapter = new RecordListAdapter(this, inventory.getInventoryItems());
        itemAdapter.extra = new DispatchingListener(this, 12);
        itemList.setAdapter(itemAdapter);
        showInventory(inventory);
    }

    public void showInventory(Inventory inventory) {
        ViewUtil.setActivityText(this, R.id.menu_inventory_user, inventory.user_name);
        ViewUtil.setActivityText(this, R.id.menu_inventory_date_created,
                FormatUtils.formatDisplayDateTime(inventory.inventory_date_start));
        showInventoryHeader(inventory);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Unconfirmed inventories get refresh stock, delete, confirm, print list and PDF;
        // confirmed ones get only print and PDF. Both sets reuse Menu.FIRST + 5 and + 13, so one
        // handler serves each and picks the report variant from inventory_date_confirm.
        if (inventory.inventory_date_confirm == null) {
            int group = 0;
            int itemOrder = 1;
            menu.add(group++, Menu.FIRST + 22, itemOrder, R.string.menu_showQty)
                .setIcon(R.drawable.ic_reload_grey).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(group++, Menu.FIRST + 9, itemOrder + 1, R.string.menu_delete).
                setIcon(R.drawable.ic_trash).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(group++, Menu.FIRST + 23, itemOrder + 2, R.string.menu_confirm).
                setIcon(R.drawable.ic_send_grey).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(group++, Menu.FIRST + 5, itemOrder + 3, R.string.menu_print_list).
                setIcon(R.drawable.ic_menu_print).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(group++, Menu.FIRST + 13, itemOrder + 4, R.string.label_export_to_pdf).
                setIcon(R.drawable.ic_pdf).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (inventory.inventory_date_confirm != null) {
            int group = 3;
            int itemOrder = 1;
            menu.add(group++, Menu.FIRST + 5, itemOrder + 3, R.string.menu_print).
                setIcon(R.drawable.ic_menu_print).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(group++, Menu.FIRST + 13, itemOrder + 3, R.string.label_export_to_pdf).
                setIcon(R.drawable.ic_pdf).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST + 9:
                YesNoDialogFragment deleteDlg = YesNoDialogFragment.newInstance(
                        this.getString(R.string.title_activity_inventory),
                        this.getString(R.string.label_inventory_delete));
                deleteDlg.show(getSupportFragmentManager(), "delete_tag");
                return true;
            case Menu.FIRST + 13: // pdf
                Date inventoryDateConfirm = inventory.inventory_date_confirm;
                Long documentId = inventory.id;
                Printer2 printer;
                // Report variant 1 is used before confirmation and 0 after; the print case makes
                // the same choice.
                if (inventoryDateConfirm == null)
                    printer = new InventoryReport(1, documentId);
                else
                    printer = new InventoryReport(0, documentId);

                // There are three outcomes. When QueryHelpers.n() is false the report goes to the print
                // preview. Below API level 30 without write permission it also goes to the
                // preview. Otherwise a PDF file is generated and opened.
                if (!com.bumptech.glide.QueryHelpers.n()) {
                    // show the report in the print preview
                    try {
                        ReportBuilder reportBuilder = new ReportBuilder(printer.getFilename(), PrinterPaper.A4);
                        printer.printByWidth(reportBuilder);
                        printer.preparePreview(reportBuilder);
                        startActivity(new Intent(this, PrintPreviewActivity.class));
                    } catch (CloudJsonException cEx) {
                        Log.errorWithException("InventoryDetailController",
                            "Error preparing inventory report", cEx);
                        ViewUtil.showShortToastMessage(getString(R.string.error_print_prepare)
                            + " " + cEx.getLocalizedMessage());
                    } catch (RuntimeException rtEx) {
                        Log.errorWithException("InventoryDetailController",
                            "error printing invoice", rtEx);
                        ViewUtil.showShortToastResource(R.string.error_print_try_again);
                    }
                    return true;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    && !AppUtils.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // no storage permission for the PDF file, show the print preview instead
                    try {
                        ReportBuilder reportBuilder = new ReportBuilder(printer.getFilename(), PrinterPaper.A4);
                        printer.printByWidth(reportBuilder);
                        printer.preparePreview(reportBuilder);
                        startActivity(new Intent(this, PrintPreviewActivity.class));
                    } catch (ActivityNotFoundException anfEx) {
                        Log.i("InventoryDetailController", "No app to handle PDF", anfEx);
                    } catch (CloudJsonException cEx) {
                        // In this branch a report failure goes to Checks.handle, and the item is
                        // reported as unhandled by returning false.
                        Checks.handle(cEx);
                        return false;
                    }
                    return true;
                }
                try {
                    ReportBuilder reportBuilder = new ReportBuilder(printer.getFilename(), PrinterPaper.A4);
                    printer.printByWidth(reportBuilder);
                    // The PDF is built from the text the report wrote into reportBuilder.buffer.
                    BillPdf billPdf = new BillPdf(printer.getFilename(), reportBuilder.buffer.toString());
                    // A logo is loaded only when the configured country is Kosovo or Montenegro.
                    if (FiscalConfig.getCountry() == Country2.KOSOVO || FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                        billPdf.loadLogo();
                    }
                    billPdf.generate();
                    billPdf.openPdf();
                } catch (CloudJsonException cEx) {
                    Log.errorWithException("InventoryDetailController",
                        "error printing inventory", cEx);
                    ViewUtil.showShortToastMessage(getString(R.string.error_print_prepare)
                        + " " + cEx.getLocalizedMessage());
                } catch (AppException aEx) {
                    ViewUtil.showShortToastMessage(aEx.getMessage());
                } catch (RuntimeException rtEx) {
                    Log.errorWithException("InventoryDetailController",
                        "error printing inventory", rtEx);
                    ViewUtil.showShortToastResource(R.string.error_print_try_again);
                }
                return true;
            case Menu.FIRST + 5: // print
                // No declarations here: the variables declared in the PDF case share the switch
                // block's scope and are reused.
                inventoryDateConfirm = inventory.inventory_date_confirm;
                documentId = inventory.id;
                if (inventoryDateConfirm == null) {
                    printer = new InventoryReport(1, documentId);
                } else {
                    printer = new InventoryReport(0, documentId);
                }
                // Unlike the preview and PDF paths, no paper size is passed to ReportBuilder here.
                ReportBuilder reportBuilder = new ReportBuilder(printer.getFilename());
                try {
                    printer.printByWidth(reportBuilder);
                } catch (CloudJsonException cEx) {
                    Log.errorWithException("InventoryDetailController",
                            "Error preparing inventory report", cEx);
                    ViewUtil.showShortToastMessage(getString(R.string.error_print_prepare)
                        + " " + cEx.getLocalizedMessage());
                    // A failed report build stops before any preview or print starts.
                    return true;
                }
                // When QueryHelpers.n() is false the report is shown in the preview. Otherwise it is
                // printed in the background, unless a print is already running.
                if (!com.bumptech.glide.QueryHelpers.n()) {
                    printer.preparePreview(reportBuilder);
                    Intent previewIntent = new Intent(this, PrintPreviewActivity.class);
                    startActivity(previewIntent);
                } else if (!printing) {
                    printing = true;
                    UiTaskRunnable run = new UiTaskRunnable(this, printer, reportBuilder);
                    PantheonRAApplication.executor.execute(run);
                }
                return true;
            case Menu.FIRST + 22:
                ProgressDialogFragment progress = ProgressDialogFragment.newInstance(
                        this.getString(R.string.title_activity_inventory),
                        this.getString(R.string.label_inventory_surplus_calculation_progress),
                        false);
                progress.show(getSupportFragmentManager(), "progress_tag");
                // Runs the refresh off the main thread; the dialog tagged "progress_tag" is
                // dismissed by updateItemQtyComplete.
                PantheonRAApplication.executor.execute(new TaskRunner(this, 11));
                invalidateOptionsMenu();
                return true;
           case Menu.FIRST + 23:
                YesNoDialogFragment confirmDlg = YesNoDialogFragment.newInstance(
                        this.getString(R.string.title_activity_inventory),
                        this.getString(R.string.label_inventory_confirm));
                confirmDlg.show(getSupportFragmentManager(), "confirm_tag");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-renders the header and rows on return to the screen; inventory stays null when
        // onCreate closed the screen for a missing id.
        if (inventory != null) {
            showInventory(inventory);
            if (itemAdapter != null) {
                itemAdapter.refreshItems();
            }
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (inventory != null) {
            Long cid = inventory.id;
            // An id is stored only when the inventory has one; onCreate reads this key back before
            // looking at the intent.
            if (cid != null) {
                outState.putLong("inventoryId", cid);
            }
        }
        super.onSaveInstanceState(outState);
    }

}
