/*
 * Drives four kinds of list from one adapter, selected by viewType: 0 for tables as TableSummary
 * rows, 1 for announcements, 2 for invoice items of a partial storno, and 3 for payment types. The
 * fields source and items are untyped and hold different things per viewType, as set by the
 * constructor that was used. getItemCount, onCreateViewHolder and onBindViewHolder each switch on
 * viewType and cast those fields to match. Each viewType therefore has to come from the
 * constructor that fills the fields it casts.
 */
package app.tables;

import app.holder.BaseAdapter2;
import app.holder.BaseViewHolder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import app.dialog.ClickDispatcher;

import eu.ralsaren.pantheonra.entity.Announcement;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.view.register.SiPartialStornoActivity;

import app.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

import si.a1.blagajna.R;

import app.invoice.InvoiceItemViewHolder;
import app.invoice.InvoiceItemState;
import app.announcement.AnnouncementViewHolder;
import app.paymenttypes.config.PaymentTypeItem;
import app.paymenttypes.config.PaymentTypeDetailHolder;
import app.paymenttypes.config.PaymentTypeCheckListener;
import app.home.callbacks.ViewActionListener;
import app.fiscal2.MoneyAmount;

/***
 * Adapter za več vrst seznamov: mize, obvestila, postavke delnega storna in tipe plačil.
 */
public final class TableAdapter extends BaseAdapter2 {

   /**
    * For 0 a separate copy of the table rows, for 1 the inflater, for 2 the storno activity, for 3
    * the payment type list.
    */
   public final Object source;

   /**
    * For 0 the caller's table list itself, for 1 and 2 the row list, for 3 the inflater.
    */
   public final Object items;
   public final int viewType;

   /**
    * Table list constructor: items keeps the caller's list, which its owner clears and refills,
    * while source gets its own copy of the rows present now; TableListFragment passes both to
    * DiffHelper.dispatchDiff.
    */
   public TableAdapter(ArrayList list) {
      viewType = 0;
      source = new ArrayList<TableSummary>();
      items = list;

      ArrayList tables = (ArrayList) source;
      tables.addAll(list);
   }



   /**
    * Serves viewType 1 and 3 with the arguments stored crosswise: for 3 the inflater goes into
    * items and the list into source, which is where onCreateViewHolder and onBindViewHolder look
    * for them.
    */
   public TableAdapter(LayoutInflater inflater, ArrayList list, int viewType) {
      this.viewType = viewType;
      switch(viewType) {
      case 3:
         items = inflater;
         source = list;
         break;
      default:
         source = inflater;
         items = list;
      }
   }


   /**
    * The activity supplies getString and decimalFormat when rows are bound.
    */
   public TableAdapter(SiPartialStornoActivity activity, ArrayList items) {
      this.viewType = 2;
      this.source = activity;
      this.items = items;
   }


   @Override
   public int getItemCount() {
      // Only payment types count source, because for them the list is held there.
      switch(viewType) {
      case 3: return ((List) source).size();
      case 0: return ((ArrayList) items).size();
      case 1: return ((ArrayList) items).size();
      case 2: return ((ArrayList) items).size();
      default: return ((List) source).size();
      }
   }


   @Override
   public BaseViewHolder onCreateViewHolder(ViewGroup parent) {
      BaseViewHolder holder;
      View root;
      // Case 3 shares the default branch, so a viewType outside 0..2 also gets a payment type row.
      // Types 0 and 2 inflate from the parent's context because their constructors keep no
      // inflater.
      switch(viewType) {
      case 3:
      default:
         root = ((LayoutInflater) items).inflate(R.layout.list_item_config_payment_type, parent, false);
         holder = new PaymentTypeDetailHolder(root);
         break;

      case 0:
         root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_table, parent, false);
         holder = new TableViewHolder(root);
         break;
      case 1:
         root = ((LayoutInflater) source).inflate(R.layout.list_item_announcement, parent, false);
         holder = new AnnouncementViewHolder(root);
         break;
      case 2:
         root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_si_partial_storno, parent, false);
         holder = new InvoiceItemViewHolder(root);
         break;
      }
      return holder;
   }


   @Override
   public void onBindViewHolder(BaseViewHolder holder, int position) {

      switch(viewType) {
      case 3:
      default:{
         PaymentTypeDetailHolder detailHolder = (PaymentTypeDetailHolder) holder;
         PaymentTypeItem item = ((List<PaymentTypeItem>) source).get(position);

         // Listeners are removed before setChecked because a recycled holder still carries the
         // listeners of its previous row, and setChecked would fire them with this row's values.
         CompoundButton defaultCheckBox = detailHolder.defaultCheckBox;
         defaultCheckBox.setOnCheckedChangeListener(null);

         Switch enabledSwitch = detailHolder.enabledSwitch;
         enabledSwitch.setOnCheckedChangeListener(null);

         defaultCheckBox.setChecked(item.selected);
         enabledSwitch.setVisibility(View.INVISIBLE);
         enabledSwitch.setChecked(item.allowed);
         enabledSwitch.setVisibility(View.VISIBLE);
         detailHolder.nameView.setText(item.paymentType.name);
         // New listeners are attached only after the state is set. They differ only in the int: 0
         // for the default check box, 1 for the enabled switch.
         defaultCheckBox.setOnCheckedChangeListener(new PaymentTypeCheckListener(this, detailHolder, 0));
         enabledSwitch.setOnCheckedChangeListener(new PaymentTypeCheckListener(this, detailHolder, 1));
         break;
      }
      case 0:{
         TableViewHolder tableHolder = (TableViewHolder) holder;

         TableSummary summary = ((ArrayList<TableSummary>) items).get(position);
         // Later reads go through the holder's summary, and ClickDispatcher receives the holder
         // itself.
         tableHolder.summary = summary;

         ImageView imageView = tableHolder.statusIcon;
         tableHolder.nameText.setText(summary.table.table_name);

         TextView userText = tableHolder.userText;

         Long userId = tableHolder.summary.table.user_id;
         // A table without a user shows an empty name.
         userText.setText(userId != null ? User.get(userId).display_name : "");

         tableHolder.amountText.setText(FormatUtils.formatMoney(tableHolder.summary.calculateTotal()));

         TextView statusText = tableHolder.statusText;
         if(statusText != null) {
            statusText.setText(tableHolder.summary.getStatus().toString());
         }


         // Nastavi status ikonco
         switch(tableHolder.summary.getStatus()) {
         case TABLE_OPEN:
            imageView.setImageResource(R.drawable.ic_table_open);
            break;
         case TABLE_PARTIAL:
            imageView.setImageResource(R.drawable.ic_table_open_partial);
            break;
         case TABLE_FINISHED:
            imageView.setImageResource(R.drawable.ic_table_finished);
            break;
         // A status outside these three leaves whatever image the recycled view already had.
         default:
            break;
         }

         tableHolder.rootView.setOnClickListener(new ClickDispatcher(tableHolder, 8));
         break;
      }
      case 1:{
         AnnouncementViewHolder announcementHolder = (AnnouncementViewHolder) holder;

         Announcement announcement = ((ArrayList<Announcement>) items).get(position);

         announcementHolder.titleView.setText(announcement.toString());
         announcementHolder.dateView.setText(FormatUtils.formatDisplayDate(announcement.adStartDate));

         // Any acType containing ALERT gets the red alert icon; all others get the grey info icon.
         if(announcement.acType.contains("ALERT")) {
            announcementHolder.iconView.setImageResource(R.drawable.ic_alert_red);
         } else {
            announcementHolder.iconView.setImageResource(R.drawable.ic_info_grey);
         }

         break;
      }
      case 2:{
         SiPartialStornoActivity storno = ((SiPartialStornoActivity) source);

         InvoiceItemViewHolder itemHolder = (InvoiceItemViewHolder) holder;

         InvoiceItemState itemState = (InvoiceItemState) ((ArrayList) items).get(position);

         TextView itemName = itemHolder.itemName;
         TextView itemPrice = itemHolder.itemPrice;
         TextView itemQty = itemHolder.itemQty;
         TextView itemAmount = itemHolder.itemAmount;
         View itemView = itemHolder.itemView;

         itemName.setText(itemState.item.product_name);

         MoneyAmount itemPriceAmount = itemState.item.price_with_tax;
         // A missing price counts as zero, so both the price and the amount show zero.
         if(itemPriceAmount == null) {
            itemPriceAmount = MoneyAmount.ZERO;
         }

         itemPrice.setText(FormatUtils.formatMoney(itemPriceAmount));
         // A null currentTotal is shown as zero; both quantities go through the activity's
         // decimalFormat before filling the label string.
         itemQty.setText(storno.getString(
                  R.string.label_si_return_qty_of,
                  storno.decimalFormat.format(itemState.currentTotal != null ? itemState.currentTotal : MoneyAmount.ZERO),
                  storno.decimalFormat.format(itemState.originalTotal)
         ));

         // Amount is price times current quantity, negated for the return: price 2.50 and quantity
         // 2 give -5.00 before formatting.
         itemAmount.setText(FormatUtils.formatMoney(itemPriceAmount.multiply(itemState.currentTotal != null ? itemState.currentTotal : MoneyAmount.ZERO).negate()));
         // Rows with no positive quantity to return are dimmed to 45% opacity.
         itemView.setAlpha(itemState.currentTotal != null && itemState.currentTotal.isGreaterThan(MoneyAmount.ZERO) ? 1.0F : 0.45F);
         itemView.setOnClickListener(new ViewActionListener(4, this, itemHolder));
         break;
      }
      }
   }

}
