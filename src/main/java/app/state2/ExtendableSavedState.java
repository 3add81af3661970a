/*
 * A saved-state Parcelable that carries a map of string keys to Bundles next to the state written
 * by its superclass. writeToParcel writes the entry count, then a key array, then a Bundle array.
 * The Parcel constructor reads them back in that same order and pairs them by index, so the two
 * methods must change together.
 */
package app.state2;

import app.collections2.SimpleArrayMap;
import app.customview.SavedStateBase;
import app.holder.ParcelableCreator;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ExtendableSavedState extends SavedStateBase {
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new ParcelableCreator(7);
    public final SimpleArrayMap states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        this.states = new SimpleArrayMap(0);
    }

    public ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        // The count read first sizes both arrays, which must match what writeToParcel wrote. For
        // example, a count of 2 followed by ["a","b"] and [A,B] restores a→A and b→B.
        int size = source.readInt();
        String[] keys = new String[size];
        source.readStringArray(keys);
        Bundle[] states = new Bundle[size];
        source.readTypedArray(states, Bundle.CREATOR);
        this.states = new SimpleArrayMap(size);
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], states[i]);
        }
    }

    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states + "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        SimpleArrayMap states = this.states;
        // Entries are copied by index, so keyAt(i) and valueAt(i) always belong to the same pair.
        int size = states.mSize;
        dest.writeInt(size);
        String[] keys = new String[size];
        Bundle[] bundles = new Bundle[size];
        for (int i = 0; i < size; i++) {
            keys[i] = (String) states.keyAt(i);
            bundles[i] = (Bundle) states.valueAt(i);
        }
        dest.writeStringArray(keys);
        dest.writeTypedArray(bundles, 0);
    }
}
