package app.fenrator;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import app.holder.HolderItem;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * payload and index mean different things per constructor. The pairs are a dialog builder with theme,
 * bottom sheet with target state, image format with quality, or holders with an index. Each method
 * casts payload, so call only the method that matches the constructor.
 */
public final class DialogHolder implements AccessibilityViewCommand, ResourceTranscoder<Bitmap, byte[]> {

    public final Object payload;
    public final int index;

    /**
     * Type 3 gives a one-element list holding null, with index 1. Any other type gives JPEG at
     * quality 100.
     */
    public DialogHolder(int type) {
        switch (type) {
            case 3:
                this.index = 1;
                this.payload = Collections.singletonList(null);
                return;
            default:
                // JPEG encoding at quality 100
                this.payload = Bitmap.CompressFormat.JPEG;
                this.index = 100;
                return;
        }
    }

    public DialogHolder(Object a, int b) {
        this.payload = a;
        this.index = b;
    }

    public DialogHolder(ArrayList a) {
        this.index = 0;
        this.payload = a;
    }

    public DialogHolder(Context context) {
        this(context, 0);
    }

    /**
     * payload is appcompat's AlertDialog builder for the context with theme b (0: the context's
     * dialog theme); createDialog builds the dialog from it.
     */
    public DialogHolder(Context context, int b) {
        this.payload = new AlertDialog.Builder(context, b);
        this.index = b;
    }

    /**
     * The builder's dialog is cancelable and closes on outside touch, with no cancel or dismiss
     * listener unless one was set on the builder.
     */
    public AlertDialog createDialog() {
        return ((AlertDialog.Builder) this.payload).create();
    }

    /**
     * payload must be a BottomSheetBehavior, and index is the state to move to. The action is
     * always reported as handled.
     */
    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        ((BottomSheetBehavior) this.payload).setState(this.index);
        return true;
    }

    /**
     * options is not used. The bitmap is compressed before recycling; recycling first would leave
     * nothing to compress.
     */
    @Override
    public Resource<byte[]> transcode(Resource<Bitmap> resource, Options options) {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        resource.get().compress((Bitmap.CompressFormat) this.payload, this.index, bstream);
        resource.recycle();
        return new BytesResource(bstream.toByteArray());
    }

    /** The same encoding for the program's own image resources (PrinterSession's drawable transcoder). */
    public app.engine.Resource encodeBitmap(app.engine.Resource resource, app.codec.Options options) {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        ((Bitmap) resource.get()).compress((Bitmap.CompressFormat) this.payload, this.index, bstream);
        resource.recycle();
        final byte[] bytes = bstream.toByteArray();
        return new app.engine.Resource() {
            public Object get() {
                return bytes;
            }

            public void recycle() {
            }
        };
    }

    public DialogHolder(int index, HolderItem... holders) {
        this.index = index;
        this.payload = holders;
    }
}
