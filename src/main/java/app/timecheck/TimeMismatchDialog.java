package app.timecheck;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.dialog.YesNoDialogListener;

import si.a1.blagajna.R;

/**
 * Tells the user that the device clock is behind the server's or the last invoice's time. OK
 * closes it; cancelling it reports back to the host activity, which then goes on.
 */
public class TimeMismatchDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity()).setTitle(R.string.title_time_mismatch)
                .setMessage(R.string.text_time_mismatch).setPositiveButton(R.string.dialog_ok, null).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getActivity() instanceof YesNoDialogListener) {
            ((YesNoDialogListener) getActivity()).onCancelled(this);
        }
    }
}
