/*
 * A file encoder that also chooses an encode strategy from options.
 */
package app.codec;

import androidx.annotation.NonNull;

public interface ResourceEncoder extends FileEncoder {
    int getEncodeStrategy(@NonNull Options options);
}
