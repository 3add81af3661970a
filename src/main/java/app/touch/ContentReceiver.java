/*
 * Writes the text of clipboard-style content into a TextView's editable text. A flag bit chooses
 * between plain and styled text. Payloads from source 2 are handed back untouched. For any other
 * payload, each item whose text is non-null is written into the field.
 */
package app.touch;

import app.compat.ContentData;
import app.compat.ReceivedContent;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public final class ContentReceiver {

    /**
     * Inserts the clip items of the payload into the text view, the first one in place of the
     * current selection and the others after it on new lines, and returns null. A payload from
     * source 2 is returned as it is.
     */
    public static ReceivedContent onReceive(View view, ReceivedContent payload) {
        if (Log.isLoggable("ReceiveContent", Log.DEBUG)) {
            Log.d("ReceiveContent", "onReceive: " + payload);
        }
        ContentData wrapped = payload.data;
        // Returned before anything is read from the view, so the text stays unchanged.
        if (wrapped.getSource() == 2) {
            return payload;
        }
        ClipData clip = wrapped.getClip();
        int flags = wrapped.getFlags();
        // The view must be a TextView whose text is an Editable, or these casts fail.
        TextView tv = (TextView) view;
        Editable editable = (Editable) tv.getText();
        Context context = tv.getContext();
        boolean didFirst = false;
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            // Flag bit 1 selects plain text: coerceToText is used and any Spanned result is turned
            // into a String, which drops its styling.
            if ((flags & 1) != 0) {            // convert to plain text
                CharSequence text = item.coerceToText(context);
                CharSequence itemText = text instanceof Spanned ? text.toString() : text;
                if (itemText != null) {
                    if (!didFirst) {
                        int start = Selection.getSelectionStart(editable);
                        int end = Selection.getSelectionEnd(editable);
                        // min and max put a reversed selection in order and raise -1 (no
                        // selection) to 0. Example: start 5 and end 2 replace the range 2 to 5,
                        // while no selection inserts at offset 0.
                        int min = Math.max(0, Math.min(start, end));
                        int max = Math.max(0, Math.max(start, end));
                        // Only the first item replaces the selection; didFirst then sends every
                        // later item to the branch below.
                        Selection.setSelection(editable, max);
                        editable.replace(min, max, itemText);
                        didFirst = true;
                    } else {
                        // Each later item is written at the selection end with a newline before
                        // it.
                        editable.insert(Selection.getSelectionEnd(editable), "\n");
                        editable.insert(Selection.getSelectionEnd(editable), itemText);
                    }
                }
            } else {
                // Without flag bit 1, coerceToStyledText is used and the item keeps its styling.
                CharSequence text = item.coerceToStyledText(context);
                if (text != null) {
                    if (!didFirst) {
                        int start = Selection.getSelectionStart(editable);
                        int end = Selection.getSelectionEnd(editable);
                        int min = Math.max(0, Math.min(start, end));
                        int max = Math.max(0, Math.max(start, end));
                        Selection.setSelection(editable, max);
                        editable.replace(min, max, text);
                        didFirst = true;
                    } else {
                        editable.insert(Selection.getSelectionEnd(editable), "\n");
                        editable.insert(Selection.getSelectionEnd(editable), text);
                    }
                }
            }
        }
        return null;
    }

}
