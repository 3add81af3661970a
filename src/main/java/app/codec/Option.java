/*
 * A named option that carries a default value and a Key2 that writes the option into a cache-key
 * digest. Equality and hash use only the key string, so two options with the same key count as one
 * entry in an Options map, even when their defaults or updaters differ.
 */
package app.codec;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bluetooth.PrinterCommands;
import app.holder.ErrorReporter;
import app.text.StringUtils;

public final class Option {
    public static final PrinterCommands DEFAULT_UPDATER = new PrinterCommands(6);
    public final Object defaultValue;
    /**
     * Filled in lazily by Options.updateDigest. It is volatile so that bytes set on one thread are
     * seen by others; a repeated fill produces equal bytes.
     */
    public volatile byte[] keyBytes;
    public final String key;
    public final Key2 updater;

    public Option(@NonNull String key, @Nullable Object defaultValue, @NonNull Key2 updater) {
        if (TextUtils.isEmpty(key)) {
            ErrorReporter.report("Must not be null or empty");
            // Throwing null raises a NullPointerException after the problem has been reported.
            throw null;
        }
        this.key = key;
        this.defaultValue = defaultValue;
        this.updater = updater;
    }

    @NonNull
    public static Option of(@NonNull Object defaultValue, @NonNull String key) {
        return new Option(key, defaultValue, DEFAULT_UPDATER);
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        if (o instanceof Option) {
            Option oi = (Option) o;
            return key.equals(oi.key);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return key.hashCode();
    }

    @NonNull
    @Override
    public final String toString() {
        return StringUtils.concat(new StringBuilder("Option{key='"), key, "'}");
    }
}
