/*
 * Swaps the password mask for a MaskedCharSequence over the source, showing each character as an
 * asterisk.
 */
package app.util;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public final class MaskingTransformation extends PasswordTransformationMethod {
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        MaskedCharSequence sequence = new MaskedCharSequence();
        sequence.source = source;

        return sequence;
    }
}
