/*
 * Abstract base for a fragment that shows and edits one entity of type T. Subclasses supply field
 * binding, validation and the rights checks. At attach time the host activity is taken as the
 * DetailListener and also supplies the first entity. The Save menu item runs prepareUndo, which
 * validates; saveEntity then copies the form into the entity, commits it and returns an UndoToken.
 * Cancel redraws the form from the unchanged entity and tells the listener. The nested
 * PartnerLogListFragment only adds a static helper that clears log lists from a fragment manager.
 */
package app.detail;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.checks.Checks;
import app.navigation.ViewStateFragment;
import app.undo.DetailListener;
import app.undo.UndoToken;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.monitor.Log;

import si.a1.blagajna.R;

/**
 * Base fragment that shows and edits a single entity.
 */
public abstract class DetailFragment<T extends Entity> extends ViewStateFragment {

    /**
     * Set from the host in onAttach or through setEntity. The form holds edits until applyFields
     * writes them here during saveEntity.
     */
    public T entity;
    /**
     * The host activity while attached; null after onDetach.
     */
    public DetailListener listener;

    public abstract boolean isEditable();

    public abstract boolean isValid();

    public abstract boolean hasWriteRights();

    public abstract String getIdKey();

    public abstract void applyFields(@NonNull Entity entity, View rootView);

    public abstract void showEntity(Entity entity, View rootView);

    @CallSuper
    public UndoToken saveEntity() {
        if (this.entity == null) {
            return null;
        }
        if (this.hasWriteRights()) {
            final UndoToken undoToken = new UndoToken(this.entity, true, false);
            this.applyFields(this.entity, getView());
            this.entity.saveAndCommit();
            // After saveAndCommit the id is stored under the subclass key, so a newly inserted
            // entity's id also ends up in the token.
            undoToken.undoValues.putLong(this.getIdKey(), this.entity.id);

            if (listener != null) {
                this.listener.onItemStored(this.entity);
            }

            return undoToken;
        }
        ViewUtil.showShortToastResourceId(R.string.error_insufficient_rights);
        return new UndoToken(null, false, true);
    }

    /**
     * Compares by reference, so an equal but different instance is still taken. forceUpdate
     * redraws the same instance, for example after it changed in place. With updateInfo false, or
     * no view yet, only the field changes. The cast is unchecked, so a wrong entity type fails
     * only later, where T is used.
     */
    public final void setEntity(Entity entity, boolean updateInfo, boolean forceUpdate) {
        if ((this.entity != entity) || forceUpdate) {
            this.entity = (T) entity;
            if (updateInfo) {
                final View rootView = getView();
                if (rootView != null) {
                    showEntity(this.entity, rootView);
                }
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // This makes sure that the container activity has implemented the callback
            // interface.
            this.listener = (DetailListener) context;
            // If the context is not a DetailListener, the cast throws before the entity is read.
            // The listener and entity then stay as they were, and Checks.checkImplements handles
            // the context.
            this.entity = (T) this.listener.getEntity();
        } catch (ClassCastException e) {
            Checks.checkImplements(context, " must implement IMdListener");
        }
    }

    @Override @CallSuper
    public void onCreate(Bundle b) {
        Log.log(3, "DetailFragment", "onCreate");
        super.onCreate(b);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override @CallSuper
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater mi) {
        // getCallingActivity is null unless the activity was started for a result. In that case
        // the activity's own items are removed, leaving only Save and Cancel when rights allow.
        if (getActivity().getCallingActivity() == null) {
            menu.clear();
        }
        if (hasWriteRights()) {
            ViewUtil.addSaveCancelMenu(menu);
        }
    }

    @Override @CallSuper
    public void onDetach() {
        super.onDetach();
        // Reset the active callbacks interface to null as the fragment is no longer attached
        this.listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Hides the soft keyboard before saving or canceling, so it does not stay over the toast
        // or the next screen.
        if (getActivity().getCurrentFocus() != null) {
            if (getActivity().getCurrentFocus() instanceof EditText) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
                //noinspection ConstantConditions
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        switch (item.getItemId()) {
            // Item 2 saves. The toast appears only when a save really happened, not when the
            // fragment is read-only, invalid or lacks rights.
            case 2: {
                final UndoToken undoToken = prepareUndo();
                if (undoToken != null && undoToken.saved) {
                    Toast.makeText(getActivity(), getString(R.string.toast_stored_prefix) + this.entity, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case 3: {
                // Redrawing from the entity drops unsaved edits, since only applyFields during a
                // save changes the entity.
                if (this.isEditable()) {
                    this.showEntity(this.entity, getView());
                }
                Toast.makeText(getActivity(), getString(R.string.toast_canceled_prefix) + this.entity, Toast.LENGTH_LONG).show();
                this.listener.onItemCanceled(this.entity);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @CallSuper @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("t", true);
        super.onSaveInstanceState(outState);
    }

    /**
     * A list of a partner's log entries, shown beside the partner's detail.
     */
    public static class PartnerLogListFragment extends Fragment {
        /** Removes every log list that the fragment manager holds. */
        public static void removeAllLogFragment(FragmentManager fragmentManager) {
            // commitAllowingStateLoss lets the removal run even after the activity saved its
            // state. The removal can then be lost if that saved state is restored.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof PartnerLogListFragment) {
                    transaction.remove(fragment);
                }
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Outcomes: a read-only fragment gives saved false and failed false. An invalid form gives
     * failed true without touching the entity. Otherwise saveEntity decides.
     */
    public final UndoToken prepareUndo() {
        if (this.isEditable()) {
            if (this.isValid()) {
                return this.saveEntity();
            } else {
                return new UndoToken(null, false, true);
            }
        } else {
            return new UndoToken(null, false, false);
        }
    }
}
