package registry;

import android.content.DialogInterface;

/**
 * Click listener that dismisses the dialog it is attached to, whatever the mode.
 */
public final class DismissListener implements DialogInterface.OnClickListener
{
	public final int mode;

	public DismissListener(final int mode)
	{
		this.mode = mode;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// which and mode are ignored, so every button just closes the dialog.
		dialog.dismiss();
	}
}
