/*
 * Handles a long press on a scanned-item row by opening a yes/no dialog about deleting that scan.
 * It resolves the row's DocumentItem from the adapter's source list at the holder's current
 * position, reaches the hosting DocumentScanFragment through the adapter's fromKeys reference, and
 * records the item id on that fragment.
 */
package app.document.scan;

import android.content.Context;
import android.view.View;

import app.dialog.YesNoDialogFragment;

import eu.ralsaren.pantheonra.entity.DocumentItem;

import java.util.List;

import si.a1.blagajna.R;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final ItemListAdapter adapter;
    public final ImageViewHolder holder;

    @Override
    public final boolean onLongClick(View v) {
        int pos = holder.getAdapterPosition();
        if (pos == -1) {
            // Returning false leaves the long press unconsumed whenever no position, item,
            // fragment or context is available.
            return false;
        }
        DocumentItem item = null;
        ItemListAdapter adapter = this.adapter;
        List source = adapter.source;
        if (pos >= 0 && pos < source.size()) {
            item = (DocumentItem) source.get(pos);
        }
        if (item == null) {
            return false;
        }
        FragmentRef ref = (FragmentRef) adapter.fromKeys;
        if (ref == null) {
            return false;
        }
        DocumentScanFragment fragment = ref.fragment;
        Context context = fragment.getContext();
        if (context == null) {
            return false;
        }
        // The id is recorded before the dialog opens, and the dialog is linked to the fragment as
        // its target with request code 101.
        fragment.scannedItemId = item.id;

        String text = context.getString(R.string.label_scanned_document);
        String message = context.getString(R.string.label_delete_scanned_document);
        YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(text, message);
        dialog.setTargetFragment(fragment, 101);
        dialog.show(fragment.getParentFragmentManager(), "tag_DeleteScan");
        return true;
    }

    public ItemLongClickListener(ItemListAdapter adapter, ImageViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }
}
