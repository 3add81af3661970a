/*
 * Holds the wizard's shared state: activity, step fragments, current index and buttons, all public
 * and read and changed by NavClickListener. There is no constructor, so every field except index
 * starts null until assigned. showStep swaps the container to one fragment and updates Back and
 * Next.
 */
package registry;

import androidx.fragment.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import eu.ralsaren.pantheonra.view.fenleFen.FenleFenActivity;

import java.util.ArrayList;

import si.a1.blagajna.R;

/**
 * Fiscal wizzard navigation handler.
 */
public final class WizardNavigator
{
	public FenleFenActivity activity;
	public int index = 0;
	public FragmentManager fragmentManager;
	public ArrayList fragments;
	public ClassRegistry callback;
	public Button backButton;
	public Button nextButton;
	public Button finishButton;

	public final void showStep(int index)
	{
		try
		{
			// Any exception from the lookup or commit is swallowed.
			Fragment f = (Fragment) fragments.get(index);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.container, f, "fragment");
			transaction.commit();
		}

		catch (Exception e)
		{
		}
		finally
		{
			// Set in finally, so the index moves even when the swap fails.
			this.index = index;
		}

		if (backButton != null)
		{
			if (this.index == 0)
				backButton.setVisibility(View.GONE);
			else
				backButton.setVisibility(View.VISIBLE);
		}

		// Next hides on the last step and Back on the first; Finish is switched by
		// NavClickListener.
		if (fragments != null && !fragments.isEmpty())
		{
			if (this.index == fragments.size() - 1)
				nextButton.setVisibility(View.GONE);
			else
				nextButton.setVisibility(View.VISIBLE);
		}
	}
}
