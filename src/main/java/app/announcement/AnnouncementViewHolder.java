/*
 * Finds its three child views once, at construction, so binding a row only sets text and images on
 * references it already holds.
 */
package app.announcement;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import si.a1.blagajna.R;

/**
 * One announcement row: type icon, title and start date.
 */
public final class AnnouncementViewHolder extends BaseViewHolder {
    public final ImageView iconView;
    public final TextView titleView;
    public final TextView dateView;

    /**
     * findViewById returns null for an id that the inflated row layout lacks, and that field then
     * stays null.
     */
    public AnnouncementViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon);
        titleView = itemView.findViewById(R.id.title);
        dateView = itemView.findViewById(R.id.date);
    }
}
