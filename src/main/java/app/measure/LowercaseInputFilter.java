/*
 * Lowercases text typed into a field: filter returns the whole source lowercased as a plain
 * String, which drops any spans.
 */
package app.measure;

import android.text.InputFilter;
import android.text.Spanned;

public final class LowercaseInputFilter extends InputFilter.AllCaps {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return String.valueOf(source).toLowerCase();
    }
}
