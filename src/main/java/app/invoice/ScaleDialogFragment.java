/*
 * Dialog with a scale switch whose initial state comes from the status argument. It reports
 * cancellation to a YesNoDialogListener found at attach time and drops that listener at detach.
 */
package app.invoice;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import app.dialog.YesNoDialogListener;
import app.product3.ActionClickListener;

import app.checks.Checks;

import si.a1.blagajna.R;

public class ScaleDialogFragment extends DialogFragment
{
	public YesNoDialogListener listener;
	public Switch scaleSwitch;

	@Override
	public final void onAttach(Context context)
	{
		super.onAttach(context);

		// The target fragment is preferred over the host context; when neither implements the
		// interface, the problem is reported and listener stays null.
		if (getTargetFragment() instanceof YesNoDialogListener)
			listener = (YesNoDialogListener) getTargetFragment();
		else if (context instanceof YesNoDialogListener)
			listener = (YesNoDialogListener) context;
		else
			Checks.reportMissingListener(context, " must implement IDialogYesNoListenerCompat");
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (listener != null)
			listener.onCancelled(this);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_scale_dialog, container, false);

		// Arguments holding a status boolean must be set before the dialog is shown, because
		// getArguments() is read directly.
		boolean scaleStatus = getArguments().getBoolean("status");
		scaleSwitch = v.findViewById(R.id.switchScale);
		scaleSwitch.setChecked(scaleStatus);

		Button buttonOk = v.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new ActionClickListener(this, 3));

		return v;
	}

	@Override
	public final void onDetach()
	{
		super.onDetach();
		// Clearing the listener keeps a detached dialog from calling back.
		listener = null;
	}
}
