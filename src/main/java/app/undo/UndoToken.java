/*
 * Parcelable result of a detail save attempt. It holds flags for saved and failed, whether the
 * entity was new, and a Bundle of the entity's values written when the token was made.
 * writeToParcel and CREATOR use the same order: three ints, then the bundle.
 */
package app.undo;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.monitor.Log;

public final class UndoToken implements Parcelable {

    public boolean saved;
    public boolean failed;
    /**
     * True only when an entity was given and its id was null, so an insert can be told apart from
     * an update.
     */
    public boolean isNew;
    /**
     * Null only for tokens made by the no-argument constructor, until CREATOR fills it.
     */
    public Bundle undoValues;
    public static final Creator<UndoToken> CREATOR = new Creator<UndoToken>() {
        @Override
        public UndoToken createFromParcel(Parcel in) {
            // Same order as writeToParcel: three flags, then the bundle.
            UndoToken token = new UndoToken();
            token.saved = in.readInt() != 0;
            token.failed = in.readInt() != 0;
            token.isNew = in.readInt() != 0;
            token.undoValues = in.readParcelable(Bundle.class.getClassLoader());
            return token;
        }

        @Override
        public UndoToken[] newArray(int size) {
            return new UndoToken[size];
        }
    };

    public UndoToken() {
    }

    /**
     * A null entity gives an empty bundle and isNew false, as in the failure tokens DetailFragment
     * creates.
     */
    public UndoToken(@Nullable Entity entity, boolean saved, boolean failed) {
        this.saved = saved;
        this.failed = failed;
        this.isNew = (entity != null) && (entity.id == null);
        Bundle bundle = new Bundle();
        this.undoValues = bundle;
        if (entity != null) {
            entity.putToBundle(bundle, true);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(this.saved ? 1 : 0);
        dest.writeInt(this.failed ? 1 : 0);
        dest.writeInt(this.isNew ? 1 : 0);
        try {
            Bundle values = this.undoValues;
            // A null bundle is written as an empty one, so the reading side gets an empty Bundle
            // rather than null.
            dest.writeParcelable((values != null) ? values : new Bundle(), flags);
        } catch (RuntimeException e) {
            Log.warnWithException("UndoToken", "Failed to parcel undo values, saving empty bundle", e);
            dest.writeParcelable(new Bundle(), flags);
        }
    }
}
