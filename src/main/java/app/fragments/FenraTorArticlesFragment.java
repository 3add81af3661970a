/*
 * Shows the line items of the invoice held by a FenraTorActivity in a RecyclerView and reacts to
 * EventBus events while started. An InvoiceChangedEvent reloads the list. A ProductPartner event
 * either opens a quantity numpad, when the product has no positive default quantity, or adds the
 * default quantity inside a database transaction and checks warehouse stock. After either branch,
 * the list, total and discount views are refreshed. The adapter is built both on attach and in
 * onCreateView, because the invoice arrives on attach but the RecyclerView exists only after
 * inflation.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bill.InvoiceItemAdapter;
import app.checks.Checks;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.database.DbSession;
import app.dialog.NumpadDialogFragment;
import app.dialog.YesNoDialogListener;
import app.document.scan.DispatchingListener;
import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;
import app.logic.BusinessHelper;
import app.product2.InvoiceChangedEvent;
import app.product2.ProductPartner;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.fenrator.FenraTorActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

/**
 * Shows the items of the internal document and adds picked products to it.
 */
public class FenraTorArticlesFragment extends Fragment implements YesNoDialogListener
{
	public Invoice invoice;
	public RecyclerView recyclerView;
	public InvoiceItemAdapter adapter;
	public TextView totalView;
	public TextView discountView;

	/**
	 * Adapter position last selected by highlightItem, -1 when none.
	 */
	public int selectedIndex = -1;

	@Override
	public final void onAttach(final Context context)
	{
		super.onAttach(context);
		// Check if the hosting activity implements the protocol.
		if(context instanceof FenraTorActivity)
		{
			final FenraTorActivity invoiceActivity = (FenraTorActivity)context;
			invoice = invoiceActivity.invoice;
			// Views do not exist yet, so this adapter stays unattached; onCreateView builds and
			// attaches a fresh one.
			setupAdapter();
		}
		else Checks.fail(context, " must implement IInvoiceProvider");
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_internal_document_articles, container, false);
		recyclerView = view.findViewById(R.id.listViewItems);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		setupAdapter();
		// The row listener is set only on the adapter just built here; any later setupAdapter call
		// would replace it with an adapter lacking the listener.
		if(adapter != null) adapter.listener = new DispatchingListener(this, 6);
		totalView = view.findViewById(R.id.total);
		discountView = view.findViewById(R.id.discountText);
		return view;
	}

	@Override
	public final void onDateRangeConfirmed(final DialogFragment dialog)
	{
		final String tag = dialog.getTag();
		if("product_quantity".equals(tag))
		{
			// User picked the product quantity.
		}
	}

	@Override
	public final void onNegative(final DialogFragment dialog)
	{
	}

	@Override
	public final void onCancelled(final DialogFragment dialog)
	{
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInvoiceChanged(final InvoiceChangedEvent event)
	{
		// Rebuilds the list from the invoice's current items, on the main thread as subscribed.
		if(adapter != null && invoice != null)
			adapter.setItems(invoice.getInvoiceItems());
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductAdded(final ProductPartner event)
	{
		if(invoice != null)
		{
			final Product product = event.product;
			// A default quantity of zero or less means the user has to enter one.
			if(!event.product.default_quantity.isGreaterThan(0)) // No default quantity: open numpad dialog
			{
				// Quantity of the first item with this product, if it is positive.
				final MoneyAmount partner =
						invoice.getInvoiceItems().stream().filter((final InvoiceItem rec) -> rec.product_id.equals(product.id))
							   .findFirst().map((final InvoiceItem rec) -> rec.quantity)
							   .filter((final MoneyAmount q) -> q != null && q.isGreaterThan(0)).orElse(null);
				final NumpadDialogFragment dialog =
						NumpadDialogFragment.newInstance(partner, !event.product.is_whole, event.product.name, null);
				// The numpad result returns to this fragment under request code 1111 and tag
				// product_quantity, the tag onDateRangeConfirmed checks.
				dialog.setTargetFragment(FenraTorArticlesFragment.this, 1111);
				dialog.show(getParentFragmentManager(), "product_quantity");
				// Scroll to the last item
				if(adapter != null && recyclerView != null)
				{
					// Last row index; an empty list gives -1 and no scroll is posted.
					final int position = adapter.items.size() - 1;
					if(position >= 0) recyclerView.post(new ScrollTask(this, position, 0));
				}
			}
			else
			{
				final MoneyAmount partner = event.partner;
				// A ProductPartner without a partner quantity adds nothing.
				if(invoice != null && partner != null)
					try
					{
						// endTransaction runs in finally, so a CloudJsonException skips
						// setTransactionSuccessful2 and the transaction ends without it being
						// marked successful.
						DbSession.beginTransaction2();
						final InvoiceItem invoiceItem = invoice.addOrMergeProduct(product, product.default_quantity,
																				 false);
						final MoneyAmount qty = MoneyAmount.ZERO;
						// Warn about not enough stock.
						if(!hasEnoughStock(product, qty))
						{
							// After the add, stock is checked for zero quantity; if that fails and
							// the check for minus the event quantity passes, the line is reduced
							// by the event quantity (e.g. 3 after adding 2 becomes 1), otherwise
							// it is set to zero. Each failing check shows a toast.
							if(hasEnoughStock(product, partner.negate()))
								invoice.addOrSetProduct(product, invoiceItem.quantity.subtract(partner), false);
							else invoice.addOrSetProduct(product, qty, false);
						}
						// Highlight the changed item
						highlightItem(invoiceItem);
						DbSession.setTransactionSuccessful2();
					}
					catch(final CloudJsonException e)
					{
						// The error is logged and shown as a short toast; the item is not
						// highlighted.
						Log.d("FenraTorArticlesFragment", "Error changing invoice item qty", e);
						ViewUtil.showShortToastMessage(e.getLocalizedMessage());
					}
					finally{ DbSession.endTransaction();}
			}
		}
		// Runs for every event, including the numpad branch, so the list shows the invoice before
		// any quantity is entered.
		if(adapter != null && invoice != null) adapter.setItems(invoice.getInvoiceItems());
		final DecimalFormat df = new DecimalFormat("##.##");
		df.setMinimumFractionDigits(2);
		// A missing invoice or total shows zero.
		if(invoice != null && invoice.total_amount_with_tax != null && totalView != null)
			ViewUtil.setMoneyText(totalView, totalView.getId(), invoice.total_amount_with_tax);
		else if(totalView != null) ViewUtil.setMoneyText(totalView, totalView.getId(), MoneyAmount.ZERO);
		// Setting Discount Amount
		if(invoice != null && discountView != null)
		{
			// Sums discounted price times quantity over all lines, e.g. 2 × 4.50 plus 1 × 3.00
			// gives 12.00; with no invoice the view shows zero.
			MoneyAmount discountAmount = MoneyAmount.ZERO;
			for(final InvoiceItem i : invoice.getInvoiceItems())
			{
				final MoneyAmount qty = i.quantity;
				discountAmount = discountAmount.add(i.getDiscountedPrice().multiply(qty));
			}
			ViewUtil.setMoneyText(discountView, discountView.getId(), discountAmount);
		}
		else if(discountView != null) ViewUtil.setMoneyText(discountView, discountView.getId(), MoneyAmount.ZERO);
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		// Events arrive only between onStart and onStop, and registering here pairs with
		// unregistering in onStop so the fragment is never registered twice.
		EventBus.getDefault().register(this);
	}

	@Override
	public final void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	public final boolean hasEnoughStock(final Product p, final MoneyAmount qty)
	{
		final Date croatiaDeadline = FiscalConfig.croatiaDeadline;
		// Stock is judged short only when the warehouse status for this quantity is 1 and
		// warehouse_block_negative is on; then a toast is shown and false returned. Without an
		// invoice this always returns true.
		if(invoice != null && BusinessHelper.getProductWarehouseStatus(p, qty, invoice) == 1
				&& ConfigStore.getBoolean("warehouse_block_negative"))
		{
			ViewUtil.showShortToastText(getString(R.string.toast_not_enough_stock));
			return false;
		}
		return true;
	}

	public final void highlightItem(final InvoiceItem invoiceItem)
	{
		if(adapter != null && recyclerView != null && invoiceItem != null)
		{
			// indexOfItem gives -1 when the line is not in the adapter.
			final int invoiceItemIndex = adapter.indexOfItem(invoiceItem);
			// Update selected position in adapter
			if(adapter != null)
			{
				int newSelectedIndex = -1;
				// -1 clears any earlier selection; an index beyond the adapter's items also clears
				// it and leaves selectedIndex at -1.
				if(invoiceItemIndex == -1)
				{
					if(selectedIndex != -1) adapter.selectPosition(-1);
					newSelectedIndex = invoiceItemIndex;
				}
				else if(invoiceItemIndex >= 0 && invoiceItemIndex < adapter.items.size())
				{
					adapter.selectPosition(invoiceItemIndex);
					newSelectedIndex = invoiceItemIndex;
				}
				else // Invalid index
				{
					adapter.selectPosition(-1);
				}
				selectedIndex = newSelectedIndex;
			}
			final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			//Scroll only if item is not visible 
			if(layoutManager instanceof LinearLayoutManager)
			{
				final int firstVisiblePosition = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
				final int lastVisiblePosition = ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition();
				// The scroll is posted to run later on the UI thread and only when the row lies
				// outside the visible range.
				if(invoiceItemIndex < firstVisiblePosition || invoiceItemIndex > lastVisiblePosition)
					recyclerView.post(new ScrollTask(this, invoiceItemIndex, 1));
			}
		}
	}

	public final void setupAdapter()
	{
		if(invoice != null)
		{
			// Copies the invoice's current item list into a new adapter; if the RecyclerView is
			// not created yet the adapter stays unattached.
			adapter = new InvoiceItemAdapter(getContext(), R.layout.list_item_invoice_item, new ArrayList<>(invoice.getInvoiceItems()), false);
			if(recyclerView != null) recyclerView.setAdapter(adapter);
		}
	}
}
