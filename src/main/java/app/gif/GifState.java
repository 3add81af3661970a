package app.gif;

import java.nio.ByteBuffer;

/**
 * The shared state of an animated GIF: the loader holding the encoded data.
 */
public final class GifState {
    public final FrameLoader frameLoader = new FrameLoader();

    public static final class FrameLoader {
        public ByteBuffer data;
    }
}
