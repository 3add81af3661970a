/*
 * Handles three unrelated clicks, chosen by mode. Mode 0 shows the new-user dialog from the users
 * screen, mode 1 toggles an invoice holder's message view between visible and gone, and any other
 * mode submits a background task for the next year to a row binder's executor.
 */
package app.fiscal3;

import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ScreenBackgroundTask;
import androidx.fragment.app.FragmentManager;

import app.bill.InvoiceViewHolder;
import app.lanbevel.ui.LanbeVelRowBinder;

import java.util.ArrayList;
import java.util.concurrent.Future;

import si.a1.blagajna.R;

/**
 * The mode decides how target is cast. Mode 0 expects a DrawableHelper holding a UsersFragment,
 * mode 1 an InvoiceViewHolder, and any other mode a LanbeVelRowBinder. A target of the wrong
 * type throws ClassCastException.
 */
public final class UsersClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public UsersClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // Relies on UsersFragment.onCreateView having stored the fragment in the helper;
                // before that the field is null and requireActivity throws NullPointerException.
                FragmentManager fragmentManager = ((UsersFragment) ((DrawableHelper) this.target).fragment).requireActivity().getSupportFragmentManager();
                new NewUserFragment().show(fragmentManager, "new_user_fragment");
                return;
            case 1:
                View messageView = ((InvoiceViewHolder) this.target).messageView;
                // Each click flips between VISIBLE and GONE. A view that is INVISIBLE is treated
                // like GONE and becomes visible.
                if (messageView.getVisibility() == View.VISIBLE) {
                    messageView.setVisibility(View.GONE);
                    return;
                } else {
                    messageView.setVisibility(View.VISIBLE);
                    return;
                }
            default:
                LanbeVelRowBinder lanbeVelRowBinder = (LanbeVelRowBinder) this.target;
                ArrayList arrayList = lanbeVelRowBinder.rows;
                ViewGroup viewGroup = (ViewGroup) lanbeVelRowBinder.rootView.findViewById(R.id.fiscal_counter_years_container);
                // If the root view has no years container, the click does nothing.
                if (viewGroup != null) {
                    // The year after the last listed one, or 2026 when none is listed yet
                    int i = !arrayList.isEmpty() ? ((Integer) arrayList.get(arrayList.size() - 1)).intValue() + 1 : 2026;
                    // Submission is skipped when the computed year is already in rows. For
                    // example, rows [2026, 2027] give 2028, which is submitted only if 2028 is
                    // absent.
                    if (!arrayList.contains(i)) {
                        Future future = lanbeVelRowBinder.executor.submit(new ScreenBackgroundTask(i, 3, lanbeVelRowBinder, viewGroup));
                        // The Future is kept in the binder's items list; rows itself is not
                        // changed here.
                        lanbeVelRowBinder.items.add(future);
                    }
                }
                return;
        }
    }
}
