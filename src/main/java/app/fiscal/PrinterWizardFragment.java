/*
 * Wizard step for the printer that shows one of three sub-views inside container, picked by tag
 * through CloudUtil.showOnlyTag, with stepIndex recording which one is visible. The step lets the
 * wizard move on only from the last sub-view and back only from the first. When either move is
 * refused, the blocked callbacks shift stepIndex by one and show that sub-view instead. onEntered
 * resets to the first sub-view, onReturned jumps to the last, and prepare starts a printer check
 * through the presenter.
 */
package app.fiscal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import registry.Preparable;
import registry.WizardStep;

import si.a1.blagajna.R;

import app.config.FiscalConfig;
import app.config.printer.PrinterFragmentBase;
import app.fiscal3.CloudUtil;
import app.printer.CommandBuilder;

/**
 * Fiscal wizard step for the printer, shown in three sub-steps.
 */
public class PrinterWizardFragment extends PrinterFragmentBase implements WizardStep, Preparable {

   public static final String[] STEPS = new String[] { "step1", "step2", "step3" };

   public static final CommandBuilder helpLauncher = FiscalConfig.createFiscalConnection();

   public static final String HELP_URL = "https://support.example/Wiki/tabid/178/language/sl-SI/Default.aspx?htmlid=1004348";

   public final CloudUtil stepper = CloudUtil.getInstance();

   /**
    * Stays within 0..2, so it is always a valid index into STEPS.
    */
   public int stepIndex = 0;
   public ViewGroup container;


   @Override
   public boolean canProceed() {
      return stepIndex == 2;
   }


   @Override
   public void onReturned() {
      stepper.showOnlyTag(container, STEPS[2]);
      stepIndex = 2;
   }


   @Override
   public void prepare() {
      presenter.runPrinterCheck();
   }


   @Override
   public void onEntered() {
      stepper.showOnlyTag(container, STEPS[0]);
      stepIndex = 0;
   }


   @Override
   public boolean canGoBack() {
      return stepIndex == 0;
   }


   @Override
   public void onBackBlocked() {
      // At index 1 a blocked back shows step1; at 0 it stays there and shows step1 again.
      if(stepIndex > 0) --stepIndex;
      stepper.showOnlyTag(container, STEPS[stepIndex]);
   }


   @Override
   public void onProceedBlocked() {
      if(stepIndex < 2) ++stepIndex;
      stepper.showOnlyTag(container, STEPS[stepIndex]);
   }


   @Override
   public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
      View view = layoutinflater.inflate(R.layout.fragment_fenlefen_printer, viewgroup, false);
      presenter.bindView(this, view);

      container = view.findViewById(R.id.container);
      // Uses the current index, so a view rebuilt for this fragment shows the sub-view that was
      // last visible.
      stepper.showOnlyTag(container, STEPS[stepIndex]);

      view.findViewById(R.id.fiscallwizz_help_link).setOnClickListener(new ButtonClickListener(this, 0));
      view.findViewById(R.id.closeButton).setOnClickListener(new ButtonClickListener(this, 1));
      return view;
   }

}
