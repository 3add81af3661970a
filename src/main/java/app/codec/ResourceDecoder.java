/*
 * Contract that reports whether a source can be handled under the given options, then decodes it
 * at a target width and height, possibly to null.
 */
package app.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.engine.Resource;

import java.io.IOException;

public interface ResourceDecoder {
    boolean handles(@NonNull Object source, @NonNull Options options);

    @Nullable
    Resource decode(@NonNull Object source, int width, int height, @NonNull Options options) throws IOException;
}
