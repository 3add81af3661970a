/*
 * Decodes an image at a smaller size when it is larger than the given bounds, after
 * ImageDecoderUtils.configureDecoder has set up the decoder.
 */
package app.util;

import android.graphics.ImageDecoder;

import app.image.ImageDecoderUtils;

/**
 * Scales the decoded image down to fit within the given width and height.
 *
 */
public final class ResizeHeaderListener implements ImageDecoder.OnHeaderDecodedListener {

    public final int width;
    public final int height;

    public ResizeHeaderListener(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {

        ImageDecoderUtils.configureDecoder(decoder);

        // Set target size
        int w = info.getSize().getWidth();
        int h = info.getSize().getHeight();

        // Example: bounds 800x600 and a 4000x2000 image give min(0.2, 0.3) = 0.2, so the target is
        // 800x400; a scale of 1 or more keeps the size as decoded.
        float scale = Math.min(width / (float) w, height / (float) h);

        if (scale < 1)
            decoder.setTargetSize(Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)));
    }
}
