/*
 * Shows a titled single-choice list built from the arguments that newInstance prepares. A tap is
 * reported to the host listener as a confirmation and a cancel as onCancelled, with the host
 * resolved at attach time. The tapped position is kept in selectedIndex, and the listener is
 * dropped on detach.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import app.checks.Checks;

public class SingleChoiceDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public int selectedIndex;
    public YesNoDialogListener listener;

    /**
     * Items are stored as their toString text, so each must be non-null. The preselected index
     * comes from indexOf, which gives -1, so nothing is checked, when selected is not in the list.
     */
    public static SingleChoiceDialog newInstance(String title, ArrayList<?> items, Object selected) {
        SingleChoiceDialog frag = new SingleChoiceDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        String[] array = new String[items.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = items.get(i).toString();
        }
        args.putStringArray("names", array);
        args.putInt("selected", items.indexOf(selected));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (getTargetFragment() != null && getTargetFragment() instanceof YesNoDialogListener) {
            listener = (YesNoDialogListener) getTargetFragment();
        } else if (context instanceof YesNoDialogListener) {
            listener = (YesNoDialogListener) context;
        } else {
            Checks.failWithMessage(context, " must implement IDialogYesNoListenerCompat");
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancelled(SingleChoiceDialog.this);
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // selectedIndex is set before the listener runs, so a tap on the third row leaves 2 in it
        // for the callback.
        selectedIndex = which;
        dismiss();

        if (listener != null) {
            listener.onDateRangeConfirmed(SingleChoiceDialog.this);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString("title");
        final String[] names = getArguments().getStringArray("names");
        // Each dialog creation restarts from the preselected argument, not from the last tap.
        selectedIndex = getArguments().getInt("selected");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(names, selectedIndex, this)
                .setTitle(title);
        return builder.create();

    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Clearing the listener stops cancel and click callbacks from reaching a host the fragment
        // has left.
        listener = null;
    }
}
