/*
 * Button handler for the dialog that PriceTextWatcher shows when the price passes its size check.
 * Id 0 clears the price field, and any other id moves focus back to it, keeping the value.
 */
package app.product3;

import android.content.DialogInterface;
import android.widget.EditText;

import si.a1.blagajna.R;

public final class PriceDialogClickListener implements DialogInterface.OnClickListener {
	
	private final int buttonId;
	private final ProductDetailFragment detailFragment;
	
	public PriceDialogClickListener(ProductDetailFragment detailFragmentArg, int buttonIdArg){
		buttonId = buttonIdArg;
		detailFragment = detailFragmentArg;
	}
	
	@Override
		public final void onClick(DialogInterface dialog, int which)  {
		switch (buttonId) {

		   case 0:
		    ((EditText) detailFragment.getView().findViewById(R.id.price)).setText("");
		   break;

		   default:
		    detailFragment.getView().findViewById(R.id.price).requestFocus();
		   break;
		 
		}

	}
}
