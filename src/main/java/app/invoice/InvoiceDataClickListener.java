/*
 * Click handler for InvoiceDataFragment's buttons, where kind picks the action: 0 closes, 1 opens
 * the partner picker, 2 opens the date picker and any other value opens the note editor.
 */
package app.invoice;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.dialog.DatePickerDialogFragment;
import app.dialog.NoteDialogFragment;
import app.navigation.FragmentListener;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import si.a1.blagajna.R;

public final class InvoiceDataClickListener implements View.OnClickListener
{
	public final int kind;
	public final InvoiceDataFragment owner;

	public InvoiceDataClickListener(InvoiceDataFragment owner, int kind)
	{
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onClick(View v)
	{
		switch (kind)
		{
			case 0: {
				InvoiceDataFragment p = owner;
				FragmentActivity activity = p.getActivity();

				// If the activity does not implement FragmentListener, the click does nothing.
				if (activity instanceof FragmentListener)
				{
					((FragmentListener) activity).onFragmentSelected(p);
					return;
				}
				return;
			}
			case 1: {
				InvoiceDataFragment p = owner;
				PartnerActivity.launchRegister(p.partnerPicker, p.requireContext());
				return;
			}
			case 2: {
				InvoiceDataFragment p = owner;
				// The fragment implements DatePickerDialog.OnDateSetListener and handles the
				// chosen date in onDateSet.
				DatePickerDialogFragment.newInstance(null, p).show(p.getParentFragmentManager(), "DatePickerDialog");
				return;
			}
			default: {
				InvoiceDataFragment p = owner;
				String label = p.getString(R.string.label_comment);
				Invoice invoice = p.invoice;

				// The dialog is prefilled with the current note, or with empty text when there is
				// no invoice; onDateRangeConfirmed reads the result only for the tag tag_note.
				NoteDialogFragment newFragment = NoteDialogFragment.newInstance(label, invoice != null ? invoice.note : "", true);
				newFragment.setTargetFragment(p, 101);
				newFragment.show(p.getParentFragmentManager(), "tag_note");
			}
		}
	}
}
