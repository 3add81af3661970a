/*
 * Pairs a caller-supplied MessageDigest with a HashState created for each instance, and
 * getHashState returns that HashState as the Poolable interface requires.
 */
package app.memory;

import java.security.MessageDigest;

import pool.HashState;
import pool.Poolable;

public final class DigestKeyFactory implements Poolable {
    public final MessageDigest digest;
    public final HashState hashState = new HashState();

    public DigestKeyFactory(MessageDigest messageDigest) {
        this.digest = messageDigest;
    }

    @Override
    public final HashState getHashState() {
        return this.hashState;
    }
}
