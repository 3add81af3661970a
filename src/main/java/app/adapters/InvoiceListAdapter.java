/*
 * Adapts a list to a RecyclerView in one of two fixed modes chosen by the constructor: mode 1
 * shows Invoice objects as invoice-number rows, mode 0 shows plain strings in text rows.
 * getItemCount, onCreateViewHolder and onBindViewHolder all switch on the same mode, so the holder
 * a row is created with is always the type its binding code casts to. In mode 1, invoices holds
 * the Invoice list and items holds InvoiceSummary wrappers at the same positions, built by set. In
 * mode 0 both lists start from the caller's strings.
 */
package app.adapters;

import app.document.scan.ActionClickListener2;
import app.fiscal2.InvoiceNumbering;
import app.fiscal3.CloudUtil;
import app.holder.BaseAdapter2;
import app.holder.BaseViewHolder;
import app.orders.InvoiceNumberViewHolder;
import app.orders.InvoiceSummary;
import app.protocol.DiffHelper;
import app.util.FormatUtils;
import app.util.ViewUtil;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import eu.ralsaren.pantheonra.entity.Invoice;

import java.util.ArrayList;
import java.util.List;

import si.a1.blagajna.R;

public final class InvoiceListAdapter extends BaseAdapter2
{
	public final LayoutInflater inflater;
	public final int layoutId;
	
	/**
	 * Current invoices.
	 */
	public ArrayList invoices;
	/**
	 * In mode 1, rows get a click listener only while this is non-null.
	 */
	public Object callback;
	public final int mode;
	public List items;

	public InvoiceListAdapter(final FragmentActivity lifecycleActivity, final List invoices)
	{
		super();
		mode = 1;
		this.invoices = new ArrayList();
		items = new ArrayList();
		layoutId = R.layout.list_item_order_invoice_detail;
		inflater = LayoutInflater.from(lifecycleActivity);
		// The caller's list is copied, so later changes to it do not reach the adapter; a null
		// list leaves both lists empty.
		if(invoices != null) set(new ArrayList(invoices));
	}

	public InvoiceListAdapter(final LayoutInflater inflater, final ArrayList items, final int layoutId)
	{
		super();
		this.mode = 0;
		this.invoices = new ArrayList();
		this.inflater = inflater;
		this.items = items;
		this.layoutId = layoutId;
		// invoices receives a copy of the strings while items keeps the caller's own list, and
		// mode 0 counts and binds from items.
		this.invoices.addAll(items);
	}

	private final void set(final ArrayList invoices)
	{
		this.invoices = invoices;
		final ArrayList invoice = new ArrayList(invoices.size()); // Size to prevent re-allocation
		// Each element must be an Invoice, or this cast throws ClassCastException; order is kept,
		// so items at index i wraps invoices at index i.
		for(Object i : invoices) invoice.add(new InvoiceSummary((Invoice)i));
		this.items = invoice;
	}

	@Override
	public final int getItemCount()
	{
		switch(mode)
		{
			case 0:return items.size();
			default:return invoices.size();
		}
	}

	@Override
	public final void onBindViewHolder(final BaseViewHolder holder, final int position)
	{
		switch(mode)
		{
			case 0:
			{
				final TextItemViewHolder viewHolder = (TextItemViewHolder)holder;
				final String string = (String)items.get(position);
				viewHolder.textView.setText(string);
				viewHolder.itemView.setOnClickListener(new ActionClickListener2(this, viewHolder, 3));
				return;
			}
			default:
			{
				final InvoiceNumberViewHolder holder1 = (InvoiceNumberViewHolder)holder;
				final View itemView = holder1.itemView;
				// An out-of-range position yields null, and the row then keeps whatever it last
				// showed.
				final Invoice invoice = position >= 0 && position < (invoices.size()) ? (Invoice)invoices.get(position)
																					  : null;
				if(invoice != null)
				{
					if(callback != null) itemView.setOnClickListener(new ActionClickListener2(this, holder1, 8));
					// Populate the text views with the invoices properties.
					final InvoiceNumbering nbs = invoice.getInvoiceNumber();
					final TextView invoiceNumberView = holder1.invoiceNumberView;
					// Without an invoice number the row shows the menu_newInvoice string instead.
					if(nbs != null) invoiceNumberView.setText(invoice.getInvoiceNumber().toString());
					else invoiceNumberView.setText(R.string.menu_newInvoice);
					holder1.totalAmountView.setText(FormatUtils.formatMoney(invoice.total_amount_with_tax));

					ViewUtil.setViewEnabled(itemView, R.id.is_payed, invoice.is_paid);

				}
				return;
			}
		}
	}

	@Override
	public final BaseViewHolder onCreateViewHolder(final ViewGroup parent)
	{
		switch(mode)
		{
			case 0:
			{
				final View itemView = inflater.inflate(layoutId, parent, false);
				return new TextItemViewHolder(itemView);
			}
			default:
			{
				final View itemView = inflater.inflate(layoutId, parent, false);
				return new InvoiceNumberViewHolder(itemView);
			}
		}
	}

	/**
	 * Dispatches the changes between the invoices and the items.
	 */
	public void refresh()
	{
		// Calculate the difference and dispatch the results.

		DiffHelper.dispatchDiff(this, invoices, items, new CloudUtil(12));
	}

}
