/*
 * Contract for reading an image's type and its orientation from the image header. Each read works
 * from either an InputStream or a ByteBuffer, and orientation reads also receive an ArrayPool.
 */
package app.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.holder.ArrayPool;

import com.bumptech.glide.load.ImageHeaderParser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public interface HeaderParser {
    @Nullable
    ImageHeaderParser.ImageType getType(@NonNull InputStream is);

    @Nullable
    ImageHeaderParser.ImageType getType(@NonNull ByteBuffer byteBuffer);

    int getOrientation(@NonNull InputStream is, @NonNull ArrayPool arrayPool);

    int getOrientation(@NonNull ByteBuffer byteBuffer, @NonNull ArrayPool arrayPool);
}
