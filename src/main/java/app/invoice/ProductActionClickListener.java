/*
 * Handles the buttons of InvoiceAddDynamicProductFragment, where kind picks the action: remove a
 * part row, open the product picker, store the product, or cancel editing. The remove and store
 * paths save through InvoiceAddDynamicProductFragment.save and act on the returned UndoToken.
 */
package app.invoice;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import eu.ralsaren.pantheonra.entity.ProductPart;
import eu.ralsaren.pantheonra.view.product.ProductActivity;

import app.dialog.YesNoDialogFragment;
import app.undo.UndoToken;
import app.util.ViewUtil;

import java.util.ArrayList;

import si.a1.blagajna.R;

public final class ProductActionClickListener implements View.OnClickListener
{
	public final int kind;
	public final InvoiceAddDynamicProductFragment owner;

	public ProductActionClickListener(InvoiceAddDynamicProductFragment owner, int kind)
	{
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onClick(View v)
	{
		// Kinds 0 to 2 are fixed cases; any other kind runs the cancel path.
		switch (kind)
		{
			case 0: {
				View view = (View) v.getTag();

				// The last remaining row is never removed; a warning toast is shown instead.
				if (((ViewGroup) view.getParent()).getChildCount() > 1)
				{
					((ViewGroup) view.getParent()).removeView(view);
					InvoiceAddDynamicProductFragment p = owner;
					UndoToken token = InvoiceAddDynamicProductFragment.save(p);

					// The price is updated when the token reports saved, or when it reports
					// neither saved nor failed; only a failed, unsaved save skips the update.
					if (token.saved || !token.saved && !token.failed)
						p.updatePrice();
				}
				else
				{
					ViewUtil.showShortToastResource(R.string.toast_product_regulation_warning2);
				}

				return;
			}
			case 1: {
				InvoiceAddDynamicProductFragment p = owner;
				View view = p.getView();
				ComponentName componentName = p.getActivity().getCallingActivity();

				// When the activity was started for a result, a warning toast is shown instead of
				// the product picker.
				if (componentName != null)
				{
					Toast.makeText(p.getActivity(), p.getString(R.string.toast_compound_item_warning), Toast.LENGTH_SHORT).show();
				}
				else
				{
					ArrayList<Long> list = new ArrayList<>();
					ViewGroup bl = view.findViewById(R.id.layoutParts);

					for (int i = 0; i < bl.getChildCount(); i++)
					{
						Object tagObj = bl.getChildAt(i).getTag();
						if (tagObj != null && tagObj instanceof ProductPart)
							list.add(((ProductPart) tagObj).child_product_id);
					}

					if (p.product.id != null)
						list.add(p.product.id);

					Intent intent = new Intent(p.getActivity(), ProductActivity.class);
					p.resultLauncher.launch(intent);
				}
				return;
			}
			case 2: {
				InvoiceAddDynamicProductFragment p = owner;
				UndoToken token = InvoiceAddDynamicProductFragment.save(p);
				// The same token rule as for part removal decides whether the price is updated and
				// the stored product is reported to the listener.
				if (token.saved || !token.saved && !token.failed)
				{
					p.updatePrice();
					p.listener.onItemStored(p.product);
				}

				return;
			}
			default: {
				InvoiceAddDynamicProductFragment p = owner;
				// Unsaved changes ask for confirmation in a yes/no dialog targeted at the fragment
				// with request code 101; otherwise the cancel is reported at once.
				if (p.isDirty())
				{
					YesNoDialogFragment fragment = YesNoDialogFragment.newInstance(
							p.getString(R.string.label_dynamic_product_cancel_title),
							p.getString(R.string.label_dynamic_product_cancel));
					fragment.setTargetFragment(p, 101);
					fragment.show(p.getParentFragmentManager(), "cancel_dialog");
				}
				else
				{
					p.listener.onItemCanceled(p.product);
				}
			}
		}
	}
}
