package partners;

import androidx.room.SelectionState;

import app.asynctask.ErrorCallback;
import app.asynctask.ResultCallback;
import app.dialog.SingleChoiceDialog;
import app.partner.PartnerDetailFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import si.a1.blagajna.R;

/**
 * Callback for a partner lookup. A single match is applied directly,
 * several matches are offered to the user for selection.
 */
public final class PartnerSelectionCallback implements ResultCallback, ErrorCallback {
    public final SelectionState holder;

    public PartnerSelectionCallback(SelectionState task) {
        holder = task;
    }

    @Override
    public void onError(Exception t) {
        SelectionState.clearRequest(holder);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResult(Object result) {
        // This runs first on both the result and the error path, so it happens even when the UI
        // update below is skipped.
        SelectionState.clearRequest(holder);

        WeakReference<PartnerPickerListener> ref = (WeakReference<PartnerPickerListener>) holder.second;

        // only update UI if fragment still exists
        if (ref == null || ref.get() == null || result == null) {
            return;
        }

        // only if the fragment is still attached
        PartnerDetailFragment f = (PartnerDetailFragment) ref.get();
        if (!f.isAdded()) {
            return;
        }
        PartnerList items = (PartnerList) result;

        // no matches, nothing to select
        if (items.size() == 0) {
            f.selectionPending = false;
            return;
        }

        // single result select automatically
        if (items.size() == 1) {
            f.applyRegistryResult((PartnerAddress) items.get(0));
            // The pending flag is cleared only when there is a single match. With several matches
            // it stays set while the dialog is open.
            f.selectionPending = false;
            return;
        }

        // copy the results into the list the dialog chooses from
        ArrayList<Object> objects = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            objects.add(items.get(i));
        }

        // The dialog's options are also kept in the fragment's storage, in the same order as
        // shown.
        f.getStorage().items = (ArrayList) objects;


        SingleChoiceDialog dialog = SingleChoiceDialog.newInstance(
                f.getActivity().getString(R.string.label_choose_partner),
                objects,
                objects.get(0)
        );
        // Request code 101 identifies this selection when the dialog reports back to its target
        // fragment.
        dialog.setTargetFragment(f, 101);
        dialog.show(f.getParentFragmentManager(), "tag_partner_selection");
    }
}
