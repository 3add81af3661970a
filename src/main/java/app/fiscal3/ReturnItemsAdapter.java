package app.fiscal3;

import android.view.View;
import android.widget.EditText;

import eu.ralsaren.pantheonra.entity.User;

import org.greenrobot.eventbus.EventBus;

import si.a1.blagajna.R;

/**
 * The buttons of NewUserFragment: kind 0 cancels; kind 1 saves a user under the typed code as a
 * child of the signed-in user, tells the user list (UserCreatedEvent) and closes the dialog.
 */
public final class ReturnItemsAdapter implements View.OnClickListener {
    public final NewUserFragment fragment;
    public final int kind;

    public ReturnItemsAdapter(NewUserFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 1) {
            User user = new User();
            user.code = ((EditText) fragment.getView().findViewById(R.id.code)).getText().toString();
            user.display_name = user.code;
            user.save();
            fragment.user.saveUserRelation(user.id);
            EventBus.getDefault().post(new UserCreatedEvent());
        }
        fragment.dismiss();
    }
}
