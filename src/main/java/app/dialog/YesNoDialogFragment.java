/*
 * Shows a yes/no AlertDialog and forwards the outcome to a YesNoDialogListener resolved in
 * onAttach. Through YesNoButtonListener, the positive button goes to onDateRangeConfirmed and the
 * negative button to onNegative, while a cancel goes to onCancelled. Button labels default to OK
 * and Cancel unless positiveText or negativeText are set, and they survive recreation through the
 * saved state.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import si.a1.blagajna.R;

/** Shows a simple yes/no dialog view. */
public class YesNoDialogFragment extends DialogFragment {
    /** The yes/no dialog listener found for this dialog. */
    public YesNoDialogListener listener;

    /** The positive response text. */
    public String positiveText;

    /** The negative response text. */
    public String negativeText;

    /**
     * Creates a new YesNoDialogFragment.
     *
     * @param title The dialog title.
     * @param msg The dialog message.
     */
    public static YesNoDialogFragment newInstance(String title, String msg) {
        YesNoDialogFragment fragment = new YesNoDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        Fragment target = getTargetFragment();
        Fragment parentFragment = this.getParentFragment();
        FragmentManager fragmentManager = this.getParentFragmentManager();
        // Prefer the host activity over the given context
        Context uiContext =
                (getActivity() != null) ? getActivity() : context;

        YesNoDialogListener candidate = null;
        YesNoDialogListener chosen = null;
        // The search order is the target fragment, then the nearest listener in the parent
        // fragment chain, then the host activity, then a lone listener fragment in the parent
        // FragmentManager.
        if (target instanceof YesNoDialogListener) {
            candidate = (YesNoDialogListener) target;
        } else {
            Fragment p = parentFragment;
            while (p != null) {
                if (p instanceof YesNoDialogListener) {
                    candidate = (YesNoDialogListener) p;
                    break;
                }
                p = p.getParentFragment();
            }
        }
        if (candidate != null) {
            chosen = candidate;
        } else if (uiContext instanceof YesNoDialogListener) {
            chosen = (YesNoDialogListener) uiContext;
        } else if (fragmentManager != null) {
            // Fallback: exactly one added, attached fragment in this manager implements the interface.
            for (Fragment f : fragmentManager.getFragments()) {
                if (f == null || !f.isAdded() || f.isDetached()) continue;
                if (f instanceof YesNoDialogListener) {
                    YesNoDialogListener li = (YesNoDialogListener) f;
                    // A second match makes the choice ambiguous: with two listener fragments,
                    // chosen is reset to null and the exception below is thrown.
                    if (chosen != null) { // more than one → ambiguous
                        chosen = null;
                        break;
                    }
                    chosen = li;
                }
            }
        }

        listener = chosen;
        if (listener == null) {
            // Unlike MessageDialogFragment, this dialog cannot work without a listener, so
            // attaching fails with ClassCastException.
            throw new ClassCastException(context + " must provide IDialogYesNoListenerCompat " +
                    "(activity, setTargetFragment(), or a single listener fragment in the same FragmentManager)");
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // A cancel, such as a back press or a touch outside, does not pass through either button
        // listener, so it is reported here.
        if (listener != null) {
            listener.onCancelled(this);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Custom labels must be assigned to positiveText and negativeText before the dialog is
            // created. On recreation, the saved labels replace them.
            this.positiveText = savedInstanceState.getString("positive");
            this.negativeText = savedInstanceState.getString("negative");
        }

        String title = getArguments().getString("title");
        String msg = getArguments().getString("msg");

        if (positiveText == null) {
            positiveText = getString(R.string.dialog_ok);
        }
        if (negativeText == null) {
            negativeText = getString(R.string.dialog_cancel);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(msg)
                .setPositiveButton(positiveText, new YesNoButtonListener(this, 0))
                .setNegativeButton(negativeText, new YesNoButtonListener(this, 1));

        AlertDialog dialog = builder.create();
        // Mode 1 colors the positive and negative buttons, checking each one for null.
        dialog.setOnShowListener(new ButtonColorListener(dialog, 1));
        return dialog;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // With the listener cleared, a late cancel is ignored, and YesNoButtonListener skips its
        // callback as well.
        listener = null;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putString("positive", positiveText);
        outState.putString("negative", negativeText);
        super.onSaveInstanceState(outState);
    }
}
