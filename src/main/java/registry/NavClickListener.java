/*
 * Drives the shared WizardNavigator from the wizard's back, next and finish buttons, reading and
 * changing its index and fragment list and calling showStep to swap the visible step. Steps opt
 * into checks and hooks by implementing WizardStep, LeaveGuard or Preparable. Each is tested with
 * instanceof, so a fragment that implements none moves freely. Finishing resets the index,
 * schedules an upload sync and returns to the home activity.
 */
package registry;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.sync.SyncScheduler;
import app.sync.TransferDirection;

import eu.ralsaren.pantheonra.view.startup.HomeActivity;

/**
 * Listener for wizard navigation buttons.
 */
public final class NavClickListener implements View.OnClickListener
{
	public final WizardNavigator navigator;
	public final int mode; // 0=back, 1=next, other=finish

	public NavClickListener(final WizardNavigator navigator, final int mode)
	{
		this.mode = mode;
		this.navigator = navigator;
	}

	@Override
	public final void onClick(final View v)
	{
		switch (mode)
		{
			case 0:
			{
				WizardNavigator nav = navigator;
				// Asks the window to keep the soft keyboard hidden before the step changes.
				nav.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				Fragment current = (Fragment) nav.fragments.get(nav.index);
				WizardStep step;
				// A WizardStep whose canGoBack is false gets onBackBlocked and the index stays. On
				// index 0 nothing moves and no hook fires.
				if (current instanceof WizardStep && !(step = (WizardStep) current).canGoBack())
				{
					step.onBackBlocked();
				}
				else if (nav.index != 0)
				{
					nav.showStep(nav.index - 1);
					Fragment returned = (Fragment) nav.fragments.get(nav.index);
					if (returned instanceof WizardStep)
						((WizardStep) returned).onReturned();
				}
				// After a move back the index is below the last one, so Next reappears and Finish
				// hides. For example, with 3 steps, going from index 2 to 1 restores Next.
				if (nav.index < nav.fragments.size() - 1)
				{
					nav.nextButton.setVisibility(View.VISIBLE);
					nav.finishButton.setVisibility(View.GONE);
				}
				break;
			}
			case 1:
			{
				WizardNavigator nav = navigator;
				nav.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				Fragment current = (Fragment) nav.fragments.get(nav.index);
				WizardStep step;
				if (current instanceof WizardStep && !(step = (WizardStep) current).canProceed())
				{
					step.onProceedBlocked();
				}
				else if (nav.index != nav.fragments.size() - 1)
				{
					// Moving forward needs WizardStep.canProceed and, if implemented,
					// LeaveGuard.canLeave. Only after both pass does prepare run on the old step,
					// before showStep.
					if (!(current instanceof LeaveGuard) || ((LeaveGuard) current).canLeave())
					{
						if (current instanceof Preparable)
							((Preparable) current).prepare();
						nav.showStep(nav.index + 1);
						Fragment entered = (Fragment) nav.fragments.get(nav.index);
						if (entered instanceof WizardStep)
							((WizardStep) entered).onEntered();
					}
				}
				// Checked after the move, so arriving at the last index swaps Next for Finish.
				if (nav.index == nav.fragments.size() - 1)
				{
					nav.nextButton.setVisibility(View.GONE);
					nav.finishButton.setVisibility(View.VISIBLE);
				}
				break;
			}
			default:
			{
				WizardNavigator nav = navigator;
				nav.index = 0;
				// The index is reset first, so a reused navigator starts again at step 0.
				// CLEAR_TOP closes activities above an existing home instance before this one
				// finishes.
				SyncScheduler.scheduleSync(nav.activity, TransferDirection.UPLOAD, false, false);
				Intent intent = new Intent(nav.activity, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				nav.activity.startActivity(intent);
				nav.activity.finish();
				break;
			}
		}
	}
}
