package androidx.emoji2.text;

import android.graphics.Paint;

/**
 * Tells whether the paint can draw a sequence as one glyph.
 */
public final class PaintGlyphChecker {
    public static final ThreadLocal builderCache = new ThreadLocal();
    public final Paint paint = new Paint();
}
