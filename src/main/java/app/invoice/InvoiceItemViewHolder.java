/*
 * View holder for an invoice item row. It looks up the name, price, quantity and amount text views
 * once, when created, so binding needs no further findViewById calls.
 */
package app.invoice;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

public final class InvoiceItemViewHolder extends BaseViewHolder
{
  public final TextView itemName;
  public final TextView itemPrice;
  public final TextView itemQty;
  public final TextView itemAmount;

  public InvoiceItemViewHolder(View view)
  {
    super(view);
    itemName = view.findViewById(R.id.itemName);
    itemPrice = view.findViewById(R.id.itemPrice);
    itemQty = view.findViewById(R.id.itemQty);
    itemAmount = view.findViewById(R.id.itemAmount);
  }
}
