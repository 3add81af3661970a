/*
 * Builds a message dialog with a title, a message and one neutral OK button, taking both texts
 * from the arguments that newInstance stores. OK goes through DialogClickListener kind 0, which
 * calls onDateRangeConfirmed when the host context implements DateRangeListener.
 * ButtonColorListener mode 0 colors that button black.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import si.a1.blagajna.R;

/** Shows a simple message dialog view. */
public class MessageDialogFragment extends DialogFragment {
    /** The listener implemented by the host context, if any. */
    public DateRangeListener listener;

    /**
     * Creates a new MessageDialogFragment.
     *
     * @param title The dialog title.
     * @param msg The dialog message.
     */
    public static MessageDialogFragment newInstance(String title, String msg) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement DateRangeListener is allowed: the failed cast just
            // leaves listener null, and OK then only closes the dialog.
            listener = (DateRangeListener) context;
        } catch (ClassCastException e) {
            listener = null;
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String msg = getArguments().getString("msg");

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(msg).setTitle(title).setNeutralButton(R.string.dialog_ok,
                new DialogClickListener(this, 0));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new ButtonColorListener(dialog, 0));
        return dialog;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Clearing the listener on detach keeps a late click from being forwarded to a context the
        // fragment has left.
        listener = null;
    }
}
