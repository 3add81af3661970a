/*
 * Dialog for adding a user. It wires the cancel and add buttons to ReturnItemsAdapter kinds 0 and
 * 1 and loads the current user from PrinterSession. While the dialog is resumed, an
 * UppercaseWatcher on the code field maps typed characters through a type-1 CloudUtil; the watcher
 * is detached on pause and a new one is attached on each resume.
 */
package app.fiscal3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.print.PrinterSession;
import app.util.UppercaseWatcher;

import eu.ralsaren.pantheonra.entity.User;

import si.a1.blagajna.R;

public class NewUserFragment extends DialogFragment {
    public User user;
    public final CloudUtil cloudUtil;
    public UppercaseWatcher pinHandler;

    public NewUserFragment() {
        this.cloudUtil = new CloudUtil(1);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        final View view = layoutInflater.inflate(R.layout.fragment_fenlefen_new_user, viewGroup);
        getDialog().setTitle(getString(R.string.title_add_new_user));
        view.findViewById(R.id.btnCancel).setOnClickListener(new ReturnItemsAdapter(this, 0));
        view.findViewById(R.id.btnAdd).setOnClickListener(new ReturnItemsAdapter(this, 1));
        this.user = PrinterSession.getOrLoadUser();
        return view;
    }

    @Override
    public final void onPause() {
        super.onPause();
        UppercaseWatcher uppercaseWatcher = this.pinHandler;
        if (uppercaseWatcher != null) {
            uppercaseWatcher.detach();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.pinHandler = UppercaseWatcher.attach((EditText) getView().findViewById(R.id.code), this.cloudUtil);
    }

}
