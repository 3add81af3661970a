/*
 * A four-step page of a wizard, where the field step (0 to 3) picks which tagged child view of
 * stepContainer is shown through CloudUtil.showOnlyTag. Moving forward checks the current step
 * first: on step 0 the certificate must be enabled, on step 1 the password must validate, and on
 * step 2 presenter.loading must be true. Entering step 2 starts the presenter's connection test.
 * canProceed and canGoBack are true only on the last and first step, while onProceedBlocked and
 * onBackBlocked move between the inner steps. canLeave checks all three conditions again, and
 * prepare stores the alternate VAT and schedules the Obvimex job.
 */
package fenlefen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import registry.Preparable;
import registry.WizardStep;
import registry.LeaveGuard;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import app.fiscal2.FiscalManager;

import app.util.ViewUtil;

import si.a1.blagajna.R;

import app.fiscal3.CloudUtil;
import app.crypto.FiscalBase;
import app.fiscal4.ObvimexScheduler;
import app.printer.CommandBuilder;
import app.config.FiscalConfig;
import app.config.ConfigStore;

import app.lanbevel.ui.FiscalConfigBaseFragment;

public class CertificateStepFragment extends FiscalConfigBaseFragment implements WizardStep, LeaveGuard, Preparable {

    public static final CommandBuilder commandBuilder = FiscalConfig.createFiscalConnection();
    /**
     * Resolved once, when the class is initialised, so PantheonRAApplication.appContext must
     * already be set before this class is first used.
     */
    public static final String HELP_TEXT = PantheonRAApplication.appContext.getString(R.string.fenlefen_certificate_page_help);
    /**
     * The tags of the step views; their order defines the step index, and the last index is 3.
     */
    public static final String[] STEPS = {"step1", "step2", "step3", "step4"};

    public final CloudUtil stepper = CloudUtil.getInstance();
    public final FiscalManager certificateValidator = new FiscalManager();

    public ViewGroup stepContainer;
    public TextView passwordField;
    /**
     * Kept within 0 to STEPS.length - 1 by the clamping in the navigation methods.
     */
    public int step = 0;

    @Override
    public final boolean canProceed() {
        return step == STEPS.length - 1;
    }

    @Override
    public final void onReturned() {
        // Coming back to this page from a later page lands on the final step, not step 0.
        stepper.getClass();
        CloudUtil.showOnlyTag(stepContainer, STEPS[STEPS.length - 1]);
        step = STEPS.length - 1;
    }

    @Override
    public final void onEntered() {
        stepper.getClass();
        CloudUtil.showOnlyTag(stepContainer, STEPS[0]);
        step = 0;
    }

    @Override
    public final boolean canGoBack() {
        return step == 0;
    }

    @Override
    public final void onBackBlocked() {
        // The step never goes below 0. Landing on step 1 (for example going back from step 2) runs
        // validatePassword again, which resets FiscalBase and refreshes the password error; going
        // from step 1 to step 0 does not.
        boolean shouldHideView = false;
        if (step > 0) {
            step--;
        }
        if (step == 1) {
            shouldHideView = true;
        }
        if (shouldHideView) {
            validatePassword();
        }
        stepper.getClass();
        CloudUtil.showOnlyTag(stepContainer, STEPS[step]);
    }

    @Override
    public final void onProceedBlocked() {
        int i = step;
        // Step 3 has no check, so canProceed stays true there and the clamp below keeps step at 3.
        boolean canProceed = true;
        if (i == 0) {
            if (!(canProceed = certificateValidator.isFiscalEnabled())) {
                ViewUtil.showShortToastResource(R.string.toast_certificate_not_installed);
            }
        } else if (i == 1) {
            canProceed = validatePassword();
        } else if (i == 2) {
            if (!( canProceed = this.presenter.loading)) {
                ViewUtil.showShortToastResource(R.string.toast_fiscal_connection_not_established);
            }
        }
        if (canProceed) {
            if (step < STEPS.length - 1) {
                step++;
            }
            // Entering step 1 validates at once, so the password field shows its error state
            // straight away.
            if (step == 1) {
                validatePassword();
            }
            stepper.getClass();
            CloudUtil.showOnlyTag(stepContainer, STEPS[step]);
            // Once started here, the test result is what the step 2 check reads later through
            // presenter.loading.
            if (step == 2) {
                this.presenter.startConnectionTest();
            }
        }
    }

    @Override
    public final boolean canLeave() {
        boolean canLeave = certificateValidator.isFiscalEnabled();
        if (!canLeave) {
            ViewUtil.showShortToastResource(R.string.toast_certificate_not_installed);
        }
        if (canLeave) {
            // An invalid password returns false without a toast; validatePassword has already set
            // the error on the field.
            if (!(canLeave = validatePassword())) {
                return false;
            }
            if (!(canLeave = this.presenter.loading)) {
                ViewUtil.showShortToastResource(R.string.toast_fiscal_connection_not_established);
            }
        }
        return canLeave;
    }

    @Override
    public final void prepare() {
        // The value is saved before the null check, so it is stored even when the scheduling below
        // is skipped.
        final String alternateVat = ViewUtil.getViewText(this.presenter.rootView, R.id.demoCertificateVAT);
        ConfigStore.saveValue("fiskal_alternate_vat", alternateVat, true);
        Context appContext = PantheonRAApplication.appContext;
        if (appContext == null) {
            return;
        }
        ObvimexScheduler.scheduleAutoObvimex(appContext, true);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View inflate = inflater.inflate(R.layout.fragment_fenlefen_certificate, container, false);

        // FiscalBase is reset before the presenter is bound to the new view.
        FiscalBase.reset();
        presenter.bind(this, inflate);

        stepContainer = (ViewGroup) inflate;
        stepper.getClass();
        // Uses the current value of step, so a recreated view shows the same inner step.
        CloudUtil.showOnlyTag(stepContainer, STEPS[step]);

        passwordField = (TextView) inflate.findViewById(R.id.password);
        // Action 0 opens the help text and action 1 closes the wizard; see WizardButtonListener.
        inflate.findViewById(R.id.fiscallwizz_help_link).setOnClickListener(new WizardButtonListener(this, 0));
        inflate.findViewById(R.id.closeButton).setOnClickListener(new WizardButtonListener(this, 1));
        return inflate;
    }

    public final boolean validatePassword() {
        // The reset is skipped on steps 2 and 3, for example when canLeave calls this on the last
        // step.
        if (step < 2) {
            FiscalBase.reset();
        }
        final String password = passwordField.getText().toString();
        boolean isValid = certificateValidator.validatePassword(password);
        if (!isValid) {
            passwordField.setError(getString(R.string.invalid_certificate_password));
        } else {
            passwordField.setError(null);
            // Only a password that validates is saved, and saving it also clears any earlier
            // error.
            ConfigStore.saveValue("fiskal_password", password, true);
        }
        return isValid;
    }
}
