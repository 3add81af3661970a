package app.gif;

import android.graphics.drawable.Drawable;

/**
 * An animated GIF drawable; its constant state holds the GIF's data.
 */
public abstract class DrawableWrapper extends Drawable {
    public final Holder drawable = new Holder();

    public static final class Holder {
        public GifState state;
    }
}
