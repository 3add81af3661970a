/*
 * Contract for writing a data object to a file, returning whether it succeeded.
 */
package app.codec;

import androidx.annotation.NonNull;

import java.io.File;

public interface FileEncoder {
    boolean encode(@NonNull Object data, @NonNull File file, @NonNull Options options);
}
