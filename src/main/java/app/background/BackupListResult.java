/*
 * A plain holder that pairs an optional exception with an optional, untyped list of items.
 */
package app.background;

import androidx.annotation.Nullable;

import java.util.ArrayList;

public final class BackupListResult {
    public @Nullable
    Exception error;
    public @Nullable ArrayList items;
}
