/*
 * Hands bound services to the screens that bind them, chosen by a type code given with the target
 * object. Codes 0 and 3 and any other value pass a payment binder to a bill review, finish-invoice
 * or partial storno activity, add it to the service listeners, and show a progress dialog if a
 * payment is already in progress. Codes 1 and 2 pass a scale service to the scale config fragment
 * or to the cash register and its edit fragment. On disconnect each code clears the matching
 * reference or flags. Each branch casts the target directly, so the code must match the target's
 * class.
 */
package app.bill;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.DialogFragment;

import app.background.ScaleConfigFragment;
import app.core.ScaleBinder;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.invoice.InvoiceEditFragment;
import app.tasks.PaymentBinder;

import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.register.FinishInvoiceActivity;
import eu.ralsaren.pantheonra.view.register.SiPartialStornoActivity;

import si.a1.blagajna.R;

public final class ServiceConnectionHandler implements ServiceConnection {
   public final int type;
   public final Object target;

   public ServiceConnectionHandler(Object target, int type) {
      this.type = type;
      this.target = target;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      switch(this.type) {
      case 0:
         BillReviewActivity billActivity = (BillReviewActivity)this.target;
         PaymentBinder billBinder = (PaymentBinder)binder;
         billActivity.paymentServiceHolder = billBinder;
         // Adding the activity to the service's listener list makes it a receiver of service
         // callbacks from this point on.
         billActivity.paymentServiceHolder.service.listeners.add(billActivity);
         // A payment already running when the activity binds gets the progress dialog at once,
         // with the service token as its message once the dialog exists.
         if(PaymentService.busy) {
            DialogFragment billProgressFragment = billActivity.getProgressDialog(true);
            if(billProgressFragment.getDialog() != null) {
               ((ProgressDialog)billProgressFragment.getDialog()).setMessage(billActivity.paymentServiceHolder.service.token);
            }
         }

         // Corrective auto-print applies only for Montenegro, and only to invoices marked error
         // corrective or pointing at the invoice they correct; for those the flag is cleared
         // whether or not printing ran.
         if(billActivity.autoPrintCorrective && billActivity.invoice != null && billActivity.paymentServiceHolder != null && FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            Invoice invoice = billActivity.invoice;
            if(invoice.is_error_corrective || invoice.corrective_of_invoice_id != null) {
               if(billActivity.isGdprAllowed()) {
                  // The invoice is reloaded by id so the print uses the stored row rather than the
                  // in-memory copy; printing is skipped if no row is found.
                  Invoice storedInvoice = Invoice.get(billActivity.invoice.id.longValue());
                  if(storedInvoice != null) {
                     billActivity.paymentServiceHolder.service.startPrint(storedInvoice);
                  }
               }

               billActivity.autoPrintCorrective = false;
               return;
            }
         }
         // Other invoices leave autoPrintCorrective set, so a later connection tests it again.
         break;
      case 1:
         ScaleService configScaleService = ((ScaleBinder)binder).service;
         ScaleConfigFragment configFragment = (ScaleConfigFragment)this.target;
         configFragment.scaleService = configScaleService;
         configFragment.bound = true;
         // The fragment becomes the service listener, the scale is attached to the service handler
         // only when one exists, and the status shows connected only if a scale exists and the
         // service reports a connection.
         configScaleService.listener = configFragment;
         if(configScaleService.scale != null) {
            configScaleService.scale.attach(configScaleService, configScaleService.handler);
         }

         configFragment.showScaleStatus(configFragment.scaleService.scale != null && configFragment.scaleService.isConnected());
         Log.log(3, "ConfigScaleFragment", "onServiceConnected - mService.isScaleAvailable(): " + (configFragment.scaleService.scale != null) + " mService.isConnected(): " + configFragment.scaleService.isConnected());
         return;
      case 2:
         ScaleService registerScaleService = ((ScaleBinder)binder).service;
         CashRegisterActivity registerActivity = (CashRegisterActivity)this.target;
         registerActivity.scaleService = registerScaleService;
         registerActivity.scaleUnbindPending = true;
         registerActivity.scaleBound = false;
         // Only hand the scale over while the edit fragment is actually shown
         if(registerActivity.editFragment != null && registerActivity.getSupportFragmentManager().findFragmentById(R.id.invoiceEditFragment) instanceof InvoiceEditFragment) {
            InvoiceEditFragment editFragment = registerActivity.editFragment;
            // The edit fragment gets the same service and replaces any earlier listener on it.
            editFragment.scaleService = registerActivity.scaleService;
            editFragment.scaleService.listener = editFragment;
            if(editFragment.scaleService.scale != null) {
               editFragment.scaleService.scale.attach(editFragment.scaleService, editFragment.scaleService.handler);
            }
         }
         break;
      case 3:
         FinishInvoiceActivity finishActivity = (FinishInvoiceActivity)this.target;
         PaymentBinder finishBinder = (PaymentBinder)binder;
         finishActivity.paymentBinder = finishBinder;
         finishActivity.paymentBinder.service.listeners.add(finishActivity);
         // Same busy check as in the bill review branch, with an added null check on the progress
         // fragment.
         if(PaymentService.busy) {
            DialogFragment progressFragment = finishActivity.getProgressDialog(true);
            if(progressFragment != null && (ProgressDialog)progressFragment.getDialog() != null) {
               ((ProgressDialog)progressFragment.getDialog()).setMessage(finishActivity.paymentBinder.service.token);
            }
         }
         break;
      default:
         SiPartialStornoActivity stornoActivity = (SiPartialStornoActivity)this.target;
         PaymentBinder stornoBinder = (PaymentBinder)binder;
         stornoActivity.paymentBinder = stornoBinder;
         stornoActivity.paymentBinder.service.listeners.add(stornoActivity);
         // The storno activity only gets the dialog shown; no message is set from the service
         // token.
         if(PaymentService.busy) {
            stornoActivity.getProgressDialog(true);
         }
      }

   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      switch(this.type) {
      case 0:
         ((BillReviewActivity)this.target).paymentServiceHolder = null;
         return;
      case 1:
         ((ScaleConfigFragment)this.target).bound = false;
         return;
      case 2:
         CashRegisterActivity registerActivity = (CashRegisterActivity)this.target;
         // After a disconnect both flags are false, while the scale service reference stays in
         // place.
         registerActivity.scaleUnbindPending = false;
         registerActivity.scaleBound = false;
         return;
      case 3:
         ((FinishInvoiceActivity)this.target).paymentBinder = null;
         return;
      default:
         ((SiPartialStornoActivity)this.target).paymentBinder = null;
      }
   }
}
