/*
 * Callback that feeds an option's key bytes and value into a MessageDigest.
 */
package app.codec;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

public interface Key2 {
    void update(@NonNull byte[] keyBytes, @NonNull Object value, @NonNull MessageDigest messageDigest);
}
