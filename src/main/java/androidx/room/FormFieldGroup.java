package androidx.room;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.MultiTextWatcher;

/**
 * A group of form fields (CompanyUnitForm): while enabled is set, a text change in any of them is passed
 * on through MultiTextWatcher kind 0 to the listener, so the form can update its menu.
 */
public final class FormFieldGroup {
    public boolean enabled;
    public Object listener;

    public void addFields(ViewGroup root, int... ids) {
        for (int id : ids) {
            View view = root.findViewById(id);
            if (view instanceof TextView) {
                ((TextView) view).addTextChangedListener(new MultiTextWatcher(this, 0));
            }
        }
    }
}
