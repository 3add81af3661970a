/*
 * A view saved state that appends two ints after the parent state. writeToParcel and the Parcel
 * constructor must keep the same order: parent state, then firstValue, then secondValue.
 */
package app.dialog;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.NonNull;

import app.holder.ParcelableCreator;

public final class DialogSavedState extends View.BaseSavedState
{
	/**
	 * Parcelable rebuilds instances through this static field, which must be named CREATOR.
	 */
	public static final Parcelable.Creator<DialogSavedState> CREATOR = new ParcelableCreator(8);

	public final int firstValue;

	public final int secondValue;

	public DialogSavedState(Parcelable superState, int firstValue, int secondValue)
	{
		super(superState);

		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}

	public DialogSavedState(Parcel in)
	{
		super(in);

		// Read order must mirror writeToParcel exactly, or the values swap or shift.
		firstValue = in.readInt();
		secondValue = in.readInt();
	}

	@Override
	public final void writeToParcel(@NonNull Parcel out, int flags)
	{
		super.writeToParcel(out, flags);

		out.writeInt(firstValue);
		out.writeInt(secondValue);
	}
}
