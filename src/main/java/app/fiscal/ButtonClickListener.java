/*
 * Handles the clicks of the printer wizard step's two buttons, chosen by kind: kind 0 opens the
 * help page through CommandBuilder.openUrl in the owner's activity, and any other kind closes the
 * host activity.
 */
package app.fiscal;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import eu.ralsaren.pantheonra.view.fenleFen.FenleFenActivity;

import app.printer.CommandBuilder;

public final class ButtonClickListener implements View.OnClickListener {

   /**
    * Fixed per listener; PrinterWizardFragment gives 0 to the help link and 1 to the close button.
    */
   public final int kind;
   public final PrinterWizardFragment owner;


   public ButtonClickListener(PrinterWizardFragment owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }


   @Override
   public void onClick(View view) {
      Activity activity;
      switch(kind) {
      case 0:
         String s = PrinterWizardFragment.HELP_URL;
         // With an empty help address the click falls through to break and does nothing.
         if(!s.isEmpty()) {
            CommandBuilder launcher = PrinterWizardFragment.helpLauncher;
            FragmentActivity fragmentActivity = owner.getActivity();
            CommandBuilder.openUrl(s, fragmentActivity);
            return;
         }
         break;
      default:
         activity = owner.getActivity();
         // Inside FenleFenActivity, closing goes through its exit dialog. Any other host
         // activity is finished at once.
         if(activity instanceof FenleFenActivity)
            ((FenleFenActivity) activity).showExitDialog();
         else
            activity.finish();
         break;
      }
   }

}
