/*
 * Row holder whose single ImageView is both the row's root view and the image it shows.
 */
package app.document.scan;

import app.holder.BaseViewHolder;

import android.widget.ImageView;

public final class ImageViewHolder extends BaseViewHolder {
    public final ImageView imageView;

    public ImageViewHolder(ImageView imageView) {
        super(imageView);
        this.imageView = imageView;
    }

}
