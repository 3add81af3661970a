/*
 * Writes a switch change into the owning fragment's invoice: kind 0 drives is_paid and any other
 * kind drives is_delivered. Nothing is written or refreshed when there is no invoice or the value
 * already matches, so setting a switch to its current state starts no task.
 */
package app.invoice;

import android.widget.CompoundButton;

import eu.ralsaren.pantheonra.entity.Invoice;

public final class PaidToggleListener implements CompoundButton.OnCheckedChangeListener
{
	public final int kind;
	public final InvoiceDataFragment owner;

	public PaidToggleListener(InvoiceDataFragment owner, int kind)
	{
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (kind)
		{
			case 0: {
				InvoiceDataFragment p = owner;
				if (p.invoice != null && isChecked != p.invoice.is_paid)
				{
					p.invoice.is_paid = isChecked;
					p.refreshInvoice(false);
				}

				return;
			}
			default: {
				InvoiceDataFragment p = owner;
				if (p.invoice != null && isChecked != p.invoice.is_delivered)
				{
					p.invoice.is_delivered = isChecked;
					p.refreshInvoice(false);
				}
			}
		}
	}
}
