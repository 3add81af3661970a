/*
 * Wizard step that shows the company unit form, with a small state machine over stateNames.
 * stateNames has one entry, so the proceed, back and return handlers leave currentStateIndex at 0,
 * and canGoBack and canProceed both report true. Moving forward and leaving the step both require
 * form.validateInput to pass, and canLeave shows a toast when it does not. onCreateView must run
 * before the handlers that call showOnlyTag, because it assigns stateContainer. prepare saves the
 * form.
 */
package app.fenlefen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.config.FiscalConfig;
import app.config.companyunit.BaseConfigFragment;
import app.fiscal3.CloudUtil;
import app.printer.CommandBuilder;
import app.util.ViewUtil;

import registry.LeaveGuard;
import registry.Preparable;
import registry.WizardStep;

import eu.ralsaren.pantheonra.entity.CompanyUnit;

import si.a1.blagajna.R;

/**
 * Fiscal wizard step showing the company unit form.
 *
 */
public class FenleFenFragment extends BaseConfigFragment implements WizardStep, LeaveGuard, Preparable
	{
	public static final CommandBuilder helpLinkTracker;

	static
		{
		// Runs once, when the class is loaded, and is shared by every instance.
		helpLinkTracker = FiscalConfig.createFiscalConnection();
		}

	public static final String HELP_URL = "https://docs.example/Wiki/tabid/178/language/sl-SI/Default.aspx?htmlid=1004346";
	final public String[] stateNames;
	/**
	 * This index into stateNames selects the state shown in stateContainer.
	 */
	public int currentStateIndex;
	public final CloudUtil wizardHelper;
	public ViewGroup stateContainer;

	public FenleFenFragment()
		{
		super();
		this.currentStateIndex = 0;
		this.stateNames = new String[]{"state1"};
		this.wizardHelper = CloudUtil.getInstance();
		}


	@Override
	public boolean canGoBack()
		{
		return currentStateIndex == 0;
		}

	@Override
	public boolean canProceed()
		{
		// True only at the last state; with one state this holds at index 0.
		return currentStateIndex == stateNames.length - 1;
		}

	@Override
	public void onEntered()
		{
		wizardHelper.showOnlyTag(stateContainer, stateNames[0]);
		currentStateIndex = 0;
		}

	@Override
	public void onProceedBlocked()
		{

		// Only the first state validates before advancing; an invalid form leaves the view
		// unchanged.
		if(currentStateIndex == 0)
			{

			if(!form.validateInput())
				{
				return;
				}
			}

		if(currentStateIndex < stateNames.length - 1)
			{
			currentStateIndex++;
			}

		// The current state is shown again even when the index did not move.
		wizardHelper.showOnlyTag(stateContainer, stateNames[currentStateIndex]);
		}

	@Override
	public void onBackBlocked()
		{
		if(currentStateIndex > 0)
			{
			currentStateIndex--;
			}

		wizardHelper.showOnlyTag(stateContainer, stateNames[currentStateIndex]);
		}

	@Override
	public void onReturned()
		{
		// Returning from a later step lands on the last state rather than the first.
		wizardHelper.showOnlyTag(stateContainer, stateNames[stateNames.length - 1]);

		currentStateIndex = stateNames.length - 1;
		}

	@Override
	public boolean canLeave()
		{
		boolean validate = this.form.validateInput();

		if(!validate)
			{
			ViewUtil.showShortToastResource(R.string.toast_error_fix_errors_before_continue);
			}

		return validate;
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		View manualView = inflater.inflate(R.layout.fragment_fenlefen_company, container, false);

		this.form.setup(this, manualView);

		// Fresh creation fills the form from FiscalConfig's company unit; after recreation the
		// unit is not loaded again, so the restored input is kept.
		if(savedInstanceState == null)
			{

			CompanyUnit unit = FiscalConfig.getCompanyUnit();
			this.form.fillView(unit, manualView);
			}

		View helpLinkButton = manualView.findViewById(R.id.fiscallwizz_help_link);
		// Action 0 opens the help page; action 1 goes to the close handling.
		helpLinkButton.setOnClickListener(new WizardClickListener(this, 0));

		stateContainer = manualView.findViewById(R.id.statecontainer);
		wizardHelper.showOnlyTag(stateContainer, stateNames[currentStateIndex]);

		manualView.findViewById(R.id.closeButton).setOnClickListener(new WizardClickListener(this, 1));

		return manualView;
		}

	@Override
	public void prepare()
		{
		// The argument is passed unchanged to form.save.
		this.form.save(true);
		}
	}
