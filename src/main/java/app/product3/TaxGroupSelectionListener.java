/*
 * Reacts to spinner selections on the product detail screen, by the id given at construction. Id 0
 * recomputes priceWithTax from the spinnerTaxGroup selection with the current price, fee and
 * commission. Any other id enables the parts section for composite item types and updates the
 * visibility of minimum stock. onNothingSelected does nothing for any id.
 */
package app.product3;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import eu.ralsaren.pantheonra.entity.ItemType;
import eu.ralsaren.pantheonra.entity.TaxGroup;

import app.fiscal2.MoneyAmount;
import app.util.FormatUtils;
import app.util.ViewUtil;

import si.a1.blagajna.R;

public final class TaxGroupSelectionListener implements AdapterView.OnItemSelectedListener {
	
	private final int spinnerId;
	private final ProductDetailFragment detailFragment;
	
	public TaxGroupSelectionListener(ProductDetailFragment detailFragmentArg, int spinnerIdArg){
		spinnerId = spinnerIdArg;
		detailFragment = detailFragmentArg;
	}
	
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
		switch (spinnerId) {

		   case 0:
		    

		   break;

		   case 1:
		    

		   break;
		   
      default:
         

		   break;
		 
		}

	}
	
	private final void onSpinnerEventB(AdapterView<?> spinner){
		 
	}
	 
	private final void onSpinnerEventA(AdapterView<?> spinner){
		 
	}

@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (spinnerId) {

		   case 0:
		   // While isLoadingTaxGroup is set or isPictureReset is false, the selection only resets
		   // both flags and leaves priceWithTax untouched; only later selections recompute it.
		   if (detailFragment.isLoadingTaxGroup || !detailFragment.isPictureReset) {
	            detailFragment.isLoadingTaxGroup = false;
	            detailFragment.isPictureReset = true;
	    } else {
	      // Shares isWriting with PriceTextWatcher, so writing priceWithTax here does not set off
	      // that field's own watcher.
	      if (!detailFragment.isWriting) {
	        detailFragment.isWriting = true;
	       
	        
	        try {
	          if (detailFragment.getView() != null) {
	            EditText tv = detailFragment.getView().findViewById(R.id.priceWithTax);
	            Long taxGroupId = ViewUtil.getEntityId(detailFragment.getView(), R.id.spinnerTaxGroup, TaxGroup.class);
	            if (taxGroupId != null) {
	              MoneyAmount price = ProductDetailFragment.readDecimalFromView(detailFragment, R.id.price);
	              MoneyAmount fee = ProductDetailFragment.readDecimalFromView(detailFragment, R.id.priceFee);
	              MoneyAmount priceCommission = ViewUtil.getDecimal(detailFragment.getView(), R.id.priceCommission);
	              MoneyAmount t = detailFragment.calculator.calculateGrossPrice(taxGroupId, price, fee,priceCommission);
	              // Writes only if the field already has text or the result is nonzero, so an
	              // empty field stays empty instead of showing zero.
	              if ((!FormatUtils.isBlank(tv.getText().toString())) || (!t.isZero())) {
	                tv.setText(FormatUtils.formatMoney(t));
	              }
	            }
	          }
	        } finally {
	          detailFragment.isWriting = false;
	        }
	      }
	    }
		    

		   break;
		   
      default:
          // The cast requires that this spinner's adapter hold ItemType objects.
          ItemType itemType = (ItemType)parent.getItemAtPosition(position);
          ProductDetailFragment.setPartsSectionEnabled(detailFragment.getView(), itemType.isComposite());
          ProductDetailFragment.updateMinStockVisibility(itemType, detailFragment.getView());

		   break;
		 
		}

	}
	
	
}
