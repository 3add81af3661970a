/*
 * Keeps the product screen's price fields in step. One watcher class serves four fields, and the
 * id given at construction picks how the edited text is used. Ids 0 and 1 write the price field
 * through calculateNetPrice: id 0 passes the edited text as the gross price, and id 1 passes it in
 * the fourth slot, where id 0 passes the commission. Id 2 and the default write priceWithTax
 * through calculateGrossPrice: id 2 passes the edited text as the fee, and the default passes it
 * as the price. The fragment's shared isWriting flag stops a watcher from reacting to text that
 * another watcher is writing, so the updates cannot loop.
 */
package app.product3;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import eu.ralsaren.pantheonra.entity.TaxGroup;

import app.fiscal2.MoneyAmount;
import app.util.FormatUtils;
import app.util.ViewUtil;

import java.text.DecimalFormat;

import si.a1.blagajna.R;

public final class PriceTextWatcher implements TextWatcher {
	
	private final int priceWatcherId;
	private final ProductDetailFragment detailFragment;
	
	public PriceTextWatcher(ProductDetailFragment detailFragmentArg, int priceWatcherIdArg){
		priceWatcherId = priceWatcherIdArg;
		detailFragment = detailFragmentArg;
	}
	
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
		// No id does any work before the text changes.
		switch (priceWatcherId) {

		   case 0:
		    
		   break;

		   case 1:
		    
		   break;
  case 2:
	    
		   break;
		   case 3:
		    
		   break;
		   
   default:

		   break;
		 
		}

}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		
		switch (priceWatcherId) {

		   case 0:
			   // Another watcher is mid-write when the flag is set. The flag is cleared in
			   // finally, so an exception cannot leave every price field locked.
			   if (!detailFragment.isWriting) {
			        detailFragment.isWriting = true;
			        try {
			          if (detailFragment.getView() != null) {
			            TextView tv = detailFragment.getView().findViewById(R.id.price);
			            // An empty gross price blanks the net price instead of computing from
			            // zero.
			            if (FormatUtils.isBlank(s.toString())) {
			              tv.setText("");
			            } else {
			              Long taxGroupId = ViewUtil.getEntityId(detailFragment.getView(), R.id.spinnerTaxGroup, TaxGroup.class);
			              try {
			                // With no tax group selected, the result is shown as "0" instead of
			                // being computed.
			                if (taxGroupId != null) {
			                  MoneyAmount priceWithTax = ProductDetailFragment.parseDecimal(detailFragment,s);
			                  MoneyAmount fee = ProductDetailFragment.readDecimalFromView(detailFragment, R.id.priceFee);
			                  MoneyAmount priceCommission = ViewUtil.getDecimal(detailFragment.getView(), R.id.priceCommission);
			                  MoneyAmount t = detailFragment.calculator.calculateNetPrice(taxGroupId, priceWithTax, fee,priceCommission);
			                  // A negative net result is shown as an empty field rather than as a
			                  // negative amount.
			                  if(t.isNegative()){
			                	  tv.setText("");
			                  }else {
			                	  tv.setText(FormatUtils.formatMoney(t));
			                  }
			                } else {
			                  tv.setText("0");
			                }
			              } catch (NumberFormatException ignore) {
			                tv.setText("");

			              }
			            }
			          }
			        } finally {
			          detailFragment.isWriting = false;
			        }
			      }
			  
		    
		   break;

		   case 1:
			   if (!detailFragment.isWriting) {
			        detailFragment.isWriting = true;
			        try {
			          if (detailFragment.getView() != null) {
			            TextView tv = detailFragment.getView().findViewById(R.id.price);
			              // Unlike id 0, this id has no blank-text shortcut, so an empty edit
			              // still goes through parseDecimal and the calculation.
			              Long taxGroupId = ViewUtil.getEntityId(detailFragment.getView(), R.id.spinnerTaxGroup, TaxGroup.class);
			              try {
			                if (taxGroupId != null) {
			                  MoneyAmount price = ProductDetailFragment.parseDecimal(detailFragment,s);
			                  MoneyAmount fee = ProductDetailFragment.readDecimalFromView(detailFragment, R.id.priceFee);
			                  MoneyAmount priceWithTax = ProductDetailFragment.readDecimalFromView(detailFragment, R.id.priceWithTax);
			                  // The gross price is read from priceWithTax, and the edited text
			                  // fills the slot where id 0 passes the commission.
			                  MoneyAmount t = detailFragment.calculator.calculateNetPrice(taxGroupId, priceWithTax, fee,price);
			                  if(t.isNegative()){
			                	  tv.setText("");
			                  }else {
			                	  tv.setText(FormatUtils.formatMoney(t));
			                  }
			                } else {
			                  tv.setText("0");
			                }
			              } catch (NumberFormatException ignore) {
			                tv.setText("");

			              }
			            
			          }
			        } finally {
			          detailFragment.isWriting = false;
			        }
			      }
			    
		   break;

        case 2:
			   if (!detailFragment.isWriting) {
				      detailFragment.isWriting = true;
				      try {
				        if (detailFragment.getView() != null) {
				          TextView tvTax = detailFragment.getView().findViewById(R.id.priceWithTax);
				          EditText etPrice = detailFragment.getView().findViewById(R.id.price);
				          // An empty fee or an empty price blanks the gross price.
				          if (FormatUtils.isBlank(s.toString()) || FormatUtils.isBlank(etPrice.getText().toString())) {
				            tvTax.setText("");
				          } else {
				            Long taxGroupId = ViewUtil.getEntityId(detailFragment.getView(), R.id.spinnerTaxGroup, TaxGroup.class);
				            try {
				              if (taxGroupId != null) {
				                MoneyAmount price = ProductDetailFragment.readDecimalFromView(detailFragment, R.id.price);
				                MoneyAmount discountFee = ProductDetailFragment.parseDecimal(detailFragment,s);
				                MoneyAmount discountCommission = ViewUtil.getDecimal(detailFragment.getView(), R.id.priceCommission);
				                // Gross results are written even when negative; only ids 0 and 1
				                // blank negative results.
				                MoneyAmount tax = detailFragment.calculator.calculateGrossPrice(taxGroupId, price, discountFee,discountCommission);
				                tvTax.setText(FormatUtils.formatMoney(tax));
				              } else {
				                tvTax.setText("0");
				              }
				            } catch (NumberFormatException ignore) {
				              tvTax.setText("");
				            }
				          }
				        }
				      } finally {
				        detailFragment.isWriting = false;
				      }
				    }
		    
		   break;
		   default:
			   if (!detailFragment.isWriting) {
			        detailFragment.isWriting = true;
			        try {
			          if (detailFragment.getView() != null) {
			            TextView tv = detailFragment.getView().findViewById(R.id.priceWithTax);
			            if (FormatUtils.isBlank(s.toString())) {
			              tv.setText("");
			            } else {
			              Long taxGroupId = ViewUtil.getEntityId(detailFragment.getView(), R.id.spinnerTaxGroup, TaxGroup.class);
			              try {
			                if (taxGroupId != null) {
			                  MoneyAmount price = ProductDetailFragment.parseDecimal(detailFragment,s);
			                  MoneyAmount fee = ProductDetailFragment.readDecimalFromView(detailFragment, R.id.priceFee);
			                  MoneyAmount priceCommission = ViewUtil.getDecimal(detailFragment.getView(), R.id.priceCommission);
			                  // The edited price is combined with the current fee and commission
			                  // fields to produce the gross price.
			                  MoneyAmount t = detailFragment.calculator.calculateGrossPrice(taxGroupId, price, fee,priceCommission);
			                  tv.setText(FormatUtils.formatMoney(t));
			                } else {
			                  tv.setText("0");
			                }
			              } catch (NumberFormatException ignore) {
			                tv.setText("");

			              }
			            }
			          }
			        } finally {
			          detailFragment.isWriting = false;
			        }
			      }
		   break;
		 
		}

}

	@Override
		public final void afterTextChanged(Editable s) {
		// Only the default id acts after the text changes.
		switch (priceWatcherId) {

		   case 0:
		    
		   break;

		   case 1:
		   
		    
		   break;
		   case 2:
			   
		    
		   break;
		   default:
			   TextView priceField = detailFragment.getView().findViewById(R.id.price);
			    if (!TextUtils.isEmpty(priceField.getText().toString())) {
			      String price = priceField.getText().toString();
			      // Both separators are removed before the comparison, so the digits are read as
			      // one whole number. For example, "10000.00" becomes 1000000, which exceeds
			      // 999999.99 and shows the dialog, while "9999.99" becomes 999999 and does not.
			      price = price.replace(",", "");
			      price = price.replace(".", "");
			      MoneyAmount value = new MoneyAmount(price.isEmpty() ? "0" : price);
			      if (value.isGreaterThan(new MoneyAmount("999999.99")))
			    	  {DecimalFormat df = ProductDetailFragment.numberFormat;
			    	  AlertDialog.Builder builder = new AlertDialog.Builder(detailFragment.getActivity());
			          builder.setMessage(R.string.label_number_is_correct);
			          // Yes (PriceDialogClickListener id 1) keeps the value and refocuses the
			          // field; No (id 0) clears the field.
			          builder.setPositiveButton(detailFragment.getString(R.string.dialog_yes), new PriceDialogClickListener(detailFragment, 1));
			          builder.setNegativeButton(detailFragment.getString(R.string.dialog_no), new PriceDialogClickListener(detailFragment, 0));
			          AlertDialog dialog = builder.create();
			          dialog.show();
			          // Button tinting runs only while an activity is attached.
			          if (detailFragment.getActivity() != null) {
			            ViewUtil.tintDialogButtons(dialog, detailFragment.getActivity(), R.color.black);
			          }	    	  }
			    }
			    
		   break;
		 
		}

	}

	private final void onCharEventG(int start, int before, int count, CharSequence s){
		 
	}
	 
	private final void onCharEventF(int start, int before, int count, CharSequence s){
		 
	}
	 
	private final void onCharEventE(int start, int before, int count, CharSequence s){
		 
	}
	 
	private final void onCharEventD(int start, int before, int count, CharSequence s){
		 
	}
	 
	private final void onEditableEventC(Editable e){
		 
	}
	 
	private final void onEditableEventB(Editable e){
		 
	}
	 
	private final void onEditableEventA(Editable e){
		 
	}
	
}
