/*
 * Handles activity results for the bill data fragment by a fixed type code. Type 0 reads a partner
 * id from the result, builds the new move subject and compares it with the invoice's current
 * subject. Only on a difference does it log a partner change, save the subject and invoice, and
 * refresh the shown partner. Any other type only rebinds the payment types to the fragment view.
 */
package app.bill;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import eu.ralsaren.pantheonra.entity.InvoiceChange;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;

public final class ResultHandler implements ActivityResultCallback<ActivityResult> {
   public final int type;
   public final BillDataFragment fragment;

   public ResultHandler(BillDataFragment fragment, int type) {
      this.type = type;
      this.fragment = fragment;
   }

   @Override
   public void onActivityResult(ActivityResult value) {
      int type = this.type;
      ActivityResult result = value;
      Intent data;
      switch(type) {
      case 0:
         // A cancelled result or a missing intent leaves the invoice
         // unchanged.
         if(result.getResultCode() == Activity.RESULT_OK && (data = result.getData()) != null) {
            Long partnerId;
            // A missing extra reads as -1, and any negative id means no partner was chosen, so the
            // subject stays null and a partner already on the invoice counts as a difference.
            if(data.getLongExtra("result", -1L) < 0L) {
               partnerId = null;
            } else {
               partnerId = Long.valueOf(data.getLongExtra("result", -1L));
            }

            MoveSubject subject = null;
            if(partnerId != null) {
               subject = MoveSubject.from(this.fragment.invoice, Partner.get(partnerId.longValue()));
            }

            // An invoice with a partner id but no stored subject falls back to a subject built
            // from that partner, so the comparison still sees the current partner.
            MoveSubject invoiceSubject = this.fragment.invoice.getInvoiceSubject();
            if(invoiceSubject == null && this.fragment.invoice.partner_id != null) {
               invoiceSubject = MoveSubject.from(this.fragment.invoice, Partner.get(this.fragment.invoice.partner_id.longValue()));
            }

            // Record a change only when the chosen subject differs from the current one
            if((invoiceSubject == null) != (subject == null) || invoiceSubject != null && !(invoiceSubject.partner_id.equals(subject.partner_id) && (invoiceSubject.name == null || invoiceSubject.name.equals(subject.name)) && (invoiceSubject.address == null || invoiceSubject.address.equals(subject.address)) && (invoiceSubject.vat_number == null || invoiceSubject.vat_number.equals(subject.vat_number)))) {
               // The change records partner uids rather than ids: the new value comes from the
               // chosen partner and the old value from the invoice's partner, and each stays null
               // when that partner is absent or not found.
               InvoiceChange change = new InvoiceChange(this.fragment.invoice.id, "partner", (String)null, (String)null);
               if(subject != null && subject.partner_id != null) {
                  Partner newPartner = Partner.get(subject.partner_id.longValue());
                  if(newPartner != null) {
                     change.new_value = newPartner.partner_uid;
                  }
               }

               if(this.fragment.invoice.partner_id != null) {
                  Partner oldPartner = Partner.get(this.fragment.invoice.partner_id.longValue());
                  if(oldPartner != null) {
                     change.old_value = oldPartner.partner_uid;
                  }
               }

               change.saveAndCommit();
               this.fragment.invoice.setAndSaveMoveSubject(subject);
               this.fragment.invoice.saveAndCommit();
               if(subject != null && subject.partner_id != null) {
                  Partner partner = Partner.get(subject.partner_id.longValue());
                  BillDataFragment.showPartner(this.fragment.getView(), partner);
               } else {
                  BillDataFragment.showPartner(this.fragment.getView(), (Partner)null);
               }
            }
         }
         break;
      default:
         // Any non-zero type ignores the result code and data entirely and only rebinds payment
         // types to the current view.
         this.fragment.bindPaymentTypes(this.fragment.getView());
         return;
      }

   }
}
