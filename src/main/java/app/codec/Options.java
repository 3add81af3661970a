/*
 * Holds option values in an ArrayMap keyed by Option and turns them into cache-key bytes.
 * updateDigest walks the entries in index order and hands each option's key bytes and value to
 * that option's own updater. getValue falls back to the option's default. Equality and hash
 * delegate to the map, so two instances with equal entries act as equal keys.
 */
package app.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.collection.SimpleArrayMap;
import androidx.collection.ArrayMap;

import java.security.MessageDigest;

public final class Options implements CacheKey {
    public final ArrayMap values = new ArrayMap(0);

    @Override
    public final void updateDigest(@NonNull MessageDigest messageDigest) {
        int i = 0;
        while (true) {
            SimpleArrayMap arrayMap = values;
            if (i >= arrayMap.size()) {
                return;
            }
            Option key = (Option) arrayMap.keyAt(i);
            Object value = values.valueAt(i);
            Key2 updater = key.updater;
            // Key bytes are computed lazily and cached on the option
            if (key.keyBytes == null) {
                key.keyBytes = key.key.getBytes(CacheKey.CHARSET);
            }
            updater.update(key.keyBytes, value, messageDigest);
            i++;
        }
    }

    @Nullable
    public final Object getValue(@NonNull Option option) {
        SimpleArrayMap arrayMap = values;
        // containsKey is checked first so that an entry explicitly stored as null returns null
        // rather than the default.
        if (arrayMap.containsKey(option)) {
            return arrayMap.get(option);
        }
        return option.defaultValue;
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        if (o instanceof Options) {
            Options options = (Options) o;
            return values.equals(options.values);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return values.hashCode();
    }

    @Override
    public final String toString() {
        return "Options{values=" + values + '}';
    }
}
