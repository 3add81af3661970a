/*
 * One click listener serves several unrelated screens. The int given at construction picks the
 * branch in onClick and also fixes the type the stored target is cast to. Id 0 clears the product
 * chooser's search field and shows the keyboard. Id 1 opens cash deposit details, and id 2 saves
 * an incoming invoice's reference and number and then sets the numbering counter. Id 3 reports the
 * scale dialog's switch to its listener and closes it, and any other id starts a partial storno. A
 * mismatched id and target fail with ClassCastException only when clicked.
 */
package app.product3;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.register.CashDepositDetailsActivity;
import eu.ralsaren.pantheonra.view.register.IncomingInvoiceActivity;
import eu.ralsaren.pantheonra.view.register.SiPartialStornoActivity;

import app.fiscal2.CloudJsonException;
import app.fiscal2.InvoiceNumbering;
import app.fiscal2.MoneyAmount;
import app.fiscal2.UtsAmount;
import app.config.FiscalConfig;
import app.invoice.InvoiceItemState;
import app.invoice.ScaleDialogFragment;
import app.util.ViewUtil;

import java.util.ArrayList;

import si.a1.blagajna.R;

public final class ActionClickListener implements android.view.View.OnClickListener {
	  /**
	   * Branch selector; it must agree with the runtime type of target, because each case casts
	   * target without checking.
	   */
	  private final int actionId;
	  /**
	   * Held as Object; each case casts it to the type that its branch expects.
	   */
	  private final Object target;
	  
	public ActionClickListener(Object targetArg, int actionIdArg){
		actionId = actionIdArg;
		target = targetArg;
	}

	@Override
	public final void onClick(View v) {
		 switch(actionId){
		 // The field is cleared first and then the soft keyboard is requested on it, so the user
		 // can type a new query at once.
		 case 0:
			 ((ProductChooserFragment) target).searchEdit.setText("");
				((InputMethodManager) ((ProductChooserFragment) target).requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(((ProductChooserFragment) target).searchEdit, 0);
		 break;
		 
		 case 1:
				Context context = v.getContext();
				// The deposit id goes into the intent as a Long extra under "CashDepositId", with
				// no null check.
				Long cashDepostId = ((CashDeposit) target).id;
					Intent intent = new Intent(context.getApplicationContext(), CashDepositDetailsActivity.class);
					intent.putExtra("CashDepositId", cashDepostId);
					context.startActivity(intent);
		 
			break;
			
			case 2:
				    	// The whole field text becomes the invoice reference, while only its
				    	// leading number becomes invoice_num.
				    	String invoiceRef = ((IncomingInvoiceActivity) target).saveDevice.getText().toString();
				    	// The field must contain a "/": the number is the text before the first
				    	// one, so "42/7" gives 42. Without a "/" or a number before it, nothing is
				    	// saved.
				    	Long invoiceNum;
				    	try {
				    		invoiceNum = Long.parseLong(((IncomingInvoiceActivity) target).saveDevice.getText().toString().substring(0, ((IncomingInvoiceActivity) target).saveDevice.getText().toString().indexOf("/")));
				    	} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
				    		break;
				    	}
				    	// The counter name is taken before the invoice's reference and number are
				    	// changed below.
				    	String counterName =InvoiceNumbering.counterNameFor(((IncomingInvoiceActivity) target).mInvoice);
				    	((IncomingInvoiceActivity) target).mInvoice.invoice_ref = invoiceRef;
				    	((IncomingInvoiceActivity) target).mInvoice.invoice_num = invoiceNum;
				    	((IncomingInvoiceActivity) target).mInvoice.save();

					// The invoice is already saved at this point, so a CloudJsonException here
					// only prints its trace and does not undo the save.
					try {
						InvoiceNumbering.setCounter(FiscalConfig.getBusinessYear(), counterName, invoiceNum);
					} catch (CloudJsonException e) {
						e.printStackTrace();
					}
					
	        	break;
	    case 3:
	        	ScaleDialogFragment scaleDialog = ((ScaleDialogFragment) target);
				// When the switch is checked, onDateRangeConfirmed is called; when unchecked,
				// onNegative. With no listener, neither is called, and the dialog is dismissed in
				// every case.
				if(scaleDialog.listener!=null){
					boolean keepDrawnData = scaleDialog.scaleSwitch.isChecked();
					if(keepDrawnData){
						scaleDialog.listener.onDateRangeConfirmed(scaleDialog);;
					}else{
						scaleDialog.listener.onNegative(scaleDialog);
					}
				}
				scaleDialog.dismiss();
	        	break;
		 
		default:
			

    		SiPartialStornoActivity activity = ((SiPartialStornoActivity) target);
    		ArrayList<UtsAmount> amountsToInvoice = new ArrayList<UtsAmount>();
    		// Only items with a total strictly above zero are collected. For example, totals 5.00,
    		// 0.00 and null give a single amount.
    		for (InvoiceItemState item : (ArrayList<InvoiceItemState>) activity.returnItemsAdapter.items) {
    			if (item.currentTotal == null || !item.currentTotal.isGreaterThan(MoneyAmount.ZERO)) {
    				continue;
    			}
    			amountsToInvoice.add(new UtsAmount(item.item.id, item.currentTotal));
    		}

    		// With nothing to return, a toast explains this and no storno starts.
    		if (amountsToInvoice.isEmpty()) {
    			ViewUtil.showShortToastResource(R.string.error_si_partial_storno_no_items);
    			break;
    		}

    		// The storno starts, with null as its second argument, and the progress dialog shows
    		// only when the payment binder is present; otherwise a toast says the service is not
    		// ready.
    		if (activity.paymentBinder != null) {
    			activity.paymentBinder.service.startStorno(activity.invoice, null, amountsToInvoice);
    			activity.getProgressDialog(true);
    		} else {
    	        ViewUtil.showShortToastResource(R.string.error_payment_service_not_ready);
    		}
			break;
		 
		 }

	}

}
