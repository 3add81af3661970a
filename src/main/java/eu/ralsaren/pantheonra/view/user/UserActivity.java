/*
 * Lists users in the shared entity list-and-detail screen and provides the hooks the base activity
 * calls: the "user_id" extra key, the adapter, the detail fragment, loading by id, creating a
 * blank user and scanner search. Selection and pending-action calls go to the adapter built in
 * setupList, while the base class owns the entities list. isModuleEnabled needs both the user
 * permission and the "is_master_device" flag, and the options menu hides one item while the device
 * is offline.
 */
package eu.ralsaren.pantheonra.view.user;

import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.QueryHelpers;

import app.detail.BaseEntityActivity;
import app.detail.DetailFragment;
import app.detail.EntityAdapter;
import app.detail.EntityClickListener;
import app.orders.ConfigurableListAdapter;
import app.print.PrinterSession;
import app.ui.settings.UserDetailFragment;
import app.util.AppUtils;
import app.util.FormatUtils;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.User;

import licensing.SecurityArea;

import registry.WizardLoader;

public class UserActivity extends BaseEntityActivity
        implements EntityClickListener {

    public EntityAdapter adapter;

    @Override
    public final String getIdExtraKey() { return "user_id"; }

    @Override
    public final void onEntityClick(int index, Entity entity) {
        User r = (User) entity;
        selectEntityAt(index);
    }

    @Override
    public final boolean isModuleEnabled() {
        return PrinterSession.hasPermission2(SecurityArea.USER) && QueryHelpers.H("is_master_device");
    }

    @Override
    public final SecurityArea getSecurityArea() { return SecurityArea.USER; }

    @Override
    public final void setupList(RecyclerView rv) {
        // Taps return through onEntityClick, which selects the tapped index in the base class.
        adapter = new EntityAdapter(entities, this, null);
        rv.setAdapter(adapter);
        rv.setItemAnimator(null);
        ConfigurableListAdapter.addDivider(rv);
    }

    @Override
    public final void selectPosition(int pos) {
        // Skipped while the adapter is still null, before setupList.
        if (adapter != null) adapter.setSelectedPosition(pos);
    }

    @Override
    public final void clearPendingAction() {
        if (adapter != null) adapter.postAction(null);
    }

    @Override
    public final Entity loadEntity(Long id) {
        // Unboxing a null id throws NullPointerException.
        return User.get(id.longValue());
    }

    @Override
    public final void searchEntities(String scanned) {
        new WizardLoader(this, this, 4).executeOnIoPool(new String[]{scanned});
    }

    @Override
    public final DetailFragment getDetailFragment(boolean create) {
        // An existing fragment with this tag is reused; with create false and none present the
        // result is null.
        UserDetailFragment f = (UserDetailFragment) getSupportFragmentManager().findFragmentByTag("detail_fragment");
        if (f == null && create) {
            f = new UserDetailFragment();
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.add(si.a1.blagajna.R.id.detail_container, f, "detail_fragment");
            // The commit is scheduled, not immediate, so the returned fragment is not yet
            // attached.
            tx.commit();
        }
        return f;
    }

    @Override
    public final Entity createEntity() {
        User r = new User();
        // New users start active, with a fresh uid and the domain name read from the value stored
        // under "site_ref".
        r.user_uid = FormatUtils.generateUid();
        r.domain_name = QueryHelpers.W("site_ref");
        r.is_active = true;
        return r;
    }

    @Override
    public final void onEntityChanged(Object entity) {
        User r = (User) entity;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The base menu is built first so the item with id 1 exists to be looked up; the null
        // check covers a menu without it.
        super.onCreateOptionsMenu(menu);

        // Visibility is decided only when the menu is created, so it does not follow later
        // connectivity changes unless the menu is rebuilt.
        if (!AppUtils.isNetworkOnline()) {
            MenuItem mi = menu.findItem(1);
            if (mi != null) mi.setVisible(false);
        }
        return true;
    }

}
