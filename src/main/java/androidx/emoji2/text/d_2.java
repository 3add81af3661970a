package androidx.emoji2.text;

import android.graphics.Paint;

/**
 * Tells whether the paint can draw a sequence as one glyph.
 */
public final class d_2 {
    public static final ThreadLocal b = new ThreadLocal();
    public final Paint a = new Paint();
}
