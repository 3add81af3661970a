/*
 * Click handler for FenleFenFragment's buttons, dispatching on an action code. Code 0 opens
 * HELP_URL in the owner's activity. Any other code asks to exit: it shows FenleFenActivity's exit
 * dialog when that is the host, and otherwise finishes the activity.
 */
package app.fenlefen;

import android.app.Activity;
import android.view.View;

import app.printer.CommandBuilder;

import eu.ralsaren.pantheonra.view.fenleFen.FenleFenActivity;

public final class WizardClickListener implements View.OnClickListener
	{

	public final FenleFenFragment owner;
	public final int action;

	public WizardClickListener(FenleFenFragment owner, int action)
		{
		this.action = action;
		this.owner = owner;
		}

	@Override
	public void onClick(View v)
		{
		switch(action)
			{
			case 0:
				if(!FenleFenFragment.HELP_URL.isEmpty())
					{
					CommandBuilder.openUrl(FenleFenFragment.HELP_URL, owner.getActivity());
					}
				break;
			default:
				// Assumes the fragment is still attached, because a null activity would fail in
				// the else branch.
				Activity activity = owner.getActivity();
				if(activity instanceof FenleFenActivity)
					{
					((FenleFenActivity) activity).showExitDialog();
					}
				else
					{
					activity.finish();
					}
				break;
			}
		}

	}
