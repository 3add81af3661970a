/*
 * Routes clicks on the bill data screen by a fixed type code: 0 opens the payment field's
 * drop-down, 1 starts partner registration through the fragment's activity launcher, and any other
 * code opens an editable dialog on the invoice note.
 */
package app.bill;

import android.view.View;

import app.dialog.NoteDialogFragment;

import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import si.a1.blagajna.R;

public final class ClickHandler implements View.OnClickListener {
   public final int type;
   public final BillDataFragment fragment;

   public ClickHandler(BillDataFragment fragment, int type) {
      this.type = type;
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      switch(this.type) {
      case 0:
         this.fragment.paymentField.showDropDown();
         return;
      case 1:
         PartnerActivity.launchRegister(this.fragment.activityLauncher, this.fragment.requireContext());
         return;
      default:
         NoteDialogFragment noteDialog = NoteDialogFragment.newInstance(this.fragment.getString(R.string.label_comment), this.fragment.invoice.note, true);
         // Request code 1 is how the fragment tells the note result apart when it comes back.
         noteDialog.setTargetFragment(this.fragment, 1);
         noteDialog.show(this.fragment.getParentFragmentManager(), "tagNote");
      }
   }
}
