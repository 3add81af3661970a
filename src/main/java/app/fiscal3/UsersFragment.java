/*
 * Shows the user entities that are children of the current user, with a button that opens
 * NewUserFragment and with help and close buttons handled by ClickHandler. onCreateView puts the
 * view, the list, the RecyclerView and the ListAdapter2 into a DrawableHelper, so
 * UsersClickListener and newUserCreated can reach them later. The fragment is registered on the
 * EventBus only between onStart and onStop, so a UserCreatedEvent posted while it is stopped does
 * not reach newUserCreated.
 */
package app.fiscal3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.FiscalConfig;
import app.printer.CommandBuilder;
import app.print.PrinterSession;
import app.protocol.DiffHelper;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.User;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

public class UsersFragment extends Fragment {
    /**
     * Both statics are initialised once, when the class loads; helpText needs
     * PantheonRAApplication.instance to be set by then.
     */
    public static final CommandBuilder cachedSettings = FiscalConfig.createFiscalConnection();
    public static final String helpText = PantheonRAApplication.instance.getString(R.string.help_masterdata_users);

    public final String[] stateNames;
    public final DrawableHelper usersHolder;
    public final CloudUtil usersHelper;

    public UsersFragment() {
        usersHolder = new DrawableHelper();
        usersHelper = CloudUtil.getInstance();
        // Only the first name is used, as the tag passed to CloudUtil.showOnlyTag in onCreateView.
        stateNames = new String[]{"state1", "state2"};
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newUserCreated(UserCreatedEvent event) {
        DrawableHelper helper = usersHolder;
        // Needs onCreateView to have run, since users and adapter are set only there. The list is
        // cleared and refilled in place because the same ArrayList was handed to ListAdapter2.
        ArrayList list = (ArrayList) helper.users;
        Entity entity = PrinterSession.getOrLoadUser();
        list.clear();
        list.addAll(User.queryAvailableAsChildren(entity.id));
        ListAdapter2 adapter = (ListAdapter2) helper.adapter;
        DiffHelper.applyDiff(adapter, adapter.items, (List) adapter.data, new CloudUtil(0));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fenlefen_users, container, false);
        DrawableHelper helper = usersHolder;
        helper.view = view;

        // UsersClickListener mode 0 reads this field back to reach the activity's fragment
        // manager.
        helper.fragment = this;
        helper.activity = getActivity();
        Entity users = PrinterSession.getOrLoadUser();
        helper.users = new ArrayList(User.queryAvailableAsChildren(users.id));
        RecyclerView recyclerView = (RecyclerView) ((View) helper.view).findViewById(R.id.users_list);
        helper.recyclerView = recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager((FragmentActivity) helper.activity));
        ListAdapter2 adapter = new ListAdapter2(LayoutInflater.from((FragmentActivity) helper.activity), (ArrayList) helper.users, 0);
        helper.adapter = adapter;
        ((RecyclerView) helper.recyclerView).setAdapter(adapter);
        ((View) helper.view).findViewById(R.id.buttonNew).setOnClickListener(new UsersClickListener(helper, 0));

        CloudUtil.showOnlyTag((ViewGroup) view, this.stateNames[0]);

        view.findViewById(R.id.fiscallwizz_help_link).setOnClickListener(new ClickHandler(this, 0));
        view.findViewById(R.id.closeButton).setOnClickListener(new ClickHandler(this, 1));
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, because EventBus rejects registering
        // the same subscriber twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
