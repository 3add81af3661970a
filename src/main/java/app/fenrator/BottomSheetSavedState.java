/*
 * Saved state for a bottom sheet: its state, peek height and three flags. These are either copied
 * from a live behavior or read back from a Parcel. writeToParcel and the Parcel constructor must
 * handle the fields in the same order, with booleans stored as int 1 or 0.
 */
package app.fenrator;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import app.holder.ParcelableCreator;
import app.state.ParcelSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class BottomSheetSavedState extends ParcelSavedState {
    public static final Parcelable.Creator<BottomSheetSavedState> CREATOR = new ParcelableCreator(2);
    public final int state;
    public final int peekHeight;
    public final boolean fitToContents;
    public final boolean hideable;
    public final boolean skipCollapsed;

    /**
     * The read order must match writeToParcel exactly. Only the value 1 reads as true; any other
     * int becomes false.
     */
    public BottomSheetSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        this.state = source.readInt();
        this.peekHeight = source.readInt();
        this.fitToContents = source.readInt() == 1;
        this.hideable = source.readInt() == 1;
        this.skipCollapsed = source.readInt() == 1;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.state);
        parcel.writeInt(this.peekHeight);
        parcel.writeInt(this.fitToContents ? 1 : 0);
        parcel.writeInt(this.hideable ? 1 : 0);
        parcel.writeInt(this.skipCollapsed ? 1 : 0);
    }

    /**
     * Snapshots the behavior's current values with an empty parent state, so no superclass view
     * state is carried along.
     */
    public BottomSheetSavedState(BottomSheetBehavior source) {
        super(AbsSavedState.EMPTY_STATE);
        this.state = source.state;
        this.peekHeight = source.peekHeight;
        this.fitToContents = source.fitToContents;
        this.hideable = source.hideable;
        this.skipCollapsed = source.skipCollapsed;
    }
}
