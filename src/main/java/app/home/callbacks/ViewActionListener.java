/*
 * Serves clicks on several screens with one listener. action picks the work, and target and
 * payload are cast to the types that action needs. It can save the chosen country and switch the
 * app locale before restarting at HomeActivity, or move the selection in a table item list and
 * post an ItemEvent with the quantity still open. It can also take one unit off a cart product and
 * post its removal, ask for confirmation of a cash deposit, or open a numpad to edit a return
 * quantity on a partial storno screen.
 */
package app.home.callbacks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;
import eu.ralsaren.pantheonra.view.register.CashDepositActivity;
import eu.ralsaren.pantheonra.view.register.SiPartialStornoActivity;
import eu.ralsaren.pantheonra.view.startup.CountryChooserActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import app.fiscal2.MoneyAmount;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.tables2.TableAdapter;
import app.tables2.TableItemAdapter;
import app.tables2.TableItemRow;
import app.tables2.TableItemViewHolder;
import app.tables2.ProductViewHolder;
import app.document.scan.ItemListAdapter;
import app.invoice.InvoiceItemViewHolder;
import app.invoice.InvoiceItemState;
import app.invoice.AlertDismissListener;
import app.dialog.DialogClickListener;
import app.dialog.NumpadDialogFragment;
import org.greenrobot.eventbus.EventBus;
import events.ItemEvent;
import events.ItemRemovedEvent;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

import si.a1.blagajna.R;

/**
 * Click listener shared by several screens; the action selects what a click does.
 */
public final class ViewActionListener implements View.OnClickListener {

    // 0 = choose country, 1 = select table item, 2 = remove item from cart, 3 = confirm cash deposit, other = edit return qty
    public final int action;
    /**
     * Its type depends on action: CountryChooserActivity, TableItemAdapter, TableAdapter,
     * ItemListAdapter or app.tables.TableAdapter. A mismatch throws ClassCastException.
     */
    public final Object target;
    /**
     * A Spinner for the country action and a view holder for the item actions; the cash deposit
     * action does not read it.
     */
    public final Object payload;

    public ViewActionListener(int action, Object target, Object payload) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: // choose country
                // The spinner position indexes SUPPORTED_COUNTRIES, so the spinner entries must be
                // in the same order as that array.
                Country2 country = CountryChooserActivity.SUPPORTED_COUNTRIES[((Spinner) payload).getSelectedItemPosition()];

                Date croatiaDeadline = FiscalConfig.croatiaDeadline;

                // apply() writes the country to disk asynchronously, but the new value is visible
                // in the preferences in memory right away.
                PantheonRAApplication.getPrefs()
                        .edit()
                        .putString("country", country.code)
                        .apply();

                String locale;

                switch (country) {
                    case CROATIA:
                        locale = "hr"; break;
                    case MONTENEGRO:
                        locale = "sr_ME"; break;
                    case SLOVENIA:
                        locale = "sl"; break;
                    case KOSOVO:
                        locale = "sq"; break;
                    case SERBIA:
                        locale = "sr"; break;
                    default:
                        // Any country without its own case falls back to English.
                        locale = "en"; break;
                }

                PantheonRAApplication app = PantheonRAApplication.instance;
                Locale newLocale;
                // A tag with an underscore becomes a language plus an upper-cased region, so sr_ME
                // gives language sr and region ME. A tag without one gives a Locale with the
                // language only.
                String[] parts = locale.split("_");
                if (parts.length > 1) {
                    newLocale = new Locale(parts[0], parts[1].toUpperCase());
                } else {
                    newLocale = new Locale(locale);
                }

                CountryChooserActivity surroundingActivity = (CountryChooserActivity) target;


                // Postavi locale u oba konteksta
                com.bumptech.glide.AppHelpers.applyLocale(surroundingActivity, newLocale);
                com.bumptech.glide.AppHelpers.updateApplicationLocale(app, app.getBaseContext().getResources().getConfiguration());

                // Promeni aktivnost da primeni locale
                Intent intent = new Intent(surroundingActivity,HomeActivity.class);

                surroundingActivity.startActivity(intent);
                surroundingActivity.finish();
                break;
            case 1: // select item
                TableItemAdapter tableItemAdapter = (TableItemAdapter) this.target;

                // notifyItemChanged runs for the old position before selectedPosition changes, then
                // again for the new one. Swapping the order would pass the new position twice.
                tableItemAdapter.notifyItemChanged(tableItemAdapter.selectedPosition);
                TableItemViewHolder tableItemViewHolder = (TableItemViewHolder) this.payload;

                tableItemAdapter.selectedPosition = tableItemViewHolder.getPosition();
                tableItemAdapter.notifyItemChanged(tableItemAdapter.selectedPosition);

                TableItemRow row = tableItemViewHolder.row;
                Long productId = row.product.id;
                TableItem tableItem = row.tableItem;
                // quantity of this product already on the table's invoices
                MoneyAmount invoicedQuantity = MoneyAmount.ZERO;
                // Sums the quantities of this product over every invoice related to the item's
                // table. The event gets ONE and total_quantity minus that sum; for example, a
                // total of 5 with invoice lines of 2 and 1 gives 2.
                for (Invoice invoice : Table.get(tableItem.table_id.longValue()).getRelatedInvoices()) {
                    for (InvoiceItem invoiceItem : invoice.getInvoiceItems()) {
                        if (invoiceItem.product_id.equals(productId)) {
                            invoicedQuantity = invoicedQuantity.add(invoiceItem.quantity);
                        }
                    }
                }

                EventBus.getDefault().post(new ItemEvent(row, MoneyAmount.ONE, tableItem.total_quantity.subtract(invoicedQuantity), false));
                break;
            case 2: // remove item
                TableAdapter tableAdapter = (TableAdapter) this.target;
                ProductViewHolder productViewHolder = (ProductViewHolder) this.payload;

                // The quantity is lowered by one before the removal event is posted with that
                // product.
                productViewHolder.product.quantity = productViewHolder.product.quantity.subtract(BigDecimal.ONE);
                EventBus.getDefault().post(new ItemRemovedEvent(productViewHolder.product, false));

                // The product leaves the list only when its quantity reaches zero or less: 3 goes
                // to 2 and stays, while 1 goes to 0 and is removed.
                if (!productViewHolder.product.quantity.isGreaterThan(MoneyAmount.ZERO)) {
                    tableAdapter.items.remove(productViewHolder.product);
                }

                // refresh runs in both cases, so either the lowered quantity or the removal shows.
                tableAdapter.refresh();
                break;
            case 3:
                final ItemListAdapter parentAdapter = (ItemListAdapter) this.target;
                final CashDepositActivity depositActivity = (CashDepositActivity) parentAdapter.context;
                // OK is routed to a DialogClickListener built with this listener and 6, and Cancel
                // to an AlertDismissListener for this dialog.
                final AlertDialog confirmDialog = new AlertDialog.Builder(depositActivity).create();
                confirmDialog.setTitle(depositActivity.getString(R.string.title_register_cash_deposit));
                confirmDialog.setMessage(depositActivity.getString(R.string.msg_register_cash_deposit));
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogClickListener(this, 6));
                confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, depositActivity.getString(R.string.dialog_cancel), new AlertDismissListener(confirmDialog, 1));
                confirmDialog.show();
                // An AlertDialog creates its buttons only in show(), so they are fetched and
                // coloured black afterwards, and the null checks cover a button that was not
                // created.
                TextView dialogPositiveButton = confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                TextView dialogNegativeButton = confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (dialogPositiveButton != null) {
                    dialogPositiveButton.setTextColor(Color.BLACK);
                }
                if (dialogNegativeButton != null) {
                    dialogNegativeButton.setTextColor(Color.BLACK);
                }
                break;
            default: // select line item (edit return qty)
                app.tables.TableAdapter srcAdapter = (app.tables.TableAdapter) this.target;
                SiPartialStornoActivity stornoActivity = (SiPartialStornoActivity) srcAdapter.source;
                // The clicked row's index is stored on the activity and then used to read that
                // row's state from returnItemsAdapter.items.
                stornoActivity.selectedItemIndex = ((InvoiceItemViewHolder) this.payload).getPosition();
                InvoiceItemState itemState = (InvoiceItemState) ((java.util.List) stornoActivity.returnItemsAdapter.items).get(stornoActivity.selectedItemIndex);
                // The numpad starts from the row's currentTotal, labelled with the return quantity
                // text and the product name, and is registered under the si_return_qty tag.
                NumpadDialogFragment numpadDialog = NumpadDialogFragment.newInstance(itemState.currentTotal, true, stornoActivity.getString(R.string.label_si_return_qty), itemState.item.product_name);
                numpadDialog.show(stornoActivity.getSupportFragmentManager(), "si_return_qty");
                break;
        }
    }
}
